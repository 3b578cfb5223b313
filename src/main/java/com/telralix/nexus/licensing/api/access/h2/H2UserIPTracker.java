/*
 * Turns user access tracking on or off and delegates storage and queries to the H2 database
 * manager. Tracking runs only when the system property allows it and the manager starts up. While
 * running, store queues messages through the manager, and the query methods read from the
 * database. Otherwise every call returns an empty result or does nothing. When running, a JVM
 * shutdown hook calls shutdown, which stops the manager once and unregisters the hook.
 */
package com.telralix.nexus.licensing.api.access.h2;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.licensing.api.access.UITMessage;
import com.telralix.nexus.licensing.api.access.UserIPTracker;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.util.SystemPropertiesHelper;

@Named("h2")
@Singleton
public class H2UserIPTracker
    implements UserIPTracker
{
    private static final Logger logger = LoggerFactory.getLogger(H2UserIPTracker.class);

    private static final String NLT_ENABLED_KEY = "nexus.license.tracking";

    /**
     * Read once when the class loads; tracking stays enabled unless the property is set to false.
     */
    private static final boolean NLT_ENABLED = SystemPropertiesHelper.getBoolean(NLT_ENABLED_KEY, true);

    private final H2DatabaseManager databaseManager;

    /**
     * Volatile because the shutdown hook thread and request threads both read and clear it.
     */
    private volatile boolean running;

    private final Thread shutdownHook;

    /**
     * Create an usersIpsTracker using the default database location (application configuration's work directory /access/ips.db).
     */
    @Inject
    public H2UserIPTracker(H2DatabaseManager databaseManager) {
        // The manager places this file under the application's "access" working directory.
        this(databaseManager, "ips.db");
    }
    
    public H2UserIPTracker(H2DatabaseManager databaseManager, String databaseName) {
        this.databaseManager = databaseManager;
        this.running = NLT_ENABLED;
        if (!this.running) {
            logger.info("User license access tracking disabled.");
        }
        else {
            try {
                databaseManager.startup(databaseName);
            }
            catch (Exception e) {
                // Any startup failure disables tracking instead of failing construction, and no
                // shutdown hook is registered.
                this.running = false;
                logger.error("H2 database did not start up, disabling license access tracking", e);
            }
        }

        // if we're not running, we shouldn't add a shutdown hook.
        if (this.running) {
            // At JVM exit this stops the manager, whose writer flushes the pending queue before
            // the connection closes.
            this.shutdownHook = new Thread() {
                @Override
                public void run() {
                    shutdown();
                }
            };
            Runtime.getRuntime().addShutdownHook(this.shutdownHook);
        }
        else {
            // The field is final, so both branches must assign it.
            this.shutdownHook = null;
        }
    }

    public void store(final UITMessage message) {
        if (!running) {
            return;
        }
        if (message == null) {
            return;
        }
        // The manager's queue is bounded at 10,000 entries; when full, offer returns false and the
        // message is dropped with only a debug log.
        if (!databaseManager.offer(message)) {
            // probably queue full
            logger.debug("Failed to record access log entry: {}", message);
        }
    }

    public CharSequence toCSV(Date date) {
        if (!running) {
            return "";
        }
        logger.info("Creating CSV report from User IP tracking data.");
        // The manager returns null if the query fails, so callers may see null as well as the
        // empty string.
        return databaseManager.toCSV(date);
    }

    public void shutdown() {
        if (running) {
            // Cleared before stopping the manager so a second call, such as the hook after an
            // explicit shutdown, does nothing and store stops queueing.
            running = false;
            databaseManager.shutdown();

            try {
                // This throws IllegalStateException when the JVM is already shutting down, which
                // happens when the hook itself calls shutdown.
                Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
            }
            catch (IllegalStateException ignore) {
                // Ignore state exception  
            }
        }
    }

    @VisibleForTesting
    boolean isRunning() {
        return running;
    }

    @Override
    public Set<String> getUniqueIPAddresses()
    {
        if (running) {
            try {
                // The manager first forces a write and a purge, so the result includes queued
                // messages and omits entries older than a week. The purge sleeps two seconds, so
                // this call blocks at least that long.
                return databaseManager.getUniqueIPAddresses();
            }
            catch (SQLException e) {
                logger.warn("Error retrieving unique IP addresses", e);
            }
        }
        return Collections.emptySet();
    }

	@Override
	public Set<UITMessage> get()
	{
        if (running) {
            try {
                return databaseManager.get();
            }
            catch (SQLException e) {
                logger.warn("Error retrieving user IP tracking entries", e);
            }
        }
        return Collections.emptySet();
	}
}
