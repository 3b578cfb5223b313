/*
 * Checks the customizer that replaces the Nexus REST root with a retargetable restlet. That
 * restlet redirects /index.html to the licensing request page unless a valid licence is present.
 * setUp runs customize once against a mocked application and captures the new root. Each test then
 * changes the shared SystemStatus flags before sending GET requests through handle. Other paths,
 * and the index once a licence is installed, must reach the mocked previous root.
 */
package com.telralix.nexus.licensing.ui;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.telralix.nexus.licensing.Fixtures;
import com.telralix.nexus.licensing.LicensingPlugin;
import com.telralix.nexus.licensing.api.LicenseRequestPlexusResource;
import com.telralix.nexus.licensing.api.LicenseUtil;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.sonatype.licensing.product.DefaultProductLicenseManager;
import org.sonatype.nexus.SystemStatus;
import org.sonatype.nexus.rest.NexusApplication;
import org.sonatype.plexus.rest.RetargetableRestlet;

public class RedirectingNexusApplicationCustomizerTest
{
    /**
     * The same instance goes to both the customizer and the request resource, so the tests set the
     * licence state through its flags.
     */
    private SystemStatus status;

    private LicenseUtil license;

    private Restlet next;

    private Restlet root;

    @Before
    public void setUp()
        throws Exception
    {
        status = new SystemStatus();
        // Built on a manager that never installs a licence; its fingerprint is what the
        // expired-trial redirect appends.
        license = Fixtures.licenseUtil( new DefaultProductLicenseManager() );
        final RedirectingNexusApplicationCustomizer customizer = new RedirectingNexusApplicationCustomizer(
            Fixtures.nexus( status ), new LicenseRequestPlexusResource( Fixtures.nexus( status ), new LicensingPlugin() ),
            license );
        next = mock( Restlet.class );
        final NexusApplication app = mock( NexusApplication.class );
        when( app.getContext() ).thenReturn( new Context() );
        when( app.getRoot() ).thenReturn( next );

        // customize must run before the captor reads setRoot. Afterwards the tests drive the
        // captured restlet, not next.
        customizer.customize( app, null );

        final ArgumentCaptor<RetargetableRestlet> captor = ArgumentCaptor.forClass( RetargetableRestlet.class );
        verify( app ).setRoot( captor.capture() );
        root = captor.getValue();
    }

    private Response handle( final String path )
    {
        final Request request = new Request( Method.GET, "http://127.0.0.1:8081/nexus" + path );
        // The base reference makes the part after /nexus the path that is matched, and it is the
        // base the redirect Location is built on.
        request.getResourceRef().setBaseRef( "http://127.0.0.1:8081/nexus" );
        final Response response = new Response( request );
        root.handle( request, response );
        return response;
    }

    @Test
    public void indexWithoutLicenseRedirectsToTheRequestPage()
    {
        final Response response = handle( "/index.html" );

        assertEquals( Status.REDIRECTION_TEMPORARY, response.getStatus() );
        assertEquals( "http://127.0.0.1:8081/nexus/licensing/request.html", response.getLocationRef().toString() );
        // The redirect answers the request itself, so the previous root must never see it.
        verify( next, never() ).handle( response.getRequest(), response );
    }

    @Test
    public void indexWithExpiredTrialRedirectsWithTheFingerprint()
    {
        status.setLicenseInstalled( true );
        status.setLicenseExpired( true );
        // An installed but expired trial still redirects, and the installation fingerprint is
        // added as the query string.
        status.setTrialLicense( true );

        final Response response = handle( "/index.html" );

        assertEquals( Status.REDIRECTION_TEMPORARY, response.getStatus() );
        assertEquals( "http://127.0.0.1:8081/nexus/licensing/request.html?" + license.getFingerprint(),
                      response.getLocationRef().toString() );
    }

    @Test
    public void otherPathsAndLicensedIndexPassOn()
    {
        Response response = handle( "/service/local/status" );
        // A path other than the index reaches next even while no licence is installed.
        verify( next ).handle( response.getRequest(), response );

        status.setLicenseInstalled( true );
        response = handle( "/index.html" );
        // verify matches this new request and response pair, so this check separately proves that
        // the licensed index was forwarded.
        verify( next ).handle( response.getRequest(), response );
    }
}
