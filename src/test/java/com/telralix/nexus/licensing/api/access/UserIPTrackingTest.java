/*
 * Exercises access tracking against a real H2 tracker stored in a temporary folder. The tracker is
 * fed by the real event inspector, whose tracker field is set reflectively. login and retrieve
 * build authentication and retrieval events and pass them on only when the inspector accepts them,
 * as the host would. rows reduces the stored messages to address, user and agent. The cases cover
 * which events are stored, anonymous attribution, refreshing and purging, and three views over the
 * data: the access list, the CSV download and the licensed user count.
 */
package com.telralix.nexus.licensing.api.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.licensing.CommercialApplicationStatusSource;
import com.telralix.nexus.licensing.Fixtures;
import com.telralix.nexus.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.api.AccessDataPlexusResource;
import com.telralix.nexus.licensing.api.CsvAccessDataPlexusResource;
import com.telralix.nexus.licensing.api.LicensingPlexusResource;
import com.telralix.nexus.licensing.api.access.h2.H2DatabaseManager;
import com.telralix.nexus.licensing.api.access.h2.H2UserIPTracker;
import com.telralix.nexus.licensing.api.dto.AccessContentDTO;
import com.telralix.nexus.licensing.api.dto.AccessContentResponseDTO;
import com.telralix.nexus.licensing.api.dto.LicenseContentResponseDTO;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.resource.StringRepresentation;
import org.slf4j.LoggerFactory;
import org.sonatype.licensing.product.DefaultProductLicenseManager;
import org.sonatype.nexus.auth.ClientInfo;
import org.sonatype.nexus.auth.NexusAuthenticationEvent;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.proxy.RequestContext;
import org.sonatype.nexus.proxy.events.RepositoryItemEventRetrieve;
import org.sonatype.nexus.proxy.item.StorageItem;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.security.configuration.source.SecurityConfigurationSource;

