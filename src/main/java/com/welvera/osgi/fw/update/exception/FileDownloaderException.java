/*
 * A checked download failure with a FileDownloaderError kind, so callers can tell an HTTP status,
 * an I/O fault and an interruption apart.
 */
package com.welvera.osgi.fw.update.exception;

public class FileDownloaderException extends Exception {

	private static final long serialVersionUID = 1L;

	private final FileDownloaderError error;

	public FileDownloaderException(FileDownloaderError error, String message, Throwable cause) {
		super(message, cause);
		this.error = error;
	}

	public FileDownloaderError getError() {
		return this.error;
	}
}
