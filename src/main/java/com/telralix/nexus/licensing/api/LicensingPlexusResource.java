/*
 * Exposes the installed license as a REST resource at /licensing: GET reports license details and
 * usage, POST installs an uploaded license file, and DELETE removes the installed license. Reads
 * go straight to the license manager, installs go through LicenseUtil for its feature check and
 * error mapping, and the licensed user count comes from the IP tracker. Access needs basic
 * authentication and the licensing permission. XStream is given the DTO annotations so the
 * responses serialize according to them.
 */
package com.telralix.nexus.licensing.api;

import com.telralix.nexus.licensing.AbstractCommercialApplicationStatusSource;
import com.telralix.nexus.licensing.NexusLicenseKey;
import com.telralix.nexus.licensing.api.access.UserIPTracker;
import com.telralix.nexus.licensing.api.dto.LicenseContentResponseDTO;
import com.telralix.nexus.licensing.api.dto.LicenseContentsDTO;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.fileupload.FileItem;
import org.codehaus.enunciate.contract.jaxrs.ResourceMethodSignature;
import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.plexus.rest.resource.AbstractPlexusResource;
import org.sonatype.plexus.rest.resource.PathProtectionDescriptor;
import org.sonatype.plexus.rest.resource.PlexusResource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;

/**
 * A licensing resource.
 */
