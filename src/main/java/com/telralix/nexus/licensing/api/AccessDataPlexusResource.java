/*
 * Serves GET /access_data, which lists the client addresses recorded by the UserIPTracker as one
 * DTO entry per tracked message, each with its IP, a readable date and the raw timestamp in
 * milliseconds. The path requires HTTP basic authentication plus the nexus:licensing permission.
 * configureXStream registers the annotated DTO classes so the returned response object can be
 * written as XML or JSON.
 */
package com.telralix.nexus.licensing.api;

import com.telralix.nexus.licensing.api.access.UITMessage;
import com.telralix.nexus.licensing.api.access.UserIPTracker;
import com.telralix.nexus.licensing.api.dto.AccessContentDTO;
import com.telralix.nexus.licensing.api.dto.AccessContentResponseDTO;
import com.telralix.nexus.licensing.api.dto.LicenseContentResponseDTO;
import com.telralix.nexus.licensing.api.dto.LicenseContentsDTO;
import com.thoughtworks.xstream.XStream;

import java.text.SimpleDateFormat;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "AccessDataPlexusResource" )
@Path( "/access_data" )
@Produces( { "application/xml", "application/json" } )
@Consumes( { "application/xml", "application/json" } )
public class AccessDataPlexusResource
    extends AbstractPlexusResource
{

    @Requirement( role = UserIPTracker.class )
    private UserIPTracker userIPTracker;

    public AccessDataPlexusResource()
    {
        super();
        this.setModifiable( true );
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );

        xstream.processAnnotations( LicenseContentResponseDTO.class );
        xstream.processAnnotations( LicenseContentsDTO.class );
        xstream.processAnnotations( AccessContentResponseDTO.class );
    }

    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        // Both filters apply in order: the caller must authenticate with basic auth and then hold
        // the nexus:licensing permission.
        return new PathProtectionDescriptor( "/access_data", "authcBasic,perms[nexus:licensing]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/access_data";
    }

    @GET
    @ResourceMethodSignature( output = AccessContentResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        AccessContentResponseDTO dto = new AccessContentResponseDTO();

        // Entries appear in the tracker's iteration order; when it holds none, the response DTO is
        // returned with no data.
        for ( UITMessage entry : userIPTracker.get() )
        {
            AccessContentDTO data = new AccessContentDTO();
            data.setIpAddress( entry.getIp() );
            // Gives full weekday and month names, an unpadded day and a four-digit year, in the
            // JVM's default locale and time zone; a fresh formatter per entry avoids sharing a
            // SimpleDateFormat, which is not thread-safe.
            data.setDate( new SimpleDateFormat( "EEEE, MMMM d, yyyy" ).format( entry.getTimestamp() ) );
            // Milliseconds since the epoch, kept next to the formatted date so clients can sort or
            // reformat entries themselves.
            data.setTimestamp( entry.getTimestamp().getTime() );
            dto.addData( data );
        }

        return dto;
    }

}
