package com.welvera.osgi.fw.update;

/**
 * The update service: other bundles read and change the update mode, force, stop or check an
 * update and read its status.
 */
public interface UpdateAdmin {

	UpdateMode getUpdateMode();

	void setUpdateMode(UpdateMode updateMode);

	void launchUpdate(Boolean skipWait);

	void stopUpdate();

	UpdateInfo getUpdateInfo();

	VersionInfo getLastManifest();

	void checkUpdate();
}
