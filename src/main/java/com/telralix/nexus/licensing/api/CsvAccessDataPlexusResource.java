/*
 * Serves GET /csv_access_data as a downloadable UTF-8 CSV of tracked access data. The
 * UserIPTracker renders the rows for everything since a cutoff 30 days before the request. The
 * path needs basic authentication and the nexus:licensing permission, like the XML and JSON
 * listing. The text/csv media type is registered once with Restlet when the class loads.
 */
package com.telralix.nexus.licensing.api;

import com.telralix.nexus.licensing.api.access.UserIPTracker;
import com.telralix.nexus.licensing.api.dto.AccessContentResponseDTO;
import com.telralix.nexus.licensing.api.dto.LicenseContentResponseDTO;
import com.telralix.nexus.licensing.api.dto.LicenseContentsDTO;
import com.thoughtworks.xstream.XStream;

import java.util.Calendar;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;

@Component( role = PlexusResource.class, hint = "CsvAccessDataPlexusResource" )
@Path( "/csv_access_data" )
@Produces( { "application/xml", "application/json" } )
@Consumes( { "application/xml", "application/json" } )
public class CsvAccessDataPlexusResource
    extends AbstractPlexusResource
{

    // MediaType.register returns the registered type, which is then reused for every response.
    private static final MediaType TEXT_CSV = MediaType.register( "text/csv", "Comma-Separated Values (CSV)" );

    @Requirement( role = UserIPTracker.class )
    private UserIPTracker tracker;

    public CsvAccessDataPlexusResource()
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
    }

    @Override
    public Object getPayloadInstance()
    {
        return null;
    }

    @Override
    public PathProtectionDescriptor getResourceProtection()
    {
        return new PathProtectionDescriptor( "/csv_access_data", "authcBasic,perms[nexus:licensing]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/csv_access_data";
    }

    @GET
    @ResourceMethodSignature( output = AccessContentResponseDTO.class )
    public Object get( Context context, Request request, Response response, Variant variant )
        throws ResourceException
    {
        // The cutoff is the current time minus 30 calendar days in the default time zone;
        // Calendar.add rolls across month and year boundaries, so a request on day 10 of a year
        // reaches back into the previous year.
        Calendar cal = Calendar.getInstance();
        cal.add( Calendar.DAY_OF_YEAR, -30 );

        // The null argument leaves the language unset; the CSV text is encoded as UTF-8.
        StringRepresentation representation =
            new StringRepresentation( tracker.toCSV( cal.getTime() ), TEXT_CSV, null, CharacterSet.UTF_8 );
        // Flagged as downloadable with the name access_data.csv, so the client is told to save it
        // as a file rather than display it.
        representation.setDownloadable( true );
        representation.setDownloadName( "access_data.csv" );

        return representation;
    }

}
