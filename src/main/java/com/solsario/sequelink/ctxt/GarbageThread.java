package com.solsario.sequelink.ctxt;

import java.util.LinkedList;

/**
 * A daemon thread, started with the first connection, that runs doFinalize for the contexts
 * handed to it through port, away from the JVM's finalizer.
 */
public class GarbageThread extends Thread {
    /**
     * GarbageCollector and port point to the same thread, set once by Start.
     */
    public static GarbageThread GarbageCollector;
    public static GarbageThread port;

    private final LinkedList queue = new LinkedList();

    private GarbageThread() {
        super("GarbageThread");
        setDaemon(true);
    }

    /**
     * Synchronized, so only the first call creates and starts the thread; later calls do nothing.
     */
    public static synchronized void Start() {
        if (GarbageCollector == null) {
            port = new GarbageThread();
            GarbageCollector = port;
            port.start();
        }
    }

    /**
     * Items are run in the order they are sent. notify wakes the thread waiting in run.
     */
    public synchronized void send(Finalizable f) {
        queue.addLast(f);
        notify();
    }

    public void run() {
        while (true) {
            Finalizable f;
            synchronized (this) {
                // Loops rather than ifs, so a wake-up with an empty queue waits again.
                while (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread, and any items still queued are never run.
                        return;
                    }
                }
                f = (Finalizable) queue.removeFirst();
            }
            // doFinalize runs outside the lock, so send is not blocked while a clean-up runs.
            try {
                f.doFinalize();
            } catch (Throwable t) {
                // a failed clean-up must not stop the thread
            }
        }
    }
}