public class UserIPTrackingTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private H2UserIPTracker tracker;

    private UserIPEventInspector inspector;

    @Before
    public void setUp()
        throws Exception
    {
        final ApplicationConfiguration configuration = mock( ApplicationConfiguration.class );
        // The database lives in the temporary folder, so each test starts empty and its files are
        // removed afterwards.
        when( configuration.getWorkingDirectory( "access" ) ).thenReturn( folder.getRoot() );
        final SecurityConfigurationSource security = mock( SecurityConfigurationSource.class, RETURNS_DEEP_STUBS );
        // Deep stubs let the chained call return the anonymous user name without mocking the
        // object in the middle. The anonymous attribution test relies on this name.
        when( security.getConfiguration().getAnonymousUsername() ).thenReturn( "anonymous" );
        tracker = new H2UserIPTracker( new H2DatabaseManager( configuration, security, LoggerFactory.getLogger( "test" ) ) );
        inspector = new UserIPEventInspector();
        // The name must match the inspector's declared field exactly, or inject throws
        // NoSuchFieldException.
        Fixtures.inject( inspector, "usersIpTracker", tracker );
    }

    @After
    public void tearDown()
    {
        // Runs before the temporary folder rule deletes the folder, so the database is closed
        // first.
        tracker.shutdown();
    }

    private void login( final String ip, final String user, final boolean successful )
    {
        final NexusAuthenticationEvent event =
            new NexusAuthenticationEvent( this, new ClientInfo( user, ip, "curl" ), successful );
        // inspect is called only for events the inspector accepts.
        if ( inspector.accepts( event ) )
        {
            inspector.inspect( event );
        }
    }

    private void retrieve( final String ip, final String user, final String agent )
    {
        final RequestContext context = new RequestContext();
        context.put( "request.address", ip );
        context.put( "request.user", user );
        // Address, user and agent travel in the retrieved item's request context under these keys.
        context.put( "request.agent", agent );
        final StorageItem item = mock( StorageItem.class );
        when( item.getItemContext() ).thenReturn( context );
        final RepositoryItemEventRetrieve event = new RepositoryItemEventRetrieve( mock( Repository.class ), item );
        if ( inspector.accepts( event ) )
        {
            inspector.inspect( event );
        }
    }

    private Set<String> rows()
    {
        final Set<String> rows = new HashSet<String>();
        for ( UITMessage message : tracker.get() )
        {
            // Timestamps are left out, so rows that differ only in time collapse into one entry of
            // this set.
            rows.add( message.getIp() + " " + message.getUserId() + " " + message.getUserAgent() );
        }
        return rows;
    }

    @Test
    public void successfulLoginsAndRetrievalsAreStoredFailedLoginsAndUntraceableEventsAreNot()
    {
        login( "127.0.0.1", "admin", true );
        login( "127.0.0.3", "mallory", false );
        // Like the failed login above, an event with no address leaves no row.
        login( null, "admin", true );
        retrieve( "127.0.0.2", "alice", "maven" );
        retrieve( null, "alice", "maven" );

        // Only the two successful events that carry an address remain. The login row's agent,
        // curl, comes from ClientInfo.
        assertEquals( ImmutableSet.of( "127.0.0.1 admin curl", "127.0.0.2 alice maven" ), rows() );
        // The tracker creates its H2 database file in the working directory under this name.
        assertTrue( folder.getRoot().toPath().resolve( "ips.db.h2.db" ).toFile().isFile() );
    }

    @Test
    public void anonymousAccessIsAttributedToTheLastUserSeenFromItsAddress()
    {
        retrieve( "127.0.0.2", "anonymous", "browser" );
        // Before any login from the address, anonymous access is stored as anonymous.
        assertEquals( ImmutableSet.of( "127.0.0.2 anonymous browser" ), rows() );

        login( "127.0.0.2", "alice", true );
        retrieve( "127.0.0.2", "anonymous", "maven" );
        // After a login, anonymous and user-less retrievals from the same address are stored under
        // the last user seen there, each with its own agent.
        retrieve( "127.0.0.2", null, "ivy" );

        // The earlier anonymous row is kept, and the login itself adds a row with the curl agent,
        // giving four rows.
        assertEquals( ImmutableSet.of( "127.0.0.2 anonymous browser", "127.0.0.2 alice curl", "127.0.0.2 alice maven",
                                       "127.0.0.2 alice ivy" ), rows() );
    }

    @Test
    public void repeatedAccessRefreshesItsRowAndRowsOlderThanAWeekArePurged()
    {
        final long now = System.currentTimeMillis();
        // Eight days old, so it is outside the one-week window and gone by the next read.
        tracker.store( UITMessage.create( "127.0.0.4", "bob", "maven", new Date( now - TimeUnit.DAYS.toMillis( 8 ) ) ) );
        tracker.store( UITMessage.create( "127.0.0.1", "admin", "curl", new Date( now - 1000 ) ) );
        // Same address, user and agent twice: the later store refreshes the row's time instead of
        // adding a row, so the newest timestamp wins.
        tracker.store( UITMessage.create( "127.0.0.1", "admin", "curl", new Date( now ) ) );

        final Set<UITMessage> entries = tracker.get();

        // One row means the old entry was purged and the two repeated accesses share a single row.
        assertEquals( 1, entries.size() );
        assertEquals( now, entries.iterator().next().getTimestamp().getTime() );
    }

    @Test
    public void accessDataListsEachEntryWithTextDateAndTimestamp()
        throws Exception
    {
        login( "127.0.0.1", "admin", true );
        final AccessDataPlexusResource resource = new AccessDataPlexusResource();
        // This resource's field is named userIPTracker, while the CSV resource below names its
        // field tracker.
        Fixtures.inject( resource, "userIPTracker", tracker );

        final AccessContentDTO entry =
            ( (AccessContentResponseDTO) resource.get( null, null, null, null ) ).getData().get( 0 );

        assertEquals( "127.0.0.1", entry.getIpAddress() );
        // The text date is the entry's timestamp formatted with the same pattern in the default
        // locale and time zone.
        assertEquals( entry.getDate(), new java.text.SimpleDateFormat( "EEEE, MMMM d, yyyy" ).format( new Date( entry.getTimestamp() ) ) );
        // The timestamp is in epoch milliseconds and lies within a minute of now.
        assertTrue( System.currentTimeMillis() - entry.getTimestamp() < 60000 );
    }

    @Test
    public void csvAccessDataIsADownloadWithHeaderAndRows()
        throws Exception
    {
        login( "127.0.0.1", "admin", true );
        tracker.get();
        final CsvAccessDataPlexusResource resource = new CsvAccessDataPlexusResource();
        Fixtures.inject( resource, "tracker", tracker );

        final StringRepresentation csv = (StringRepresentation) resource.get( null, null, null, null );

        assertEquals( "text/csv", csv.getMediaType().getName() );
        assertEquals( "access_data.csv", csv.getDownloadName() );
        // The answer is a downloadable text/csv representation named access_data.csv.
        assertTrue( csv.isDownloadable() );
        // The split accepts both CRLF and LF line ends.
        final String[] lines = csv.getText().split( "\r?\n" );
        assertEquals( "\"IP\",\"USER_ID\",\"USER_AGENT\",\"ENTRYDATE\"", lines[0] );
        // Header and data fields are quoted; the date column is not checked.
        assertTrue( lines[1], lines[1].startsWith( "\"127.0.0.1\",\"admin\",\"curl\"," ) );
    }

    @Test
    public void licensedUserCountIsTheNumberOfDistinctAddresses()
        throws Exception
    {
        login( "127.0.0.1", "admin", true );
        login( "127.0.0.2", "alice", true );
        // A second access from an address already seen adds no user.
        retrieve( "127.0.0.2", "alice", "maven" );
        final DefaultProductLicenseManager manager = new DefaultProductLicenseManager();
        final LicensingPlexusResource resource =
            new LicensingPlexusResource( Fixtures.licenseUtil( manager ), new NexusProfessionalFeature(), manager,
                                         new CommercialApplicationStatusSource( manager ), tracker, "http://127.0.0.1:1" );

        // Three events from two addresses give a count of 2.
        assertEquals( "2", ( (LicenseContentResponseDTO) resource.get( null, null, null, null ) ).getData().getLicensedUserCount() );
    }
}
