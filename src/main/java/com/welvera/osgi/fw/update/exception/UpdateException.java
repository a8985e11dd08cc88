/*
 * A checked update failure with an UpdateError kind. The constructors that take no kind, one with
 * a message alone and one with a cause, set UNKNOWN_ERROR. Only the constructor that takes a cause
 * keeps one.
 */
package com.welvera.osgi.fw.update.exception;

public class UpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	private final UpdateError updateError;

	public UpdateException(String message) {
		this(UpdateError.UNKNOWN_ERROR, message);
	}

	public UpdateException(UpdateError updateError, String message) {
		super(message);
		this.updateError = updateError;
	}

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
		this.updateError = UpdateError.UNKNOWN_ERROR;
	}

	public UpdateError getUpdateError() {
		return this.updateError;
	}
}
