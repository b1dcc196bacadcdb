/*
 * Callback pair used by HttpHelper.performGet: prepareConnection runs before the request is sent
 * so it can add headers, then workOnInputStream consumes the body, and its result is returned.
 */
package com.jaltatia.webCollab.desktopSharing.loader.transport;

import com.jaltatia.webCollab.desktopSharing.loader.download.DownloadStatusListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public interface InputStreamWorker<T> {

	public abstract void prepareConnection(URLConnection uc);

	public abstract T workOnInputStream(InputStream in, DownloadStatusListener downloadStatusListener) throws IOException;

}
