/*
 * Drives the licence install resource with real Restlet requests and a real, empty licence
 * manager. A JDK HttpServer on a free local port plays the remote licence service and records the
 * path it was asked for. Uploads go through post, which keeps the response so tests can read the
 * status the resource set on it. Fetches go through fetch and fetchFails, which expect a
 * PlexusResourceException with status 424. The cases cover refused licences, file count, Base64
 * bodies, the HTML envelope after /ie, the permission to replace a licence, and fingerprint
 * checks.
 */
package com.telralix.nexus.licensing.api;

import static com.telralix.nexus.licensing.api.LicensingPlexusResourceTest.errorMessage;
import static com.telralix.nexus.licensing.api.LicensingPlexusResourceTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import com.telralix.nexus.licensing.AbstractCommercialApplicationStatusSource;
import com.telralix.nexus.licensing.CommercialApplicationStatusSource;
import com.telralix.nexus.licensing.Fixtures;
import com.telralix.nexus.licensing.LicensingPlugin;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.sonatype.licensing.product.DefaultProductLicenseManager;
import org.sonatype.nexus.SystemStatus;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

public class LicenseInstallPlexusResourceTest
{
    /**
     * Each request's resource reference gets this URL as its base, so what follows it, such as /ie
     * or /<fingerprint>, is the relative part.
     */
    private static final String UPLOAD = "http://127.0.0.1:8081/nexus/service/local/licensing/upload";

    /**
     * Forty lowercase hex characters, the shape the fetch tests treat as valid. The malformed
     * cases vary its case, its length and its characters.
     */
    private static final String FINGERPRINT = "0123456789abcdef0123456789abcdef01234567";

    private HttpServer licenseService;

    /**
     * The status the local service answers with. Each test that reaches the service sets it first.
     */
    private int serviceStatus;

    /**
     * Written by the handler on the server's thread and read after the fetch returns, to check
     * which path was requested.
     */
    private String requestedPath;

    private Hc4Provider client;

    /**
     * The last response from post, kept so tests can check the status the resource set instead of
     * catching an exception.
     */
    private Response response;

