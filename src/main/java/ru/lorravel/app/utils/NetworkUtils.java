/*
 * Downloads a URL into a local file only when the server reports a newer modification time than
 * the caller's, logging each step through the Logger default methods this class forwards to.
 * getInstance creates the single instance on its first call, and downloadFile is the only working
 * method.
 */
package ru.lorravel.app.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.v5.utils.SdkError;

public class NetworkUtils implements Logger {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static NetworkUtils sInstance;

	public static NetworkUtils getInstance() {
		if (sInstance == null)
			sInstance = new NetworkUtils();

		return sInstance;
	}

	private NetworkUtils() {
	}

	//возвращает true, если файл скачался
	public boolean downloadFile(String downloadUrl, File filePath, long prevLastModifiedTime) {
		// Stays false for a non-200 response, for an up-to-date file and for any exception, and
		// becomes true only after the whole body is copied.
		boolean res = false;
		HttpURLConnection connection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		byte data[] = new byte[4096];
		int count;

		try {
			i("Trying to download file from " + downloadUrl + " and save it to " + filePath + " ; previous last modified = " + prevLastModifiedTime);
			URL url = new URL(downloadUrl);
			connection = (HttpURLConnection)url.openConnection();
			connection.connect();

			// Returns before any file is opened, so the existing file is left as it was.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				e("Server response is not successful: " + connection.getResponseCode() + "; " + connection.getResponseMessage());
				return res;
			}

			long lastModified;

			try {
				// The custom header takes priority; if it is absent, parseLong throws and the
				// standard Last-Modified value is used, which is 0 when that header is missing
				// too.
				lastModified = Long.parseLong(connection.getHeaderField("PC-LastModifiedTime"));
			} catch (Exception e) {
				w("Cannot get PC-LastModifiedTime", e);
				lastModified = connection.getLastModified();
			}

			i("Last-modified from the server: " + lastModified);

			// Downloads when either time is unknown (0) or the server's time is strictly newer;
			// for example, a previous time of 1000 is skipped when the server reports 1000 and
			// downloaded when it reports 1001.
			if (prevLastModifiedTime == 0l || lastModified == 0l || lastModified > prevLastModifiedTime) {
				i(connection.getContentLength() + " bytes are going to be downloaded");
				inputStream = connection.getInputStream();
				// Passing false truncates the old contents, so a failure partway through the copy
				// leaves a partial file and returns false.
				outputStream = new FileOutputStream(filePath, false);

				while ((count = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, count);
				}

				res = true;
			} else {
				i("File is up-to-date");
			}
		} catch (Exception e) {
			e("Cannot download a file", e);
		} finally {
			// Close failures are only logged and do not change the result; the connection is
			// disconnected after both streams are closed.
			try {
				if (outputStream != null)
					outputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e("Cannot close stream", e);
			}
			if (connection != null)
				connection.disconnect();
		}

		return res;
	}

	/**
	 * These overrides pass straight through to the Logger default methods.
	 */
	@Override
	public void e(@Nullable String message) {
		Logger.super.e(message);
	}

	@Override
	public void e(@Nullable String message, @NotNull Throwable throwable) {
		Logger.super.e(message, throwable);
	}

	@Override
	public void mf(@NotNull String message) {
		Logger.super.mf(message);
	}

	@Override
	public void w(@NotNull String message) {
		Logger.super.w(message);
	}

	@Override
	public void w(@Nullable String message, @NotNull Throwable throwable) {
		Logger.super.w(message, throwable);
	}

	@Override
	public void e(@Nullable SdkError sdkError) {
		Logger.super.e(sdkError);
	}

	@Override
	public void d(@NotNull String message) {
		Logger.super.d(message);
	}

	@Override
	public void i(@NotNull String message) {
		Logger.super.i(message);
	}

	@Override
	public void v(@NotNull String message) {
		Logger.super.v(message);
	}

	@Override
	public void ms(String message) {
		Logger.super.ms(message);
	}

	@Override
	public String tag() {
		return Logger.super.tag();
	}
}
