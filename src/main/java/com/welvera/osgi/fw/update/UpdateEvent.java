package com.welvera.osgi.fw.update;

/**
 * The kinds of update event; each name ends the topic com/welvera/services/update/UpdateEvent/.
 */
public enum UpdateEvent {
	STARTED, STATECHANGED, AVAILABLE, CONFIGURATIONCHANGED
}
