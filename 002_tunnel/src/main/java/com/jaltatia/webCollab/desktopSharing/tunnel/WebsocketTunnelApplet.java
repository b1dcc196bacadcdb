/*
 * Starts the local tunnel server either as a browser applet or, through main(), as a standalone
 * program with a stub standing in for the applet environment. init() starts JsEventQueue and
 * queues a tunnelAppletReady() call to the page. Then the page, or initInAppMode(), calls
 * findTunnelPort(). That binds a WebsocketTunnelServer on the first free port counting up from
 * 7777 and returns the port, or -1 on failure. In standalone mode the result is written to the
 * file named by the first argument. stop() ends the server and the JS queue, and destroy() ends
 * the JVM.
 */
package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * Tunnel provider, acts as a local server and delegates all trafic to provided wsUrl
 */
public class WebsocketTunnelApplet extends JApplet {
	
    private static final String PARAM_WS_URL = "wsUrl";
    private static final String PARAM_COMMUNICATION_FILE = "commFile";
    private boolean sandboxMode = false;
    /**
     * The running server is kept across findTunnelPort() calls, so a live one is reused instead of
     * a second one being bound.
     */
    private WebsocketTunnelServer tunnelThread;

    public static void main(String[] args) {
    	VLog.log("main() - starting by plugin, params: " + Arrays.asList(args));
        try {
	    	// Only an IOException from setup leads to exit code -1; this RuntimeException
	    	// propagates out of main instead.
	    	if(args.length < 2) {
	    		throw new RuntimeException("Application requires at least 2 params: 1. commFile and 2. wsUrl");
	    	}
	    	
	        initInAppMode(args);
        }
        catch (IOException e) {
			VLog.log("Error while initializing tunnel in app mode", e);
			System.exit(-1);
		}
    }
    
	private static void initInAppMode(String[] args) throws IOException {
		WebsocketTunnelApplet applet = new WebsocketTunnelApplet();
        final Map<String, String> appletParams = new HashMap<String, String>();
        appletParams.put(PARAM_COMMUNICATION_FILE, args[0]);
        appletParams.put(PARAM_WS_URL, args[1]);
        
        // The stub answers getParameter() from the two arguments, args[0] as commFile and args[1]
        // as wsUrl; the other stub methods return null, false or nothing.
        applet.setStub(new AppletStub() {
        	@Override
        	public boolean isActive() {return false;}
			@Override
			public URL getDocumentBase() {return null;}
			@Override
			public URL getCodeBase() {return null;}
			@Override
			public String getParameter(String name) {
				return appletParams.get(name);
			}
			@Override
			public AppletContext getAppletContext() {return null;}
			@Override
			public void appletResize(int width, int height) {}
		});
        applet.init();
        applet.start();
        
        // For example, if 7777 is taken and 7778 binds, "7778" is written. On failure "-1" is
        // written, and destroy() then ends the JVM.
        int tunnelPort = applet.findTunnelPort();
        String portAsString = String.valueOf(tunnelPort);
        applet.writeToCommFile(portAsString);
        
        if(tunnelPort <= 0) {
        	VLog.info("No tunnel port found, stopping the plugin.");
        	applet.stop();
        	applet.destroy();
        }
	}
    
    /**
     * Writes data to applet communication file
     * 
     * @param content port 
     * @throws IOException problem writing the file
     */
    private void writeToCommFile(String content) throws IOException {
    	String commFilePath = getParameter(PARAM_COMMUNICATION_FILE);
    	// A null or blank path writes nothing.
    	if(commFilePath != null && commFilePath.trim().length() > 0) {
    		VLog.log("Writing \"" + content + "\" to file: " + commFilePath);
    		File comm = new File(commFilePath);
    		FileOutputStream fos = null;
    		try {
    			// Any existing content of the file is replaced.
    			fos = new FileOutputStream(comm);
    			fos.write(content.getBytes());
    		} 
    		finally {
    			if(fos != null) {
        			fos.close();
    			}
    			// This runs even if writing failed, so the file is deleted on normal JVM exit
    			// either way.
    			comm.deleteOnExit();
    		}
    	}
    }
    
