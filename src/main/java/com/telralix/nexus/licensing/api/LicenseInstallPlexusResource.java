/*
 * Installs product licenses over REST under /licensing/upload. GET takes a fingerprint from the
 * path after the resource URI, fetches the matching license from the remote license service
 * through an HttpClient from Hc4Provider, and returns the body as JSON. POST takes exactly one
 * uploaded license, either as file bytes or as Base64 text, hands the bytes to LicenseUtil and
 * then updates the system status. The path is open to anonymous callers at the filter level. Both
 * handlers call checkPermission, which refuses only when a non-trial license is installed and the
 * subject lacks nexus:licensing.
 */
package com.telralix.nexus.licensing.api;

import com.telralix.nexus.licensing.AbstractCommercialApplicationStatusSource;
import com.telralix.nexus.licensing.LicensingPlugin;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.shiro.util.ThreadContext;
import org.apache.ws.commons.util.Base64;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.util.IOUtil;
import org.codehaus.plexus.util.StringUtils;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.InputRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.sonatype.nexus.SystemStatus;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.rest.AbstractNexusPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

@Named( "LicenseInstallPlexusResource" )
@Path( "/licensing/upload" )
@Produces( { "application/json", "text/html" } )
@Consumes( { "application/octet-stream", "text/plain" } )
public class LicenseInstallPlexusResource
    extends AbstractNexusPlexusResource
{

    private final AbstractCommercialApplicationStatusSource status;

    private final LicenseUtil installer;

    private final Hc4Provider hc4Provider;

    private final LicensingPlugin plugin;

    private final String licenseServiceUrl;

    // Every collaborator stays null with this constructor; both request handlers read them, so
    // requests depend on the injected constructor.
    public LicenseInstallPlexusResource()
    {
        super();
        this.status = null;
        this.installer = null;
        this.hc4Provider = null;
        this.plugin = null;
        this.licenseServiceUrl = null;
    }

    @Inject
    public LicenseInstallPlexusResource( final AbstractCommercialApplicationStatusSource status,
                                         final LicenseUtil installer,
                                         @Named( "${nexus.license.service.url:-https://licensing.vendor.example/nexus}" )
                                         final String licenseServiceBaseUrl, final Hc4Provider hc4Provider,
                                         final LicensingPlugin plugin )
    {
        this.status = status;
        this.installer = installer;
        this.hc4Provider = hc4Provider;
        this.plugin = plugin;
        // The endpoint is the configured base plus "/rest/license"; a base B yields
        // B/rest/license, and get later appends "/" and the fingerprint.
        this.licenseServiceUrl = licenseServiceBaseUrl + "/rest/license";

        this.setModifiable( true );
    }

    @Override
    public boolean acceptsUpload()
    {
        return true;
    }

    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        return new PathProtectionDescriptor( getResourceUri() + "/**", "anon" );
    }

    @Override
    public String getResourceUri()
    {
        return "/licensing/upload";
    }

    @Override
    @GET
    @ResourceMethodSignature( output = String.class )
    public Object get( Context context, Request request, Response restletResponse, Variant variant )
        throws ResourceException
    {
        checkPermission();

        // the remaining part may still carry the query string; cut it off
        String remainingPart = request.getResourceRef().getRemainingPart( true, true );

        if ( remainingPart != null )
        {
            // Finds the query as it appears in the remaining part: for "/abc?x=1" with query
            // "x=1", the index of "?x=1" is 4, which leaves "/abc".
            int queryIndex = remainingPart.indexOf( "?" + request.getResourceRef().getQuery() );

            if ( queryIndex != -1 )
            {
                remainingPart = remainingPart.substring( 0, queryIndex );
            }
        }

        // A valid fingerprint is a slash plus exactly 40 lowercase letters or digits, 41
        // characters in all; anything else, including a missing part, fails with status 424 before
        // any remote call.
        if ( remainingPart == null || remainingPart.length() != 41 || !remainingPart.matches( "/[a-z0-9]*" ) )
        {
            getLogger().debug( "Invalid fingerprint to retrieve and install: " + remainingPart );
            throw new PlexusResourceException(
                Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                "Invalid fingerprint to retrieve and install: " + remainingPart,
                getNexusErrorResponse( "fingerprint", "Invalid fingerprint to retrieve and install: "
                    + remainingPart ) );
        }

        HttpClient httpClient = hc4Provider.createHttpClient();

        HttpEntity entity = null;

        try
        {
            // The request URL is the service endpoint with the validated part appended as is, so
            // B/rest/license/ followed by the 40 characters.
            HttpResponse response = httpClient.execute( new HttpGet( licenseServiceUrl + remainingPart ) );

            entity = response.getEntity();

            // Any status other than 200 becomes a 424; this exception is not an IOException, so it
            // passes the catch below but still runs the finally block.
            if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK )
            {
                getLogger().warn(
                    "Could not connect to license service: " + licenseServiceUrl + "\n" + response.getStatusLine() );
                throw new PlexusResourceException(
                    Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                    "Could not connect to license service: " + licenseServiceUrl + "\n"
                        + response.getStatusLine(),
                    getNexusErrorResponse( "license",
                                           "Could not connect to license service: " + licenseServiceUrl + "\n"
                                               + response.getStatusLine() ) );
            }

            // Read here, since the finally block consumes the entity.
            return new InputRepresentation( new ByteArrayInputStream( EntityUtils.toByteArray( entity ) ),
                                            MediaType.APPLICATION_JSON );
        }
        catch ( IOException e )
        {
            // Network and protocol failures from execute or from reading the body also map to 424,
            // reported under the fingerprint field.
            getLogger().warn( "Could not connect to license service: " + licenseServiceUrl, e );
            throw new PlexusResourceException( Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                                               "Could not connect to license service: " + licenseServiceUrl,
                                               getNexusErrorResponse( "fingerprint",
                                                                      "Could not connect to license service: "
                                                                          + licenseServiceUrl ) );
        }
        finally
        {
            try
            {
                // Runs on every exit to release the response content, including after the body was
                // buffered; a failure here is only logged at debug level.
                EntityUtils.consume( entity );
            }
            catch ( IOException e )
            {
                getLogger().debug( "Problem closing the license service response: " + e.getMessage(), e );
            }
        }
    }

    /**
     * Upload a license to Nexus.
     */
    @POST
    @ResourceMethodSignature
    public Object upload( Context context, Request request, Response response, List<FileItem> files )
        throws ResourceException
    {
        Object data;
        // Any text after the resource URI selects the HTML mode used for IE uploads; without it,
        // results and exceptions are returned unchanged.
        final boolean ieUpload = !StringUtils.isEmpty( request.getResourceRef().getRemainingPart() );

        try
        {
            data = upload( request, response, files );
            if ( !ieUpload )
            {
                return data;
            }
        }
        catch ( PlexusResourceException e )
        {
            // In plain mode an exception is returned as the result object rather than rethrown.
            if ( !ieUpload )
            {
                return e;
            }

            data = e.getResultObject();
        }
        catch ( Exception e )
        {
            if ( !ieUpload )
            {
                return e;
            }

            // The message is escaped so that quotes, backslashes and control characters stay
            // inside the hand-built JSON string; a null message becomes the text "null".
            data = "{ \"errors\" : [ { \"msg\" : \"" + escapeJsonString( String.valueOf( e.getMessage() ) ) + "\" } ] }";
        }

        // IE upload needs a success 200 response and the JSON response in a text/html envelope
        response.setStatus( Status.SUCCESS_OK );

        String contents;

        if ( data instanceof String )
        {
            contents = (String) data;
        }
        else
        {
            // Non-string results are serialized with the XStream instance kept under the
            // "plexus.xstream.json" context attribute.
            XStream xstream = (XStream) context.getAttributes().get( "plexus.xstream.json" );

            contents = xstream.toXML( data );
        }

        if ( contents == null )
        {
            contents = "";
        }

        return new StringRepresentation( "<html><body>" + escapeJsonForHtml( contents ) + "</body></html>",
                                         MediaType.TEXT_HTML );
    }

    private static String escapeJsonString( String value )
    {
        StringBuilder sb = new StringBuilder( value.length() );
        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            if ( c == '"' || c == '\\' )
            {
                sb.append( '\\' ).append( c );
            }
            else if ( c < 0x20 )
            {
                sb.append( String.format( "\\u%04x", (int) c ) );
            }
            else
            {
                sb.append( c );
            }
        }
        return sb.toString();
    }

    private static String escapeJsonForHtml( String json )
    {
        return json.replace( "&", "\\u0026" ).replace( "<", "\\u003c" ).replace( ">", "\\u003e" );
    }

    // A PlexusResourceException becomes a returned result, with its status set on the response, so
    // the caller sees it as data rather than as an exception; other exceptions propagate.
    private Object upload( Request request, Response response, List<FileItem> files )
        throws ResourceException
    {
        try
        {
            checkPermission();

            // Zero files, or more than one, are rejected with 424 before any bytes are read, even
            // when the license arrives as Base64 text.
            if ( files.isEmpty() || files.size() > 1 )
            {
                throw new PlexusResourceException(
                    Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                    "Need exactly one license file to install.",
                    getNexusErrorResponse( "file", "Need exactly one license file to install." ) );
            }

            byte[] licenseBytes;

            // A text/plain request body is decoded from Base64; any other media type reads the
            // single uploaded file item.
            if ( MediaType.TEXT_PLAIN.equals( request.getEntity().getMediaType() ) )
            {
                licenseBytes = base64ToBytes( request.getEntity() );
            }
            else
            {
                licenseBytes = fileToBytes( files.get( 0 ) );
            }

            // Status is updated only after install returns without throwing, so a failed install
            // leaves it untouched.
            installer.install( licenseBytes );
            status.updateSystemStatus();

            return "{ \"success\" : true }";
        }
        catch ( PlexusResourceException e )
        {
            getLogger().debug( "Error installing license, returning status: " + e.getStatus(), e );

            response.setStatus( e.getStatus() );
            return e.getResultObject();
        }
    }

    private void checkPermission()
        throws PlexusResourceException
    {
        SystemStatus systemStatus = status.getSystemStatus();
        // With no license or only a trial license, any caller may install; once a full license is
        // present, the subject needs nexus:licensing or the call fails with 403.
        if ( systemStatus.isLicenseInstalled() && !systemStatus.isTrialLicense()
            && !ThreadContext.getSubject().isPermitted( "nexus:licensing" ) )
        {
            throw new PlexusResourceException(
                Status.CLIENT_ERROR_FORBIDDEN,
                "Subject is unauthorized to install a license.",
                getNexusErrorResponse( "file", "Not authorized to install a license." ) );
        }
    }

    private byte[] fileToBytes( FileItem file )
        throws PlexusResourceException
    {

        try
        {
            InputStream stream = file.getInputStream();

            // A null stream is turned into an IOException so it shares the single error path
            // below.
            if ( stream == null )
            {
                throw new IOException( "No file contents available (stream was null)" );
            }

            return IOUtil.toByteArray( stream );
        }
        catch ( IOException e )
        {
            getLogger().error( "Unable to handle license file properly.", e );
            throw new PlexusResourceException(
                Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                "Unable to handle license file properly: " + e.getMessage(),
                e,
                getNexusErrorResponse( "file", "Reading license file failed." ) );
        }
    }

    private byte[] fileToBytes( Representation licenseFile )
        throws PlexusResourceException
    {

        try
        {
            // Reads a Restlet representation by the same rules as the FileItem overload.
            InputStream stream = licenseFile.getStream();

            if ( stream == null )
            {
                throw new IOException( "No file contents available (stream was null)" );
            }

            return IOUtil.toByteArray( stream );
        }
        catch ( IOException e )
        {
            getLogger().error( "Unable to handle license file properly.", e );
            throw new PlexusResourceException(
                Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                "Unable to handle license file properly: " + e.getMessage(),
                e,
                getNexusErrorResponse( "file", "Reading license file failed." ) );
        }
    }

    private byte[] base64ToBytes( Representation representation )
        throws PlexusResourceException
    {
        // Decoding errors and failures reading the body both yield 424 with a file error; only the
        // message tells them apart.
        try
        {
            return Base64.decode( representation.getText() );
        }
        catch ( Base64.DecodingException e )
        {
            getLogger().error( "Unable to handle license content properly.", e );
            throw new PlexusResourceException(
                Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                "Invalid license representation.",
                e,
                getNexusErrorResponse( "file", "Decoding license failed." ) );
        }
        catch ( IOException e )
        {
            getLogger().error( "Unable to handle license content properly.", e );
            throw new PlexusResourceException( Status.CLIENT_ERROR_FAILED_DEPENDENCY,
                                               "Invalid license representation.", e,
                                               getNexusErrorResponse( "file",
                                                                      "Could not retrieve license representation." ) );
        }
    }

}