    @Before
    public void setUp()
        throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        licenseService = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        licenseService.createContext( "/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            final byte[] body = "LICENSE".getBytes( "UTF-8" );
            // Answers with serviceStatus and a fixed LICENSE body whatever the path, so tests tell
            // outcomes apart only by status and by the recorded path.
            exchange.sendResponseHeaders( serviceStatus, body.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( body );
            }
        } );
        licenseService.start();
        client = mock( Hc4Provider.class );
        // The provider is a mock but hands out a real client, so requests really reach the local
        // server. It also lets the malformed-fingerprint test verify that the provider was never
        // used.
        when( client.createHttpClient() ).thenReturn( new DefaultHttpClient() );
    }

    @After
    public void tearDown()
    {
        licenseService.stop( 0 );
        // Clears any Shiro subject a test bound to this thread, so it cannot leak into the next
        // test.
        ThreadContext.unbindSubject();
    }

    /**
     * Builds the resource over a fresh licence manager with nothing installed, inside the licence
     * utility. The status source and the service URL vary by test.
     */
    private LicenseInstallPlexusResource resource( final AbstractCommercialApplicationStatusSource status,
                                                   final String serviceUrl )
        throws Exception
    {
        final DefaultProductLicenseManager manager = new DefaultProductLicenseManager();
        return new LicenseInstallPlexusResource( status, Fixtures.licenseUtil( manager ), serviceUrl, client,
                                                 new LicensingPlugin() );
    }

    private LicenseInstallPlexusResource resource()
        throws Exception
    {
        // The default wiring: a real status source over its own empty manager, and the local
        // server's URL with a /nexus context path. The fetch test sees that context path as the
        // start of the requested path.
        return resource( new CommercialApplicationStatusSource( new DefaultProductLicenseManager() ),
                         "http://127.0.0.1:" + licenseService.getAddress().getPort() + "/nexus" );
    }

    private Object post( final LicenseInstallPlexusResource resource, final String path, final Representation entity,
                         final List<FileItem> files )
        throws Exception
    {
        final Request request = new Request( Method.POST, UPLOAD + path, entity );
        // With the upload URL as base, the suffix, either empty or /ie, becomes the relative path
        // the resource sees.
        request.getResourceRef().setBaseRef( UPLOAD );
        response = new Response( request );
        final Context context = new Context();
        // Puts a JSON-writing XStream into the context attributes under plexus.xstream.json for
        // the resource to use.
        context.getAttributes().put( "plexus.xstream.json", new XStream( new JsonHierarchicalStreamDriver() ) );
        return resource.upload( context, request, response, files );
    }

    private Object post( final Representation entity, final List<FileItem> files )
        throws Exception
    {
        return post( resource(), "", entity, files );
    }

    private static Representation multipart()
    {
        // An empty multipart body; the uploaded content comes from the FileItem list passed
        // alongside it, not from this entity.
        return new StringRepresentation( "", MediaType.MULTIPART_FORM_DATA );
    }

    @Test
    public void uploadedFileIsRefusedAsInvalidLicense()
        throws Exception
    {
        // The single file holds bytes that are not a valid licence, so the real manager refuses
        // them. The resource answers 400 through the response instead of throwing.
        final Object answer = post( multipart(), Collections.singletonList( file() ) );

        assertEquals( Status.CLIENT_ERROR_BAD_REQUEST, response.getStatus() );
        assertTrue( errorMessage( answer ).contains( "accepts no license" ) );
    }

    @Test
    public void exactlyOneFileIsNeeded()
        throws Exception
    {
        // Both zero files and two files must fail in the same way, with 424 and the fixed message.
        for ( List<FileItem> files : Arrays.asList( Collections.<FileItem>emptyList(), Arrays.asList( file(), file() ) ) )
        {
            final Object answer = post( multipart(), files );

            assertEquals( Status.CLIENT_ERROR_FAILED_DEPENDENCY, response.getStatus() );
            assertEquals( "Need exactly one license file to install.", errorMessage( answer ) );
        }
    }

    @Test
    public void plainTextBodyIsDecodedFromBase64()
        throws Exception
    {
        // A text/plain body is read as Base64 licence content. A well-formed body decodes, but it
        // is still no valid licence, so the answer is 400.
        Object answer = post( new StringRepresentation( "bGljZW5zZQ==", MediaType.TEXT_PLAIN ),
                              Collections.singletonList( file() ) );
        assertEquals( Status.CLIENT_ERROR_BAD_REQUEST, response.getStatus() );
        assertTrue( errorMessage( answer ).contains( "accepts no license" ) );

        // Text that is not Base64 fails earlier, at decoding, with 424 instead of 400.
        answer = post( new StringRepresentation( "not base64!", MediaType.TEXT_PLAIN ),
                       Collections.singletonList( file() ) );
        assertEquals( Status.CLIENT_ERROR_FAILED_DEPENDENCY, response.getStatus() );
        assertEquals( "Decoding license failed.", errorMessage( answer ) );
    }

    @Test
    public void pathAfterUploadWrapsTheAnswerInHtmlWithStatus200()
        throws Exception
    {
        // The /ie suffix makes the resource return HTML with status 200 even for an error, with
        // the error JSON placed between the body tags.
        final String html = ( (StringRepresentation) post( resource(), "/ie", multipart(), Collections.<FileItem>emptyList() ) ).getText();

        assertEquals( Status.SUCCESS_OK, response.getStatus() );
        assertTrue( html, html.startsWith( "<html><body>{" ) && html.endsWith( "}</body></html>" ) );
        assertTrue( html, html.contains( "Need exactly one license file to install." ) );
    }

    @Test
    public void unexpectedErrorInHtmlEnvelopeHasMarkupEscaped()
        throws Exception
    {
        final AbstractCommercialApplicationStatusSource status = mock( AbstractCommercialApplicationStatusSource.class );
        // A status source whose getSystemStatus throws an unchecked exception whose message
        // contains markup characters, to see how an unexpected failure is reported.
        when( status.getSystemStatus() ).thenThrow( new IllegalStateException( "<b>&" ) );

        final String html = ( (StringRepresentation) post( resource( status, "http://127.0.0.1:1" ), "/ie", multipart(),
                                                           Collections.singletonList( file() ) ) ).getText();

        // The message survives only as JSON unicode escapes, so the raw tag never reaches the
        // HTML.
        assertTrue( html, html.contains( "\\u003cb\\u003e\\u0026" ) );
        assertFalse( html, html.contains( "<b>" ) );
    }

    @Test
    public void replacingAFullLicenseNeedsThePermission()
        throws Exception
    {
        final SystemStatus licensed = new SystemStatus();
        licensed.setLicenseInstalled( true );
        final AbstractCommercialApplicationStatusSource status = mock( AbstractCommercialApplicationStatusSource.class );
        when( status.getSystemStatus() ).thenReturn( licensed );
        // The status reports an installed licence, and the bound subject is a bare mock whose
        // boolean checks all answer false. Replacing the licence must therefore be refused with
        // 403.
        ThreadContext.bind( mock( Subject.class ) );

        final Object answer = post( resource( status, "http://127.0.0.1:1" ), "", multipart(),
                                    Collections.singletonList( file() ) );

        assertEquals( Status.CLIENT_ERROR_FORBIDDEN, response.getStatus() );
        assertEquals( "Not authorized to install a license.", errorMessage( answer ) );
    }

    private Object fetch( final LicenseInstallPlexusResource resource, final String fingerprint )
        throws Exception
    {
        final Request request = new Request( Method.GET, UPLOAD + "/" + fingerprint );
        request.getResourceRef().setBaseRef( UPLOAD );
        // Calls get directly with a null context and variant. Only the request carries the
        // fingerprint, as the path after the upload base.
        return resource.get( null, request, new Response( request ), null );
    }

    private PlexusResourceException fetchFails( final LicenseInstallPlexusResource resource, final String fingerprint )
        throws Exception
    {
        try
        {
            fetch( resource, fingerprint );
            fail( "fetched" );
            // fail throws an AssertionError, so this return is never reached.
            return null;
        }
        catch ( PlexusResourceException e )
        {
            // Every fetch failure in these tests, whether a bad fingerprint, a refusal or no
            // connection, is reported as 424.
            assertEquals( Status.CLIENT_ERROR_FAILED_DEPENDENCY, e.getStatus() );
            return e;
        }
    }

    @Test
    public void fetchAsksTheLicenseServiceForTheFingerprint()
        throws Exception
    {
        // The local service answers 200, so its body is handed back as the representation.
        serviceStatus = 200;

        assertEquals( "LICENSE", ( (Representation) fetch( resource(), FINGERPRINT ) ).getText() );
        // Shows how the fetch URL is formed: the service URL, then /rest/license/, then the
        // fingerprint. With the /nexus context this gives /nexus/rest/license/<fingerprint>.
        assertEquals( "/nexus/rest/license/" + FINGERPRINT, requestedPath );
    }

    @Test
    public void fetchReportsARefusingOrUnreachableLicenseService()
        throws Exception
    {
        serviceStatus = 403;
        // A 403 from the service becomes a 424 whose message includes the service's status code.
        assertTrue( fetchFails( resource(), FINGERPRINT ).getMessage().contains( "403" ) );

        // Binds and then closes a socket to get a local port with nothing listening on it, so the
        // connection is refused.
        final ServerSocket socket = new ServerSocket( 0, 1, java.net.InetAddress.getByName( "127.0.0.1" ) );
        final int closedPort = socket.getLocalPort();
        socket.close();
        final PlexusResourceException e = fetchFails(
            resource( new CommercialApplicationStatusSource( new DefaultProductLicenseManager() ),
                      "http://127.0.0.1:" + closedPort ), FINGERPRINT );
        assertEquals( "Could not connect to license service: http://127.0.0.1:" + closedPort + "/rest/license",
                      e.getMessage() );
    }

    @Test
    public void malformedFingerprintIsRefusedWithoutAskingTheService()
        throws Exception
    {
        // The cases are: too short, uppercase, 38 hex characters plus two dots to reach the right
        // length, and one character too long. Each must be refused.
        for ( String fingerprint : Arrays.asList( "0123abc", FINGERPRINT.toUpperCase(), FINGERPRINT.substring( 2 ) + "..", FINGERPRINT + "0" ) )
        {
            // The error sits in the exception's result object and is read with the shared
            // errorMessage helper.
            assertTrue( errorMessage( fetchFails( resource(), fingerprint ).getResultObject() ).startsWith( "Invalid fingerprint" ) );
        }
        // The fingerprint is checked before any HTTP client is created, so the client provider
        // mock saw no calls at all.
        verifyNoInteractions( client );
    }
}