    @Override
    public void init() {
        VLog.log("init()");
        // This must come before notifyStarted(): queued JavaScript calls run only on the queue
        // thread started here.
        JsEventQueue.getInstance().init();

        try {
	        // The handler is JVM-wide: an exception escaping any thread stops the server and the
	        // JS queue through stop().
	        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					VLog.warn("Uncaught exception: ", e);
			        WebsocketTunnelApplet.this.stop(); 
				}
			});
        }
        catch(SecurityException e) {
        	// Installing the handler is refused without full permissions. The page is then asked
        	// to close the applet, yet init still goes on to queue tunnelAppletReady().
        	sandboxMode = true;
	    	doExit();
        }
        
        VLog.log("Applet initialized.");
        notifyStarted();
    }

    private void notifyStarted(){
        evalJavascriptFunction("tunnelAppletReady()");
    }

    private void doExit() {
        evalJavascriptFunction("closeTunnelApplet()");
    }

    private void evalJavascriptFunction(final String function) {
        JsEventQueue.getInstance().add(new Runnable() {
            @Override
            public void run() {
                // Tasks run one at a time on the queue thread, each after a one-second wait, so
                // calls reach the page in queue order at least a second apart. Any failure of eval
                // is caught and logged by JsEventQueue.run().
                try {Thread.sleep(1000);} catch (InterruptedException e) {  }
                JSObject.getWindow(WebsocketTunnelApplet.this).eval(function);
            }
        });
    }

    @Override
    public void start() {
        VLog.log("start()");
    }

    @Override
    public void stop() {
        VLog.log("stop()");
        // The queue thread sees this flag only after take() returns, so it runs one more queued
        // task before leaving its loop.
        JsEventQueue.getInstance().setRunning(false);
        if(tunnelThread != null){
        	if(tunnelThread.isAlive()) {
        		tunnelThread.finish();
        	}
        }
    }

    @Override
    public void destroy() {
        VLog.log("destroy()");
        // Ends the whole JVM, including the tunnel server and every forwarding thread.
        System.exit(0);
    }

    public int findTunnelPort() {
        final String targetWsUrl = getParameter(PARAM_WS_URL);
        VLog.log("JS CALL: findTunnelPort('" + targetWsUrl + "')");
        // Runs with the applet's own permissions, so proxy lookup and socket binding also work
        // when the call comes from page JavaScript.
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {
		        return doFindWsTunnelPort(targetWsUrl);
			}
		});
    }
    
    private int doFindWsTunnelPort(String targetWsUrl) {
        //
        // make final check..
        if(targetWsUrl == null){
            // This is thrown outside the try below, so it reaches the caller rather than becoming
            // -1.
            throw new IllegalStateException("Missing applet param 'wsUrl': " + targetWsUrl);
        }

        //
        // check if we have proxy for given ws host
        try {
            // The lookup here is only logged; WebsocketTunnel.open() repeats it for each
            // connection.
            Collection<InetSocketAddress> proxyList = WebsocketTunnel.findProxy(new URI(targetWsUrl));
            if(proxyList == null || proxyList.isEmpty()){
                VLog.info("No system proxy available for given url");
            }
            else{
                VLog.info("Found system proxy: " + proxyList);
            }

            //
            // start WS-TUNNEL server
            if(tunnelThread != null && tunnelThread.isAlive()){
                VLog.info("WSTunnel already active on port: " + tunnelThread.getPort());
            }
            else{
                tunnelThread=null;
            	int port = WebsocketTunnelServer.DEFAULT_ACTIVITY_SOCKET_PORT;
            	// Only BindException moves on to the next port. For example, with 7777 and 7778
            	// busy, the server binds 7779. Any other failure, including the
            	// IllegalArgumentException a port past 65535 causes, leaves through the outer
            	// catch as -1.
            	while(tunnelThread == null) {
                	try {
                        tunnelThread = new WebsocketTunnelServer(port, targetWsUrl);
                	}
                	catch(BindException e) {
                		VLog.error("Port: " + port + " is already taken, trying another one: " + (port+1), e);
                    	port++;
                	}
                }
            	// The constructor already bound the socket; starting the thread begins the accept
            	// loop.
            	tunnelThread.start();
            }
            return tunnelThread.getPort();
        }
        catch (Exception e) {
            VLog.error("Error while checking/starting WSTunnel tunnel", e);
        }
        return -1;
    }
    
    public boolean isAlive() {
    	VLog.log("JS CALL: isAlive()");
    	// This is false before any server was created and after its accept loop has ended.
    	return tunnelThread != null && tunnelThread.isAlive();
    }

    @Override
    public boolean isActive() {
        VLog.log("JS CALL: isActive()");
        return super.isActive();
    }
}
