/*
 * Uploads files to an S3-style storage server with PUT requests, and downloads content from any
 * URL into a local file, all through the singleton's inherited invoke methods. Each upload builds
 * a request on the fixed server URL, adds the content type and an AWS-style Authorization and
 * x-amz-date header from a caller-supplied S3AuthorizationHeader, attaches the body, sends it,
 * then returns the request URL. The URL-to-S3 upload first fetches the source with a GET and feeds
 * that response to the upload as its body. Downloads copy the response body to a file in 32 KB
 * chunks, reporting progress and checking for thread interruption after each chunk.
 */
package com.soldevik.network.endpoint;

import android.text.TextUtils;

import com.soldevik.BuildConfig;
import com.soldevik.R;
import com.soldevik.model.S3AuthorizationHeader;
import com.soldevik.network.core.AbstractEndPoint;
import com.soldevik.network.core.HttpMethod;
import com.soldevik.network.core.Request;
import com.soldevik.network.core.Response;
import com.soldevik.network.core.exception.CommunicationException;
import com.soldevik.network.core.exception.InterruptedCommunicationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class S3EndPoint extends AbstractEndPoint {
	/**
	 * The built-in host is used when the build config value is null or empty.
	 */
	private static final String S3_SERVER_URL = !TextUtils.isEmpty(BuildConfig.CUSTOM_S3_URL)
			? BuildConfig.CUSTOM_S3_URL : "https://media-repository.example";
	private static final S3EndPoint instance = new S3EndPoint();

	public static S3EndPoint getInstance() {
		return instance;
	}

	private S3EndPoint() {
	}

	/**
	 * Requests built here resolve relative paths such as "/photo.jpg" against S3_SERVER_URL.
	 */
	private Request newRequest(String relativePath, HttpMethod httpMethod) {
		return new Request(relativePath, httpMethod) {
			@Override
			protected String getBaseUrl() {
				return S3_SERVER_URL;
			}
		};
	}

	/**
	 * The object path is the local file's name, so two files with the same name go to the same
	 * path; the full request URL is returned once invoke succeeds.
	 */
	public String putFileToS3(final File localFile, S3AuthorizationHeader s3AuthorizationHeader,
			final OnProgressListener onProgressListener) throws CommunicationException {
		final Request request = newRequest("/" + localFile.getName(), HttpMethod.PUT);
		final String contentType = getContentType(localFile.getName());
		request.addHeader("Content-Type", contentType);
		// The signature is computed by the caller; this only formats it as "AWS <key
		// id>:<signature>" and sends the caller's date string with it.
		request.addHeader("Authorization", "AWS " + s3AuthorizationHeader.accessKeyID + ":" + s3AuthorizationHeader.signature);
		request.addHeader("x-amz-date", s3AuthorizationHeader.dateString);
		request.putFile(localFile, contentType);

		invoke(request, onProgressListener);

		return request.getUrl();
	}

	/**
	 * Same upload as the File overload, but the body and its length come from the given
	 * SourceData.
	 */
	public String putFileToS3(String fileName, Request.SourceData sourceData, S3AuthorizationHeader s3AuthorizationHeader,
			final OnProgressListener onProgressListener) throws CommunicationException {
		final Request request = newRequest("/" + fileName, HttpMethod.PUT);
		final String contentType = getContentType(fileName);
		request.addHeader("Content-Type", contentType);
		request.addHeader("Authorization", "AWS " + s3AuthorizationHeader.accessKeyID + ":" + s3AuthorizationHeader.signature);
		request.addHeader("x-amz-date", s3AuthorizationHeader.dateString);
		request.putSourceData(sourceData, contentType);

		invoke(request, onProgressListener);

		return request.getUrl();
	}

	public String putFileToS3(String fileName, final String fileUrl, S3AuthorizationHeader s3AuthorizationHeader,
							  final OnProgressListener onProgressListener) throws CommunicationException {
		// An empty relative path with the base URL overridden makes this GET go to fileUrl as
		// given.
		final Request fileUrlRequest = new Request("", HttpMethod.GET) {
			@Override
			protected String getBaseUrl() {
				return fileUrl;
			}
		};
		// The GET finishes before the upload starts, and the SourceData below reads its body
		// stream and length from this response.
		final Response response = invoke(fileUrlRequest);
		Request.SourceData sourceData = new Request.SourceData() {
			@Override
			public InputStream getInputStream() throws IOException {
				return response.getInputStream();
			}

			@Override
			public long getContentLength() throws IOException {
				return response.getContentLength();
			}
		};
		return putFileToS3(fileName, sourceData, s3AuthorizationHeader, onProgressListener);
	}

	/**
	 * A GET to the given URL whose body is copied into targetFile, with progress sent to the
	 * optional listener.
	 */
	public void download(final File targetFile, final String url, final OnProgressListener onProgressListener) throws CommunicationException {
		final Request downloadRequest = new Request("", HttpMethod.GET) {
			@Override
			protected String getBaseUrl() {
				return url;
			}
		};

		final Response response = invoke(downloadRequest);

		class Downloader {
			public void onDownload() throws CommunicationException {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = response.getInputStream();
					out = new BufferedOutputStream(new FileOutputStream(targetFile), 32 * 1024);
					// A negative length means the size is unknown: progress is then posted once as
					// 50 of 100 and never updated, because per-chunk updates need a known length.
					final int contentLength = (int) response.getContentLength();
					if (contentLength < 0) {
						postProgress(50, 100);
					}

					byte[] buf = new byte[32 * 1024];
					int count = 0;
					for (; ; ) {
						int bytesRead = in.read(buf);
						if (bytesRead < 0) {
							break;
						}
						// Running total of bytes written. With contentLength 100000 and every read
						// filling the buffer, progress goes 32768, 65536, 98304, then 100000 of
						// 100000.
						count += bytesRead;
						out.write(buf, 0, bytesRead);
						if (contentLength >= 0) {
							postProgress(count, contentLength);
						}
						// Interruption is checked after each chunk is written, so a cancelled
						// download stops within one chunk and throws, leaving the partial file in
						// place.
						if (Thread.interrupted()) {
							throw new InterruptedCommunicationException();
						}
					}
					out.flush();
				} catch (FileNotFoundException e) {
					// Any file or stream error becomes a no-connection CommunicationException with
					// code 0.
					throw new CommunicationException(0, R.string.no_connection);
				} catch (IOException e) {
					throw new CommunicationException(0, R.string.no_connection);
				} finally {
					// Output is closed before input, and close failures are ignored so they never
					// replace an exception already being thrown.
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException ignored) {
					}
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException ignored) {
					}

				}
			}

			/**
			 * A null listener is allowed; progress is then dropped.
			 */
			private void postProgress(long progress, long max) {
				if (onProgressListener != null) {
					onProgressListener.onProgressChanged(progress, max);
				}
			}
		}
		(new Downloader()).onDownload();
	}
}
