package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Event queue running in separate thread, allows all JS Callbacks to be executed in asynch manner.
 * In Applet mode all calls to JS have to be performed outside of thread that is responsible for calling applet functions
 */
public class JsEventQueue implements Runnable {

    /**
     * Daemon thread, so a pending or blocked JS callback never keeps the JVM alive.
     */
    private Thread thread = new Thread(this, "TUNNEL_JS_EVENT_QUEUE_THREAD");
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private volatile boolean running = false;
    /**
     * Created eagerly when the class loads, but its thread starts only in init().
     */
    private static JsEventQueue instance = new JsEventQueue();

    public static final JsEventQueue getInstance() {
        return instance;
    }

    private JsEventQueue() {
        // mark thread as daemon..
        thread.setDaemon(true);
    }

    /**
     * Must be called in order to initialize js queue
     */
    public void init(){
        // A Thread object cannot be started twice. A live thread is left alone; a replacement is
        // created when the current one has ended or has its interrupt flag set.
        if(!thread.isAlive() && !running){
            if(thread.getState() == Thread.State.TERMINATED){
                thread = new Thread(this, "TUNNEL_JS_EVENT_QUEUE_THREAD");
                thread.setDaemon(true);
            }
            thread.start();
        }
        else if(thread.isInterrupted()){
            thread = new Thread(this, "TUNNEL_JS_EVENT_QUEUE_THREAD");
            thread.start();
        }
    }

    @Override
    public void run() {
        running = true;
        Runnable runnable;
        // setRunning(false) is seen only after take() returns, so a thread blocked on an empty
        // queue keeps waiting until one more task is added.
        while(running){
            // Throwable is caught, so a failing callback is logged and the loop goes on with the
            // next task; an interrupt during take() is also logged and ignored.
            try{
                runnable = queue.take();
                if(runnable != null){
                    runnable.run();
                }
            }
            catch(Throwable e){
                VLog.error(e);
            }
        }
        running = false;
    }

    public void add(Runnable runnable){
        queue.add(runnable);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
