/*
 * Reads a whole response body into memory and returns it as a UTF-8 string, reporting the running
 * byte count to an optional listener.
 */
package com.jaltatia.webCollab.desktopSharing.loader.transport;

import com.jaltatia.webCollab.desktopSharing.loader.download.DownloadStatusListener;
import com.jaltatia.webCollab.desktopSharing.loader.util.IoUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class MemoryInputStreamWorker implements InputStreamWorker<String> {
	private static final int READ_BUFFER_SIZE = 4096;

	/**
	 * Adds nothing to the request.
	 */
	@Override
	public void prepareConnection(URLConnection uc) {
	}

	@Override
	public String workOnInputStream(InputStream in, DownloadStatusListener downloadStatusListener) throws IOException {
		BufferedOutputStream output = null;
		ByteArrayOutputStream bytes = null;
		try {
			bytes = new ByteArrayOutputStream();
			output = new BufferedOutputStream(bytes, READ_BUFFER_SIZE);
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			int n = 0;
			long totalRead = 0;
			while (-1 != (n = in.read(buffer))) {
				output.write(buffer, 0, n);

				totalRead += n;
				if (downloadStatusListener != null) {
					downloadStatusListener.setDownloadStatus(totalRead);
				}
			}
			// Needed because the result is read from bytes and not through output; without it, up
			// to 4096 bytes could stay in the buffer and be missing from the string.
			output.flush();
			// Always decoded as UTF-8, whatever charset the response declares; a body of zero
			// bytes yields an empty string.
			return bytes.toString("UTF-8");
		}
		finally {
			IoUtils.closeQuietly(bytes);
			IoUtils.closeQuietly(output);
			IoUtils.closeQuietly(in);
		}

	}


}
