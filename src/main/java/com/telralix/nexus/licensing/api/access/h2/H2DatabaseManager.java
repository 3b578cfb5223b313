package com.telralix.nexus.licensing.api.access.h2;

import com.google.common.collect.Sets;
import com.telralix.nexus.licensing.api.access.UITMessage;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.util.FileUtils;
import org.h2.tools.Csv;
import org.slf4j.Logger;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.security.configuration.source.SecurityConfigurationSource;

/**
 * Main class for managing the external h2 database.
 */
@Singleton
@Named
public class H2DatabaseManager
{

    /**
     * Offers beyond this many pending messages fail rather than block.
     */
    public static final int QUEUE_LIMIT = 10 * 1000; // only 10 thousand pending writes

    private final Logger log;

    private final ApplicationConfiguration applicationConfiguration;

    private final SecurityConfigurationSource securityConfigurationSource;

    private H2DBWriter writer;

    private H2DBDeleter deleter;

    private BlockingQueue<UITMessage> messageQueue;

    private File database;

    private Connection connection;

    private boolean running = false;

    @Inject
    public H2DatabaseManager(final ApplicationConfiguration applicationConfiguration,
        @Named("static") SecurityConfigurationSource securityConfigurationSource, final Logger log)
    {
        this.log = log;
        this.applicationConfiguration = applicationConfiguration;
        this.securityConfigurationSource = securityConfigurationSource;
    }

    /**
     * Returns null if the query fails; rows are ordered by insertion sequence.
     */
    public CharSequence toCSV(Date date) {
        try {
            PreparedStatement stmt = connection.prepareStatement(
                    "select ip,user_id,user_agent,entryDate from USERS_IPS_TRACKER where entryDate > ? order by DISPOSITION");
            try {
                stmt.setTimestamp(1, new Timestamp(date.getTime()));
                ResultSet rs = stmt.executeQuery();

                StringWriter writer = new StringWriter();
                Csv.getInstance().write(writer, rs);
                return writer.getBuffer();
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            log.debug("Creating CSV: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Non-blocking; returns false when the queue is full.
     */
    public boolean offer(UITMessage message) {
        return messageQueue.offer(message);
    }

    /**
     * A failed open is retried once after moving the database file aside with a millisecond
     * suffix; a second failure raises IOException.
     */
    public void startup(final String databaseName) throws IOException {
        database = new File(applicationConfiguration.getWorkingDirectory("access"), databaseName);
        if (!database.exists()) {
            //noinspection ResultOfMethodCallIgnored
            database.getParentFile().mkdirs();
        }
        try {
            loadDB();
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not start up H2DatabaseManager components, no H2 database drivers present?", e);
        }
        catch (SQLException onlyLog) {
            // If the database is corrupt we want to remove the .h2.db that is failing and rename it with a date suffix.
            // Then we'll attempt to run again, once only.
            log.warn("Database corrupt, starting with empty access DB ({})", onlyLog.getMessage());
            try {
                FileUtils.rename(new File(database.getAbsolutePath() + ".h2.db"), new File(database.getAbsolutePath() +
                        ".h2.db.corrupt." + new Date().getTime() ));

                loadDB();
            }
            catch (IOException e) {
                throw e;
            }
            catch (Exception e) {
                throw new IOException("Could not start up H2DatabaseManager components!", e);
            }
        }

        // Created after the database opens, so offer before a successful startup meets a null
        // queue.
        messageQueue = new LinkedBlockingDeque<UITMessage>(QUEUE_LIMIT);

        writer = new H2DBWriter(log, connection, messageQueue, securityConfigurationSource);
        deleter = new H2DBDeleter(log, connection);

        // everything is set up, the threads can run.
        running = true;

        // Started only once running is true and both threads exist, so shutdown can stop them.
        deleter.start();
        writer.start();
    }

    private void loadDB() throws ClassNotFoundException, SQLException {

        Class.forName("org.h2.Driver");

        // The ".h2.db" suffix renamed on corruption is the file H2 creates for this path.
        connection = DriverManager.getConnection("jdbc:h2:" + database.getAbsolutePath(), "sa", "");

        try {
            // With autocommit on, the later commit has no further effect.
            connection.setAutoCommit(true);

            // now try and create the schema.
            Statement stmt = connection.createStatement();

            // disposition auto-increments, giving insertion order, which findUser and get use as "most
            // recent".
            stmt.executeUpdate(
                    "create table IF NOT EXISTS users_ips_tracker (" +
                            "disposition INT AUTO_INCREMENT NOT NULL, " +
                            "entryDate TIMESTAMP NOT NULL, " +
                            "ip VARCHAR(45) NOT NULL, " +
                            "user_id VARCHAR(100) NOT NULL, " +
                            "user_agent VARCHAR(1000) NOT NULL, " +
                            // pk
                            "PRIMARY KEY(ip, user_id, user_agent) )");
            stmt.close();

            connection.commit();
        }
        catch (SQLException e) {
            // closing it closes its statement and releases the database, so a retry opens a fresh file.
            connection.close();
            throw e;
        }
    }

    public void shutdown() {
        // nothing to clean up if startup never completed.
        if (!running) {
            return;
        }

        // The writer is stopped first so its final flush happens while the connection is still
        // open.
        writer.stopThread();
        deleter.stopThread();

        // The connection is closed only after both threads have ended.
        joinAndNeglectInterruption(writer);
        joinAndNeglectInterruption(deleter); // no biggie if we stop it early

        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException ignore) {
                // we're stopping anyway, so no need to harp on it.
            }
        }
    }

    protected void joinAndNeglectInterruption(final Thread t) {
        try {
            t.join();
        }
        catch (InterruptedException ignore) {
           // joined anyway
        }
    }

    /**
     * Helper function to look up the parent user of this IP record.
     * @return The last user logged into this ip.
     */
    public static String findUser(final Connection connection, final String ip)
            throws SQLException
    {
       
        // Highest disposition first, so the first row is the most recently inserted record for
        // this address.
        PreparedStatement stmt = connection.prepareStatement("select USER_ID from USERS_IPS_TRACKER where ip=? ORDER BY disposition DESC");
        try {
            stmt.setString(1, ip);
            ResultSet rs = stmt.executeQuery();
            String user = null;
            if (rs.next()) {
                user = rs.getString(1);
            }
            return user;
        }
        finally {
            stmt.close();
        }

    }

    public Set<String> getUniqueIPAddresses()
        throws SQLException
    {
        // Flushing first lets the result include messages still in the queue.
        HashSet<String> ips = Sets.newHashSet();

        // forcing the Deleter and Writer to run will ensure that the queue is drained and that it is up to date.
        forceWriterAndDeleterToRun();

        PreparedStatement stmt = connection.prepareStatement("select DISTINCT IP from USERS_IPS_TRACKER");
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ips.add(rs.getString(1));
            }
            return ips;
        }
        finally {
            stmt.close();
        }
    }
    
