/*
 * Installs license content after checking that it grants the professional feature, and exposes the
 * license fingerprint. The stream overload buffers the upload into a byte array and hands it to
 * the byte overload, which parses the details, checks the feature set and only then installs.
 * Failures become a PlexusResourceException carrying an HTML-escaped error entry with id "file":
 * 500 for I/O errors and 400 for a licensing error or a license without the feature.
 */
package com.telralix.nexus.licensing.api;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.LicenseBuilder;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.licensing.product.util.LicenseFingerprinter;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.plexus.rest.resource.PlexusResourceException;
import org.sonatype.plexus.rest.resource.error.ErrorMessage;
import org.sonatype.plexus.rest.resource.error.ErrorResponse;

@Named
@Singleton
public class LicenseUtil
    extends AbstractLogEnabled
{
    private final ProductLicenseManager licensing;

    private final Feature proFeature;

    private final ApplicationStatusSource status;

    private final LicenseBuilder licenseBuilder;

    private final LicenseFingerprinter licenseFingerprinter;

    @Inject
    public LicenseUtil( final ProductLicenseManager licensing,
                        final @Named( "NexusProfessional" ) Feature proFeature,
                        final ApplicationStatusSource status,
                        final LicenseBuilder licenseBuilder,
                        final LicenseFingerprinter licenseFingerprinter )
    {
        this.licensing = licensing;
        this.proFeature = proFeature;
        this.status = status;
        this.licenseBuilder = licenseBuilder;
        this.licenseFingerprinter = licenseFingerprinter;
    }

    void install( InputStream in )
        throws ResourceException
    {

        try
        {
            // Reads the whole stream into memory so the byte overload can open the same content
            // twice.
            install( ByteStreams.toByteArray( in ) );

        }
        catch ( final IOException e )
        {
            this.getLogger().error( "Unable to handle license content properly.", e );

            throw error( Status.SERVER_ERROR_INTERNAL, e, e.getMessage() );
        }

    }

    void install( byte[] license )
        throws ResourceException
    {
        try
        {
            // Parses the license only to inspect it, so nothing is installed yet; this stream is
            // consumed here, which is why installation below opens a new one over the same bytes.
            final ProductLicenseKey licenseKey = licensing.getLicenseDetails( new ByteArrayInputStream( license ) );

            // check product edition matches
            if ( !isLicenseApplicable( licenseKey ) )
            {
                // Thrown before installLicense, so a license lacking the professional feature is
                // never installed; the message names the running edition's long name.
                throw error(
                    Status.CLIENT_ERROR_BAD_REQUEST,
                    null,
                    "Invalid license: "
                        + " Does not contain a license for Nexus " + status.getSystemStatus().getEditionLong() );
            }

            // Reached only after the feature check passes; a LicensingException raised here is
            // reported as 400, the same as a parse failure.
            licensing.installLicense( new ByteArrayInputStream( license ) );

        }
        catch ( final IOException e )
        {
            this.getLogger().error( "Unable to handle license content properly.", e );

            throw error( Status.SERVER_ERROR_INTERNAL, e, e.getMessage() );
        }

        catch ( final LicensingException e )
        {
            this.getLogger().error( "Invalid license.", e );

            throw error( Status.CLIENT_ERROR_BAD_REQUEST, e, e.getMessage() );
        }

    }

    private boolean isLicenseApplicable( ProductLicenseKey license )
    {
        // A license counts as applicable when its feature set contains the injected professional
        // feature; any other features in the set don't affect the result.
        return license.getFeatureSet().hasFeature( proFeature );
    }

    private PlexusResourceException error( final Status status, final Throwable throwable, final String msg )
    {
        // With a cause, the exception message is taken from the cause and the cause is chained;
        // without one, as in the feature check, only the status and error response are set.
        if ( throwable != null )
        {
            return new PlexusResourceException(
                status,
                throwable.getMessage(),
                throwable,
                getNexusErrorResponse( "file", msg ) );
        }
        else
        {
            return new PlexusResourceException( status, getNexusErrorResponse( "file", msg ) );
        }
    }

    public String getFingerprint()
    {
        return licenseFingerprinter.calculate();
    }

    private ErrorResponse getNexusErrorResponse( final String id, final String msg )
    {
        final ErrorResponse ner = new ErrorResponse();
        final ErrorMessage ne = new ErrorMessage();
        ne.setId( id );
        // Escaped so the text shows literally in an HTML client, for example a<b becomes a&lt;b.
        ne.setMsg( StringEscapeUtils.escapeHtml( msg ) );
        ner.addError( ne );
        return ner;
    }

}
