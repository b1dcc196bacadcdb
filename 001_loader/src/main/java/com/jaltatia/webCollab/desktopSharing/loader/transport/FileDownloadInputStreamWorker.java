/*
 * Downloads a response body into a temporary file derived from the target by ApplicationCache,
 * then renames it onto the target. prepareConnection must run before workOnInputStream, since it
 * stores the connection and the temp file. When a partial temp file exists and resuming is on, it
 * asks the server for only the missing bytes with a Range header. The resume offset is kept in
 * bytesRead between the two calls.
 */
package com.jaltatia.webCollab.desktopSharing.loader.transport;

import com.jaltatia.webCollab.desktopSharing.loader.cache.ApplicationCache;
import com.jaltatia.webCollab.desktopSharing.loader.download.DownloadStatusListener;
import com.jaltatia.webCollab.desktopSharing.loader.util.IoUtils;
import com.jaltatia.webCollab.desktopSharing.loader.util.VLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class FileDownloadInputStreamWorker implements InputStreamWorker<Long> {
	private static final int READ_BUFFER_SIZE = 4096;

	private boolean supportResume = true;
	private File targetLocation;
	private File tempDownload;
	private long bytesRead = 0;
	private URLConnection connection;

	public FileDownloadInputStreamWorker(File targetLocation) {
		this.targetLocation = targetLocation;
		supportResume = true;
	}
	
	public FileDownloadInputStreamWorker(File targetLocation, boolean supportResume) {
		this.targetLocation = targetLocation;
		this.supportResume = supportResume;
	}
	
	public File getTargetLocation() {
		return targetLocation;
	}
	
	public File getTempLocation(){
		return ApplicationCache.getTempLocation(targetLocation);
	}
	
	@Override
	public void prepareConnection(URLConnection uc) {
		connection = uc;
		tempDownload = getTempLocation();
		// Example: 1000 bytes left by an earlier attempt give bytesRead 1000 and the header
		// "Range: bytes=1000-", an open-ended range from offset 1000 to the end.
		if (tempDownload.exists() && supportResume) {
			bytesRead = tempDownload.length();

			VLog.log("Found " + bytesRead + " bytes already on disk, resuming download...");
			uc.setRequestProperty("Range", "bytes=" + bytesRead + "-");
		}
		else if (tempDownload.exists()){
			// With resuming off, a leftover partial file is discarded and the download starts
			// again from byte 0.
			tempDownload.delete();
		}
	}

	@Override
	public Long workOnInputStream(InputStream in, DownloadStatusListener downloadStatusListener) throws IOException {
		BufferedOutputStream output = null;
		try {
			if (!targetLocation.getParentFile().exists()) {
				targetLocation.getParentFile().mkdirs();
			}
			// a server that ignores the range answers with the whole file, which replaces the partial one
			boolean resume = bytesRead > 0 && ((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_PARTIAL;

			output = new BufferedOutputStream(new FileOutputStream(tempDownload, resume), READ_BUFFER_SIZE);
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			int n = 0;
			// Counts only the bytes received in this call, so after a resume the listener and the
			// return value exclude the bytes already on disk.
			long totalRead = 0;
			while (-1 != (n = in.read(buffer))) {
				output.write(buffer, 0, n);

				totalRead += n;
				if (downloadStatusListener != null) {
					downloadStatusListener.setDownloadStatus(totalRead);
				}
			}
			// Closed before the rename so that the buffered bytes reach the file and the file
			// handle is released; the close in finally covers the error paths.
			IoUtils.closeQuietly(output);

			VLog.log("Successfully Downloaded resource: " + tempDownload + "(" + tempDownload.length()
			+ " bytes), renaming to: " + targetLocation);

			// renameTo reports failure by returning false rather than throwing, so it is turned
			// into an IOException here, and the temp file stays where it is.
			boolean renamed = tempDownload.renameTo(targetLocation);
			if (!renamed) {
				throw new IOException("Could not rename temp file: " + tempDownload + " to " + targetLocation);
			}

			return totalRead;
		}
		finally {
			IoUtils.closeQuietly(output);
			IoUtils.closeQuietly(in);
		}

	}

}