    public Set<UITMessage> get()
        throws SQLException
    {
        HashSet<UITMessage> entries = Sets.newHashSet();

        // forcing the Deleter and Writer to run will ensure that the queue is drained and that it is up to date.
        forceWriterAndDeleterToRun();
        
        PreparedStatement stmt = connection.prepareStatement("select IP, USER_ID, USER_AGENT, ENTRYDATE from USERS_IPS_TRACKER ORDER BY disposition DESC");
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // A HashSet discards the order of the query.
                entries.add(UITMessage.create(rs.getString(1), rs.getString(2), rs.getString(3), rs.getTimestamp(4)));
            }
            return entries;
        }
        finally {
            stmt.close();
        }

    }

    // Expose the connection so that the database can be accessed at a much lower level.
    public Connection getConnection() {
        return connection;
    }

    /**
     * Force the writer to write the queue.
     */
    @Deprecated
    public void writeQueue() {
        writer.writeQueue();
    }

    /**
     * Force a purge of the entries, dependent on the current date.
     */
    @Deprecated
    public void forcePurge()
        throws InterruptedException
    {
        deleter.forceRun();
    }

    /**
     * Flushes the pending queue and purges old entries so that queries see current data.
     */
    private void forceWriterAndDeleterToRun() {
        try {
            // Runs on the caller's thread, so it may sleep about 2 seconds inside the deleter.
            writer.forceRun();
            deleter.forceRun();
        }
        catch (InterruptedException ignore) {
            // this is okay, the query just may not reflect what is still in the queue.
        }
    }
}
