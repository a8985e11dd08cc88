/*
 * Kind of failure that FileDownloader attaches to every exception it throws.
 */
package com.welvera.osgi.fw.update.exception;

public enum FileDownloaderError {
	HTTP_ERROR, IO_ERROR, INTERRUPTED_THREAD
}
