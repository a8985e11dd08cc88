package com.welvera.osgi.fw.utils.software;

/**
 * A software version such as 1.10.0, ordered by its dot-separated numeric parts.
 */
public class Version implements Comparable<Version> {

	private final String version;

	public Version(String version) {
		this.version = version;
	}

	public String get() {
		return this.version;
	}

	// A missing part counts as 0, so 1.2 equals 1.2.0.
	@Override
	public int compareTo(Version other) {
		String[] parts = this.version.split("\\.");
		String[] otherParts = other.version.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
			int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
			if (part != otherPart) {
				return Integer.compare(part, otherPart);
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return this.version;
	}
}
