/*
 * Stand-in for the device platform, which no registry serves: told 100 once the framework has
 * started and Integer.MAX_VALUE when it begins to stop.
 */
package com.prosyst.mbs.services.platform;

public interface PlatformStateListener {

	void stateChanged(int state);
}
