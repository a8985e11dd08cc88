/*
 * Kind of update failure carried by UpdateException; UNKNOWN_ERROR is the default.
 */
package com.welvera.osgi.fw.update.exception;

public enum UpdateError {
	UNKNOWN_ERROR, INTERRUPTED_THREAD
}
