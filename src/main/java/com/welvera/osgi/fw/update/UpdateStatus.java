/*
 * Stages of an update run, which UpdateInfo carries and reports by name.
 */
package com.welvera.osgi.fw.update;

public enum UpdateStatus {
	IDLE, GETTINGMANIFEST, MANIFEST_FAILED, WAITING, STARTED, DOWNLOADING, DONE, FAILED, CANCELED
}
