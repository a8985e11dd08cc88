/*
 * Stand-in for the device platform, which no registry serves: the failure of its persistence service.
 */
package com.welvera.osgi.fw.persistence.service.exception;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