@Named( "LicensingPlexusResource" )
@Singleton
@Path( "/licensing" )
@Produces({"application/xml","application/json" })
@Consumes({ "application/xml", "application/json" })
public class LicensingPlexusResource
    extends AbstractPlexusResource
    implements PlexusResource
{

    // Formats dates as the full weekday name, full month name, day of month and four-digit year.
    private final static SimpleDateFormat FORMAT = new SimpleDateFormat( "EEEE, MMMM d, yyyy" );

    private ProductLicenseManager productLicensingManager;

    private UserIPTracker tracker;

    private Feature nexusProFeature;

    private LicenseUtil licenseUtil;

    private AbstractCommercialApplicationStatusSource statusSource;

    // Link returned to clients in GET responses; it is read from a configuration property, and the
    // default written in the injection name is used when the property is unset.
    private String licenseServiceUrl;

    public LicensingPlexusResource()
    {
        // Don't use this constructor, it's only for enunciate
        throw new RuntimeException( "Don't use this constructor, it's only for enunciate" );
    }

    @Inject
    public LicensingPlexusResource( final LicenseUtil licenseUtil,
                                    final @Named( "NexusProfessional" ) Feature nexusProFeature,
                                    final ProductLicenseManager productLicensingManager,
                                    final AbstractCommercialApplicationStatusSource statusSource,
                                    final UserIPTracker tracker,
                                    final @Named( "${nexus.license.service.url:-https://links.telralix.com/products/nexus/licensing}" ) String licenseServiceUrl )
    {
        // Enables write methods so that POST and DELETE requests are accepted.
        this.setModifiable( true );
        this.licenseUtil = licenseUtil;
        this.nexusProFeature = nexusProFeature;
        this.productLicensingManager = productLicensingManager;
        this.statusSource = statusSource;
        this.tracker = tracker;
        this.licenseServiceUrl = licenseServiceUrl;
    }

    public List<Variant> getVariants()
    {
        List<Variant> variants = new ArrayList<Variant>();
        variants.add( new Variant( MediaType.TEXT_HTML ) );
        variants.add( new Variant( MediaType.APPLICATION_JSON ) );
        variants.add( new Variant( MediaType.APPLICATION_XML ) );

        return variants;
    }

    @Override
    public void configureXStream( XStream xstream )
    {
        super.configureXStream( xstream );
        // Both DTO classes are registered so their XStream annotations apply to the response and
        // to the contents nested inside it.
        xstream.processAnnotations( LicenseContentResponseDTO.class );
        xstream.processAnnotations( LicenseContentsDTO.class );
    }

    @Override
    public Object getPayloadInstance()
    {
        // No body object is deserialized; with acceptsUpload returning true, POST receives
        // multipart file items instead.
        return null;
    }

    @Override
    public boolean acceptsUpload()
    {
        return true;
    }

    public PathProtectionDescriptor getResourceProtection()
    {
        // Requests under /licensing need HTTP basic authentication plus the nexus:licensing
        // permission.
        return new PathProtectionDescriptor( "/licensing", "authcBasic,perms[nexus:licensing]" );
    }

    @Override
    public String getResourceUri()
    {
        return "/licensing";
    }

    @GET
    @ResourceMethodSignature( output = LicenseContentResponseDTO.class )
    public Object get( Context context,
                       Request request,
                       Response response,
                       Variant variant )
        throws ResourceException
    {
        // The DTO is filled one of two ways below, from the license or with placeholders, and is
        // returned in both cases.
        LicenseContentResponseDTO dto = new LicenseContentResponseDTO();

        NexusLicenseKey licenseKey = null;

        try
        {
            // A LicensingException from the manager skips the rest of this block and sends control
            // to the placeholder branch below.
            licenseKey = (NexusLicenseKey) productLicensingManager.getLicenseDetails();
            // Each missing contact field is shown as N/A instead of being left null.
            dto.getData().setContactCountry( licenseKey.getContactCountry() != null ? licenseKey.getContactCountry() : "N/A" );
            dto.getData().setContactEmail( licenseKey.getContactEmailAddress() != null ? licenseKey.getContactEmailAddress() : "N/A" );
            dto.getData().setContactPhone( licenseKey.getContactTelephone() != null ? licenseKey.getContactTelephone() : "N/A" );
            dto.getData().setContactCompany( licenseKey.getContactCompany() != null ? licenseKey.getContactCompany() : "N/A" );
            dto.getData().setContactName( licenseKey.getContactName() != null ? licenseKey.getContactName() : "N/A" );
            dto.getData().setMaxLicensedUsers( Integer.toString( licenseKey.getLicensedUsers() ) );

            // Null dates become N/A; present dates use the shared format above.
            dto.getData().setEffectiveDate( licenseKey.getEffectiveDate() != null ? FORMAT.format( licenseKey.getEffectiveDate() )
                                                : "N/A" );
            dto.getData().setExpirationDate( licenseKey.getExpirationDate() != null ? FORMAT.format( licenseKey.getExpirationDate() )
                                                 : "N/A" );

            StringBuffer sb = new StringBuffer();

            // Joins feature descriptions with "; " after each one, so features A and B build "A;
            // B; ", which the trim below turns into "A; B".
            for ( Iterator<Feature> iterator = licenseKey.getFeatureSet().iterator(); iterator.hasNext(); )
            {
                Feature feature = iterator.next();
                sb.append( feature.getDescription() );
                sb.append( "; " );
            }

            // An empty feature set leaves the buffer empty, so the trim is skipped and the license
            // type is an empty string.
            if ( sb.length() > 1 )
            {
                sb.setLength( sb.length() - 2 );
            }

            dto.getData().setLicenseType( sb.toString() );

            dto.getData().setLicenseServiceUrl( licenseServiceUrl );

            // The fingerprint is set only for trial licenses; otherwise it stays unset in the DTO.
            if ( statusSource.getSystemStatus().isTrialLicense() )
            {
                dto.getData().setFingerprint( this.licenseUtil.getFingerprint() );
            }

        }
        catch ( LicensingException e )
        {
            getLogger().debug( "Unable to retrieve license details", e );

            // With no readable license, every contact and date field gets N/A, the type reads Not
            // licensed and the maximum user count is zero.
            dto.getData().setContactCountry( "N/A" );
            dto.getData().setContactEmail( "N/A" );
            dto.getData().setContactPhone( "N/A" );
            dto.getData().setContactCompany( "N/A" );
            dto.getData().setContactName( "N/A" );
            dto.getData().setEffectiveDate( "N/A" );
            dto.getData().setExpirationDate( "N/A" );
            dto.getData().setLicenseType( "Not licensed" );
            dto.getData().setMaxLicensedUsers( "0" );
            dto.getData().setLicensedUserCount( "0" );
        }

        // Runs after both branches, so the reported user count is always the size of the tracker's
        // unique IP address collection, replacing the zero set in the placeholder branch.
        dto.getData().setLicensedUserCount( Integer.toString( tracker.getUniqueIPAddresses().size() ) );

        return dto;
    }

    @POST
    @ResourceMethodSignature
    public Object upload( Context context,
                          Request request,
                          Response response,
                          List<FileItem> files )
        throws ResourceException
    {
        // exactly one uploaded file is expected
        if ( files.size() == 0 )
        {
            // An empty upload is rejected as a client error before any license handling starts.
            throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "License file not uploaded." );
        }
        else if ( files.size() > 1 )
        {
            throw new PlexusResourceException( Status.CLIENT_ERROR_BAD_REQUEST, "Too many files uploaded." );
        }
        // The list holds exactly one item at this point, so the first item is the uploaded
        // license.
        FileItem licenseFile = files.iterator().next();
        // Only IOException from opening the file item is caught here; rejections and failures from
        // install arrive as ResourceException and reach the caller unchanged.
        try
        {
            // install content!
            licenseUtil.install( licenseFile.getInputStream() );
        }
        catch ( IOException e )
        {
            getLogger().error( "Unable to handle license file properly.", e );

            // Reported as a server error with the cause attached, because the uploaded file could
            // not be read.
            throw new PlexusResourceException(
                Status.SERVER_ERROR_INTERNAL,
                "Unable to handle license file properly: " + e.getMessage(),
                e );
        }

        // A successful install returns no response body.
        return null;
    }

    @DELETE
    @ResourceMethodSignature
    public void delete( Context context,
                        Request request,
                        Response response )
        throws ResourceException
    {
        try
        {
            // A LicensingException here is reported as a 500 server error, not as a client error.
            productLicensingManager.uninstallLicense();
        }
        catch ( LicensingException e )
        {
            getLogger().error( "Unable to properly uninstall license.", e );

            throw new PlexusResourceException(
                Status.SERVER_ERROR_INTERNAL,
                "Unable to properly uninstall license.",
                e );
        }
    }

}
