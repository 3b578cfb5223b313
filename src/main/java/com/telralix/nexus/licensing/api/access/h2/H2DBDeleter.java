package com.telralix.nexus.licensing.api.access.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.slf4j.Logger;

/**
 * H2 Database agent responsible for periodically clearing out older entries.
 */
public class H2DBDeleter
    extends AbstractH2DBDaemonThread
{
    /**
     * 1000 ms * 60 * 2 = 120000 ms.
     */
    private static final long PERIODICITY = 1000L * 60L * 2; // run every 2 minutes

    private final Calendar calendar = Calendar.getInstance();

    /**
     * Zero makes the first pass purge at once.
     */
    private long lastRan = 0L;
    
    public H2DBDeleter(final Logger logger, final Connection connection) {
        super(logger, "H2DBDeleter", connection);
    }

    @Override
    protected void doRun()
        throws InterruptedException
    {
        // Sleeping before the check keeps the loop polling every 2 seconds rather than spinning.
        Thread.sleep(2000L);
        if (System.currentTimeMillis() - lastRan > PERIODICITY) {
            try {
                // delete everything older than a week
                calendar.setTimeInMillis(System.currentTimeMillis());
                // For example, run at noon on the 10th, rows with entryDate before noon on the 3rd
                // are removed.
                calendar.add(Calendar.DAY_OF_YEAR, -7); // get those entries last week or new ones
                PreparedStatement stmt = getConnection().prepareStatement("delete from USERS_IPS_TRACKER where entryDate < ?");

                try {
                    stmt.setTimestamp(1, new Timestamp(calendar.getTimeInMillis()));
                    int rowsRemoved = stmt.executeUpdate();
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("IPTracker purged {} rows, starting from date {}", rowsRemoved,
                            calendar.getTime());
                    }
                }
                finally {
                    stmt.close();
                }
            }
            catch (SQLException e) {
                getLogger().warn("Error in deleting entries!", e);
            }
            finally {
                // recorded even on failure, so a broken database is only retried once per period.
                lastRan = System.currentTimeMillis();
            }
        }
    }

    /**
     * Clearing lastRan forces a purge on this pass, though it still sleeps 2 seconds first and
     * runs on the caller's thread.
     */
    void forceRun()
        throws InterruptedException
    {
        lastRan = 0L;
        doRun();
    }
}
