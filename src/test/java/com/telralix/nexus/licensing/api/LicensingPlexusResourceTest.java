/*
 * Tests the licence resource directly, with null Restlet arguments, over either a real empty
 * licence manager or Mockito mocks of the manager and the key. The tracker mock always reports two
 * unique addresses. Uploads are expected to throw PlexusResourceException with 400, which
 * assertBadRequest checks. The errorMessage and file helpers are shared with the install resource
 * tests.
 */
package com.telralix.nexus.licensing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableSet;
import com.telralix.nexus.licensing.CommercialApplicationStatusSource;
import com.telralix.nexus.licensing.Fixtures;
import com.telralix.nexus.licensing.NexusLicenseKey;
import com.telralix.nexus.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.api.access.UserIPTracker;
import com.telralix.nexus.licensing.api.dto.LicenseContentResponseDTO;
import com.telralix.nexus.licensing.api.dto.LicenseContentsDTO;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.junit.Before;
import org.junit.Test;
import org.restlet.data.Status;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.FeatureSet;
import org.sonatype.licensing.product.DefaultProductLicenseManager;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorMessage;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;

public class LicensingPlexusResourceTest
{
    private UserIPTracker tracker;

    @Before
    public void setUp()
    {
        tracker = mock( UserIPTracker.class );
        // Two distinct addresses; the tests expect a licensed user count of "2" from this set.
        when( tracker.getUniqueIPAddresses() ).thenReturn( ImmutableSet.of( "127.0.0.1", "127.0.0.2" ) );
    }

    private LicensingPlexusResource resource( final ProductLicenseManager manager )
    {
        // The same manager goes to the licence utility and to the status source, so both see the
        // same installed licence. The service URL is echoed into the response.
        return new LicensingPlexusResource( Fixtures.licenseUtil( manager ), new NexusProfessionalFeature(), manager,
                                            new CommercialApplicationStatusSource( manager ), tracker,
                                            "http://127.0.0.1:1/nexus" );
    }

    @Test
    public void getWithoutLicenseSaysNotLicensedWithTrackedUserCount()
        throws Exception
    {
        // The call works with all arguments null, so reading licence data does not touch the
        // request or the response.
        final LicenseContentsDTO data =
            ( (LicenseContentResponseDTO) resource( new DefaultProductLicenseManager() ).get( null, null, null, null ) ).getData();

        assertEquals( "Not licensed", data.getLicenseType() );
        assertEquals( "N/A", data.getContactName() );
        assertEquals( "N/A", data.getExpirationDate() );
        assertEquals( "0", data.getMaxLicensedUsers() );
        // With no licence the text fields fall back to "Not licensed" or "N/A" and the limit falls
        // back to "0". The user count still comes from the tracker.
        assertEquals( "2", data.getLicensedUserCount() );
    }

    @Test
    public void getWithLicenseListsItsFeaturesAndFillsMissingContactsWithNA()
        throws Exception
    {
        final NexusLicenseKey key = mock( NexusLicenseKey.class );
        when( key.getContactName() ).thenReturn( "Ann" );
        // Only the contact name and the user limit are stubbed. The other getters return Mockito's
        // null or 0, which the resource shows as "N/A", as the country check confirms.
        when( key.getLicensedUsers() ).thenReturn( 5 );
        final FeatureSet features = mock( FeatureSet.class );
        final List<Feature> list = Arrays.asList( feature( "Pro" ), feature( "Staging" ) );
        // thenReturn hands back this same iterator object on every call, so the features can be
        // walked only once per test.
        when( features.iterator() ).thenReturn( list.iterator() );
        when( key.getFeatureSet() ).thenReturn( features );
        final ProductLicenseManager manager = mock( ProductLicenseManager.class );
        when( manager.getLicenseDetails() ).thenReturn( key );

        final LicenseContentsDTO data =
            ( (LicenseContentResponseDTO) resource( manager ).get( null, null, null, null ) ).getData();

        // Feature descriptions are joined with a semicolon and a space, in iteration order.
        assertEquals( "Pro; Staging", data.getLicenseType() );
        assertEquals( "Ann", data.getContactName() );
        assertEquals( "N/A", data.getContactCountry() );
        // The integer user limit comes back as text.
        assertEquals( "5", data.getMaxLicensedUsers() );
        assertEquals( "http://127.0.0.1:1/nexus", data.getLicenseServiceUrl() );
    }

