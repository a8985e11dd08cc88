/*
 * Mutable status record of the update process: status and the last-check time can change after
 * construction, but progress cannot. As an EventObject it gives events only the status, by name,
 * and lastUpdate, as text; progress shows up only in toString.
 */
package com.welvera.osgi.fw.update;

import com.welvera.osgi.fw.update.utils.EventObject;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The status of the update process and the time of the last check.
 */
public class UpdateInfo implements EventObject {

	private DateTime lastUpdate;
	private int progress;
	private UpdateStatus status;

	public UpdateInfo(DateTime lastUpdate, int progress, UpdateStatus status) {
		this.lastUpdate = lastUpdate;
		this.progress = progress;
		this.status = status;
	}

	public UpdateStatus getStatus() {
		return this.status;
	}

	public void setStatus(UpdateStatus status) {
		this.status = status;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Override
	public Map<String, Object> getProperties() {
		Map<String, Object> properties = new HashMap<>();
		// Both status and lastUpdate must be non-null here, or getProperties throws
		// NullPointerException.
		properties.put("status", this.status.name());
		properties.put("lastUpdate", this.lastUpdate.toString());
		return properties;
	}

	@Override
	public String toString() {
		return "UpdateInfo [status=" + this.status + ", lastUpdate=" + this.lastUpdate + ", progress=" + this.progress + "]";
	}
}
