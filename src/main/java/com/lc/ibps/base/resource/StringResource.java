package com.lc.ibps.base.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.springframework.core.io.Resource;
import org.springframework.lang.Nullable;

/**
 * 自定义的资源实现类。
 */
public class StringResource implements Resource {
	/**
	 * One stream is built once and then returned from every call, so once it has been read, later
	 * readers get no data unless it is reset.
	 */
	private ByteArrayInputStream bais;

	public StringResource(String data) {
		// getBytes uses the platform default charset, so non-ASCII text can be encoded differently
		// on different hosts.
		this.bais = new ByteArrayInputStream(data.getBytes());
	}

	/**
	 * 返回数据的输入流对象。
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		return bais;
	}

	@Override
	public boolean exists() {
		// This is always true after construction.
		return bais != null;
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
		// Reports 0 no matter how long the data is, so callers cannot use this to size buffers.
		return 0;
	}

	@Override
	public long lastModified() throws IOException {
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
