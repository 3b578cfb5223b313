package com.telralix.nexus.licensing.api.access.h2;

import java.sql.Connection;

import org.slf4j.Logger;

/**
 * Base abstract thread that is aware of an h2 connection and wraps calls to the {@link #doRun()} method so that
 * {@link InterruptedException}s are caught and logged.
 */
public abstract class AbstractH2DBThread
    extends Thread
{
    private final Logger logger;

    private final Connection connection;

    /**
     * The connection is shared with other threads and is never closed here.
     */
    public AbstractH2DBThread(final Logger logger, final String name, final Connection connection) {
        super(name);
        this.logger = logger;
        this.connection = connection;
    }

    protected Connection getConnection() {
        return connection;
    }

    protected Logger getLogger() {
        return logger;
    }

    @Override
    public void run() {
        try {
            doRun();
        }
        catch (InterruptedException e) {
            getLogger().info("H2 Thread " + getName() + " is interrupted!", e);
        }
    }

    /**
     * Subclasses may block and be interrupted; the exception is logged by run.
     */
    protected abstract void doRun()
        throws InterruptedException;

}
