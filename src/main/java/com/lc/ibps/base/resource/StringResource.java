/*
 * Serves a string as a Spring Resource held entirely in memory. The text is encoded once in the
 * constructor, and each getInputStream call wraps those bytes in a fresh stream. The location
 * methods report no URL, URI, file, filename or description.
 */
package com.lc.ibps.base.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.Resource;
import org.springframework.lang.Nullable;

/**
 * 自定义的资源实现类。
 */
public class StringResource implements Resource {
	/**
	 * The data as UTF-8; every getInputStream call reads it from the start.
	 */
	private byte[] bytes;

	public StringResource(String data) {
		// A null string throws NullPointerException here, so bytes is never null and exists always
		// returns true.
		this.bytes = data.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 返回数据的输入流对象。
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public boolean exists() {
		return bytes != null;
	}

	@Override
	@Nullable
	public URL getURL() throws IOException {
		return null;
	}

	@Nullable
	public URI getURI() throws IOException {
		return null;
	}

	@Override
	@Nullable
	public File getFile() throws IOException {
		return null;
	}

	@Override
	public long contentLength() throws IOException {
		// Counts bytes, not characters, so "é" gives 2.
		return bytes.length;
	}

	@Override
	public long lastModified() throws IOException {
		// Always 0, since in-memory data carries no modification time.
		return 0;
	}

	@Override
	@Nullable
	public Resource createRelative(String relativePath) throws IOException {
		return null;
	}

	public String getFilename() {
		return null;
	}

	@Override
	@Nullable
	public String getDescription() {
		return null;
	}

}
