package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Forwarding thread used to tunnel data between (stream 1) -> (stream 2)
 */
class ForwardThread extends Thread {

	/**
	 * Size of the forwarding buffer
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Input stream
	 */
	private InputStream sourceStream;

	/**
	 * Output stream
	 */
	private OutputStream targetStream;

	/**
	 * Client thread, where forward thread is running
	 */
	private ClientThread connectionThread;

	/**
	 * Creates a connection handler
	 * 
	 * @param aParent
	 *            Parent thread
	 * @param aInputStream
	 *            The socket's input stream
	 * @param aOutputStream
	 *            The socket's output stream
	 */
	public ForwardThread(ClientThread aParent, InputStream aInputStream, OutputStream aOutputStream) {
		connectionThread = aParent;
		sourceStream = aInputStream;
		targetStream = aOutputStream;
	}

	/**
	 * Starts forwarding data.
	 */
	public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];

		try {
			int bytesRead;
			// read() returns -1 only at end of stream. Each chunk is flushed at once so relayed
			// data is not held back in a buffered target.
			while ((bytesRead = sourceStream.read(buffer)) >= 0) {
                targetStream.write(buffer, 0, bytesRead);
				targetStream.flush();
				System.out.println(getName() + ": " + bytesRead + " bytes");
			}

			VLog.info("EOS occurred while reading from source stream");
			targetStream.flush();
		} 
		catch (IOException e) {
			VLog.error("I/O error occurred while operating on stream", e);
		} 
		finally {
			// Runs on end of stream and on I/O error alike. Both directions of a connection share
			// one parent, so it is normally notified twice.
			connectionThread.connectionBroken();
		}
	}
}
