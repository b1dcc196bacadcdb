package com.jaltatia.webCollab.desktopSharing.tunnel;

/**
 * Thread running connection with client used for tunneling client requests
 *
 */
public interface ClientThread extends Runnable {
	
	/**
	 * Called whenever client connection is broken.
	 */
	void connectionBroken();
}
