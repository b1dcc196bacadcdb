/*
 * Runs queued tasks one at a time, in the order they were added, on a single daemon worker thread
 * owned by a shared singleton. Callers may add Runnables from any thread, but init must start the
 * worker before any task runs. A task that throws is logged and the loop carries on.
 */
package com.jaltatia.webCollab.desktopSharing.loader.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class JsEventQueue implements Runnable {

    private Thread thread = new Thread(this, "LOADER_JS_EVENT_QUEUE_THREAD");
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private volatile boolean running = false;
    private static JsEventQueue instance = new JsEventQueue();


    public static final JsEventQueue getInstance() {
        return instance;
    }


    private JsEventQueue() {
        thread.setDaemon(true);
    }

    public void init() {
        // When the worker is already alive and not interrupted, init does nothing, so repeated
        // calls start no extra thread.
        if (!thread.isAlive() && !running) {
            // a thread that has ended cannot be started again
            if (thread.getState() == Thread.State.TERMINATED) {
                thread = new Thread(this, "LOADER_JS_EVENT_QUEUE_THREAD");
                thread.setDaemon(true);
            }
            thread.start();
        } else {
            if (thread.isInterrupted()) {
                thread = new Thread(this, "LOADER_JS_EVENT_QUEUE_THREAD");
                thread.start();
            }
        }
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                // take blocks until a task arrives, so setRunning(false) only ends the loop after
                // the next task has been taken and run.
                Runnable runnable = queue.take();
                if (runnable != null) {
                    runnable.run();
                }
            } catch (Throwable e) {
                VLog.error(e);
            }
        }
        running = false;
    }

    public void add(Runnable runnable) {
        queue.add(runnable);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
