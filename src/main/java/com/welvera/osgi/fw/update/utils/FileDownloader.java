/*
 * Fetches the body of a url through copy, either into memory as UTF-8 text or into a file named
 * after the url. open builds each connection with the read timeout, a Basic Authorization header
 * when a login is set, and the TLS options. copy accepts only a 200 response, streams the body in
 * chunks and stops when the thread is interrupted. It wraps every failure in a
 * FileDownloaderException that names the kind of error, and it always disconnects. An instance
 * keeps no state between calls beyond its final settings.
 */
package com.welvera.osgi.fw.update.utils;

import com.welvera.osgi.fw.update.exception.FileDownloaderError;
import com.welvera.osgi.fw.update.exception.FileDownloaderException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches files over HTTP or HTTPS, with basic authentication when a login is given and without
 * any certificate or host name check when trustAllCertificates is set.
 */
public class FileDownloader {

	/**
	 * Chunk size for copy; the interrupt flag is checked once for each chunk read.
	 */
	private static final int BUFFER_SIZE = 8192;

	private final String login;
	private final String password;
	private final boolean trustAllCertificates;
	/**
	 * Passed to setReadTimeout. 0, the value used by the constructors that omit it, lets a read
	 * wait without limit.
	 */
	private final int readTimeout;

	public FileDownloader(Boolean trustAllCertificates) {
		this(null, null, trustAllCertificates, 0);
	}

	public FileDownloader(String login, String password, Boolean trustAllCertificates) {
		this(login, password, trustAllCertificates, 0);
	}

	public FileDownloader(Boolean trustAllCertificates, int readTimeout) {
		this(null, null, trustAllCertificates, readTimeout);
	}

	public FileDownloader(String login, String password, Boolean trustAllCertificates, int readTimeout) {
		this.login = login;
		this.password = password;
		// Unboxing happens here, so a null trustAllCertificates throws NullPointerException.
		this.trustAllCertificates = trustAllCertificates;
		this.readTimeout = readTimeout;
	}

	/**
	 * @return the body of the url as UTF-8 text
	 */
	public String downloadAsText(String url) throws FileDownloaderException {
		// The whole body is held in memory before it is decoded.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(url, body);
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Saves the url in the folder under the url's file name, replacing a file of that name.
	 * @param createFolder creates the folder when it does not exist
	 * @return the saved file
	 */
	public File download(String url, String folder, boolean createFolder) throws FileDownloaderException {
		File directory = new File(folder);
		if (createFolder) {
			// The result of mkdirs is not checked. A folder that still does not exist makes the
			// FileOutputStream below throw, and that is reported as IO_ERROR.
			directory.mkdirs();
		}
		// The query and fragment are cut first, then the last path segment becomes the name:
		// .../box/update.bin?x=1#y gives update.bin, and an existing file of that name is
		// overwritten.
		File file = new File(directory, new File(url.replaceFirst("[?#].*", "")).getName());
		try (OutputStream out = new FileOutputStream(file)) {
			copy(url, out);
		} catch (IOException e) {
			throw new FileDownloaderException(FileDownloaderError.IO_ERROR, "Cannot write " + file, e);
		} catch (FileDownloaderException e) {
			// A download that fails, returns a bad status or is interrupted removes the partial
			// file before the exception is rethrown.
			file.delete();
			throw e;
		}
		return file;
	}

	// Checks the thread's interrupted flag between chunks, so that a download can be canceled.
	private void copy(String url, OutputStream out) throws FileDownloaderException {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			int code = connection.getResponseCode();
			// Any status other than 200, such as 401 or 404, gives HTTP_ERROR. This exception is
			// not an IOException, so the catch below lets it pass unchanged.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new FileDownloaderException(FileDownloaderError.HTTP_ERROR, "HTTP " + code + " for " + url, null);
			}
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					// isInterrupted leaves the flag set for the caller, and the chunk just read is
					// dropped.
					if (Thread.currentThread().isInterrupted()) {
						throw new FileDownloaderException(FileDownloaderError.INTERRUPTED_THREAD, "Download interrupted: " + url, null);
					}
					out.write(buffer, 0, read);
				}
			}
		} catch (IOException | GeneralSecurityException e) {
			// Failed connections, read timeouts, malformed urls and TLS setup errors all end up
			// here as IO_ERROR.
			throw new FileDownloaderException(FileDownloaderError.IO_ERROR, "Cannot download " + url, e);
		} finally {
			if (connection != null) {
				// Runs on every outcome, including HTTP_ERROR and interruption.
				connection.disconnect();
			}
		}
	}

	private HttpURLConnection open(String url) throws IOException, GeneralSecurityException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setReadTimeout(this.readTimeout);
		if (this.login != null) {
			// A null password is sent as empty, so login user alone is encoded as user: before
			// Base64.
			String credentials = this.login + ":" + (this.password == null ? "" : this.password);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (this.trustAllCertificates && connection instanceof HttpsURLConnection) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
		}
		return connection;
	}
}
