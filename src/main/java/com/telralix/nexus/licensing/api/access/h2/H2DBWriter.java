package com.telralix.nexus.licensing.api.access.h2;

import com.telralix.nexus.licensing.api.access.UITMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.sonatype.security.configuration.source.SecurityConfigurationSource;

/**
 * This class will consume the blocking queue and write to the database using a batch method.
 */
public class H2DBWriter
    extends AbstractH2DBDaemonThread
{
    /** The number of items in the queue before it attempts to write (a third of the queue limit). */
    public static final int THRESHOLD = 3333;

    /** If this period has expired, write to the queue regardless of how many items are in the queue. */
    public static final int WRITE_PERIOD = 10 * 1000; // 10 seconds in millis

    /**
     * The user agent column is NOT NULL, so a missing agent is stored as this value.
     */
    public static final String NO_USER_AGENT = "";

    private final BlockingQueue<UITMessage> messageQueue;

    private final SecurityConfigurationSource securityConfigurationSource;

    // access-ordered cache of the last user seen per IP; it is always safe to throw it away.
    private LinkedHashMap<String, String> ipUserCache = new LinkedHashMap<String, String>(100, .75f, true);

    private long lastWriteTstamp = System.currentTimeMillis();

    public H2DBWriter(final Logger logger, final Connection connection,
        final BlockingQueue<UITMessage> messageQueue, final SecurityConfigurationSource securityConfigSource)
    {
        super(logger, "H2DBWriter", connection);
        this.messageQueue = messageQueue;
        this.securityConfigurationSource = securityConfigSource;
    }

    /**
     * Each pass either writes or sleeps half a second, so a full queue is written without waiting.
     */
    @Override
    protected void doRun()
        throws InterruptedException
    {
        // write if the queue has reached the threshold, or if the write period has expired.
        if (messageQueue.size() >= THRESHOLD || (lastWriteTstamp + WRITE_PERIOD) < System.currentTimeMillis()) {
            writeQueue();
        }
        else {
            Thread.sleep(500L); // sleep for half a sec
        }
    }

    /**
     * Synchronized because callers other than the writer thread (stopThread, forceRun, writeQueue)
     * can flush concurrently.
     */
    protected synchronized void writeQueue() {
        // signify this call even if it is aborted.
        lastWriteTstamp = System.currentTimeMillis();

        if (messageQueue.isEmpty()) {
            return; // nothing to write.
        }
        // The extra 100 slots leave room for items arriving before drainTo finishes.
        List<UITMessage> toBeWritten = new ArrayList<UITMessage>(messageQueue.size() + 100);
        messageQueue.drainTo(toBeWritten); // drain the entire queue
        PreparedStatement stmt = null;
        try {
            // merge matches on the primary key (ip, user_id, user_agent), so a repeated access only refreshes
            // the entry date of the existing record.
            stmt = getConnection().prepareStatement(
                    "merge into USERS_IPS_TRACKER (ip, user_id, user_agent, entryDate, disposition) VALUES (?, ?, ?, ?, null)");

            String recordedUserId;
            String userAgent;
            int counter = 0;
            for (UITMessage message : toBeWritten) {

                // anonymous access is attributed to the last user seen with the same address.
                recordedUserId = message.getUserId();
                // Read per message so a change to the anonymous user name is picked up within a
                // batch.
                String anon = 
                        securityConfigurationSource.getConfiguration().getAnonymousUsername();
                // A null user id would violate the NOT NULL column, so it is treated like
                // anonymous.
                if (recordedUserId == null || recordedUserId.equals(anon)) {
                    // if they are in the user cache, grab it.
                    if (ipUserCache.containsKey(message.getIp())) {
                        recordedUserId = ipUserCache.get(message.getIp());
                    }
                    else { // need to grab it from the database.
                        try {
                            recordedUserId = H2DatabaseManager.findUser(getConnection(), message.getIp());
                            // if nothing was found in the findUser method, fall back to the anonymous user.
                            if (recordedUserId == null) {
                                recordedUserId = anon;
                            }
                        }
                        catch (SQLException e) {
                            getLogger().debug("Error findUser: " + e.getMessage(), e);
                            recordedUserId = anon;
                        }
                    }
                }  // had a real user.

                // set the cache
                ipUserCache.put(message.getIp(), recordedUserId);

                stmt.setString(1, message.getIp());
                stmt.setString(2, recordedUserId);
                userAgent = message.getUserAgent();
                stmt.setString(3, userAgent == null ? NO_USER_AGENT : userAgent);
                stmt.setTimestamp(4, new Timestamp(message.getTimestamp().getTime()));

                stmt.addBatch();

                counter++;

                // Batches are flushed every 100 statements to bound memory held by the driver.
                if (counter % 100 == 0) {
                    int[] records = stmt.executeBatch();
                    getLogger().debug("Executed UIPTracker batch insert, {} statements executed", records.length);
                    counter = 0;
                }
            } // end of message for-loop

            // if there is anything left over to write, then take care of it.
            if (counter != 0) {
                int[] records = stmt.executeBatch();
                getLogger().debug("Executed UIPTracker batch insert, {} statements executed", records.length);
            }

            // now we need to resize the cache if needed.
            purgeIpUserCacheIfNeeded();

        }
        catch (SQLException e) {
            // On failure the drained messages are lost; they are not returned to the queue.
            getLogger().debug("Error storing entries: " + e.getMessage(), e);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException e) {
                    getLogger().debug("Error closing statement: " + e.getMessage(), e);
                }
            }
        }

    }

    /**
     * For example, 1250 cached entries drop the 250 least recently accessed, since the map is
     * access ordered.
     */
    private void purgeIpUserCacheIfNeeded() {
        // trim the cache back to 1000 entries, dropping the least recently accessed ones first.
        int itemsToPurge = ipUserCache.size() - 1000;

        // do nothing if we don't have enough items.
        if (itemsToPurge <= 0) {
            return;
        }

        // if we need to purge items... 
        Iterator<Map.Entry<String, String>> it = ipUserCache.entrySet().iterator();
        while (it.hasNext() && itemsToPurge-- > 0) {
            it.next();
            it.remove();
        }
    }

    /**
     * Before we stop the daemon thread, write the queue.
     */
    @Override
    public void stopThread() {
        // Flushes before the run flag is cleared, so queued messages are written even though the
        // loop may still be running.
        writeQueue();
        super.stopThread();
    }

    void forceRun()
        throws InterruptedException
    {
        // Zero makes the write period look expired, so the queue is flushed on this call.
        lastWriteTstamp = 0L;
        doRun();
    }
}
