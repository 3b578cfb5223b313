package com.telralix.nexus.licensing.api.access.h2;

import java.sql.Connection;

import org.slf4j.Logger;

/**
 * Template for daemon threads running against an h2 database connection. Sub-classes have their {@link #doRun()}
 * method invoked repeatedly until {@link #stopThread()} is called.
 */
public abstract class AbstractH2DBDaemonThread
    extends AbstractH2DBThread
{
    /**
     * Volatile so that stopThread, called from another thread, is seen by the run loop.
     */
    private volatile boolean running;

    public AbstractH2DBDaemonThread(final Logger logger, final String name, final Connection connection) {
        super(logger, name, connection);
        this.setDaemon(true);
        // Set in the constructor so the loop does not exit before its first check if start races
        // with a read.
        running = true; // prime it before we start.
    }

    /**
     * Indicates that it is time for the thread to terminate. The run loop exits once the current {@link #doRun()}
     * call has returned.
     */
    public void stopThread() {
        running = false;
    }

    protected boolean isRunning() {
        return running;
    }

    /**
     * Helper utility that manages invoking the {@link #doRun()} method that subclasses implement while {@link #isRunning()}
     * returns true. Interruption is logged.
     */
    @Override
    public void run() {
        // An InterruptedException from doRun ends the loop for good; the thread does not resume.
        try {
            while (isRunning()) {
                doRun();
            }
        }
        catch (InterruptedException e) {
            getLogger().info("H2 Thread " + getName() + " is interrupted!", e);
        }
    }
}
