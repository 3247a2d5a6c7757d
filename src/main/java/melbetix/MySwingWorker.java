package melbetix;

import javax.swing.SwingUtilities;

/**
 * Runs construct() in a new thread, then finished() on the event dispatch thread
 * (the classic SwingWorker of the Swing tutorial).
 */
public abstract class MySwingWorker {

    private Object value;
    private Thread thread;

    /**
     * Computes the value; runs in the worker thread.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread after construct() has returned.
     */
    public void finished() {
    }

    /**
     * The value made by construct(), or null while it runs.
     */
    protected synchronized Object getValue() {
        return value;
    }

    private synchronized void setValue(Object v) {
        value = v;
    }

    /**
     * Starts the worker thread.
     */
    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    synchronized (MySwingWorker.this) {
                        thread = null;
                    }
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        finished();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Interrupts the worker thread, if it is still running.
     */
    public synchronized void interrupt() {
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
    }
}