    private Feature feature( final String description )
    {
        final Feature feature = mock( Feature.class );
        when( feature.getDescription() ).thenReturn( description );
        return feature;
    }

    @Test
    public void uploadOfOneFileIsRefusedAsInvalidLicense()
        throws Exception
    {
        // The real manager refuses a file of arbitrary bytes, which shows up as a thrown 400.
        assertBadRequest( resource( new DefaultProductLicenseManager() ), Collections.singletonList( file() ) );
    }

    @Test
    public void uploadOfNoneOrTwoFilesIsRefused()
        throws Exception
    {
        final LicensingPlexusResource resource = resource( new DefaultProductLicenseManager() );

        // Unlike the install resource, which answers 424 for a wrong file count, this resource
        // throws 400 for both zero and two files.
        assertBadRequest( resource, Collections.<FileItem>emptyList() );
        assertBadRequest( resource, Arrays.asList( file(), file() ) );
    }

    @Test
    public void licenseWithoutTheProfessionalFeatureIsNotInstalled()
        throws Exception
    {
        final NexusLicenseKey key = mock( NexusLicenseKey.class );
        // An empty mocked feature set: its boolean queries answer false and its object queries
        // answer null.
        when( key.getFeatureSet() ).thenReturn( mock( FeatureSet.class ) );
        final ProductLicenseManager manager = mock( ProductLicenseManager.class );
        // The key is returned for any uploaded stream, so reading the licence succeeds and the
        // check fails on the missing feature.
        when( manager.getLicenseDetails( any( InputStream.class ) ) ).thenReturn( key );

        final PlexusResourceException e = assertBadRequest( resource( manager ), Collections.singletonList( file() ) );

        // The refusal names the host edition that Fixtures sets, Open Source.
        assertTrue( e.getResultObject().toString(), errorMessage( e.getResultObject() ).contains( "Does not contain a license for Nexus Open Source" ) );
        // The feature check comes before installation, so installLicense is never reached.
        verify( manager, never() ).installLicense( any( InputStream.class ) );
    }

    @Test
    public void deleteSucceedsWithNothingInstalled()
        throws Exception
    {
        // Deleting with nothing installed must not throw, even with null arguments.
        resource( new DefaultProductLicenseManager() ).delete( null, null, null );
    }

    private PlexusResourceException assertBadRequest( final LicensingPlexusResource resource, final List<FileItem> files )
        throws Exception
    {
        try
        {
            // All Restlet arguments are null, so the file list alone decides the outcome.
            resource.upload( null, null, null, files );
            fail( "installed" );
            return null;
        }
        catch ( PlexusResourceException e )
        {
            assertEquals( Status.CLIENT_ERROR_BAD_REQUEST, e.getStatus() );
            return e;
        }
    }

    static String errorMessage( final Object errorResponse )
    {
        // Takes the first error of an ErrorResponse. It throws ClassCastException when the answer
        // is not an ErrorResponse, and IndexOutOfBoundsException when the response holds no
        // errors.
        return ( (ErrorMessage) ( (ErrorResponse) errorResponse ).getErrors().get( 0 ) ).getMsg();
    }

    static FileItem file()
        throws Exception
    {
        final FileItem file = mock( FileItem.class );
        // Each call to file yields a new mock over fixed bytes that are no valid licence. Its
        // getInputStream returns the same stream every time, so that stream can be read only once.
        when( file.getInputStream() ).thenReturn( new ByteArrayInputStream( "license".getBytes( "UTF-8" ) ) );
        return file;
    }
}
