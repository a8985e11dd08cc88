package com.welvera.osgi.fw.update;

import com.welvera.osgi.fw.update.utils.EventObject;
import com.welvera.osgi.fw.utils.software.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * The update manifest, read from JSON: the version, its date, the file size, url and md5.
 */
public class VersionInfo implements EventObject, Comparable<VersionInfo> {

	private String version;
	private String date;
	private Long size;
	private String fileUrl;
	private String md5;

	public String getVersion() {
		return this.version;
	}

	public String getDate() {
		return this.date;
	}

	public Long getSize() {
		return this.size;
	}

	public String getFileUrl() {
		return this.fileUrl;
	}

	public String getMd5() {
		return this.md5;
	}

	@Override
	public Map<String, Object> getProperties() {
		Map<String, Object> properties = new HashMap<>();
		properties.put("version", this.version);
		properties.put("date", this.date);
		properties.put("size", this.size);
		properties.put("fileUrl", this.fileUrl);
		properties.put("md5", this.md5);
		return properties;
	}

	// Ordered by version; manifests of the same version are told apart by their other fields.
	@Override
	public int compareTo(VersionInfo other) {
		if (other == null) {
			return 1;
		}
		int byVersion = new Version(this.version).compareTo(new Version(other.version));
		return byVersion != 0 ? byVersion : toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		return "VersionInfo [version=" + this.version + ", date=" + this.date + ", size=" + this.size
				+ ", fileUrl=" + this.fileUrl + ", md5=" + this.md5 + "]";
	}
}
