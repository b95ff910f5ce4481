/*
 * Wraps a picture, fetched over HTTP or given as an open stream, as a file item with a name and
 * path.
 */
package kd.bos.org.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.fileservice.FileItem;

public class PictureFileItem extends FileItem {

	private static final int DEFAULT_CONNECTION_TIMEOUT = 3000;  //连接超时，单位毫秒
	private static final int DEFAULT_READ_TIMEOUT = 5000;  //读取超时，单位毫秒

	public PictureFileItem(String fileName, String path, String url) throws IOException {
		this(fileName, path, createInputStream(url));
	}

	/**
	 * The response stream is opened here and handed to FileItem unread. Connecting may take up to
	 * 3 s and each read up to 5 s before a timeout IOException.
	 */
	private static InputStream createInputStream(String url) throws IOException {
		URL netUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) netUrl.openConnection();
		connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
		connection.setReadTimeout(DEFAULT_READ_TIMEOUT);

		return connection.getInputStream();
	}

	public PictureFileItem(String fileName, String path, InputStream in) {
		super(fileName, path, in);
	}
}
