/*
 * Serves a read-only HTML page at the license request path by rendering one fixed Velocity
 * template through the wizard base class. The constructor hands the path and injected services to
 * that base, and every render call fills the same template.
 */
package com.telralix.nexus.licensing.api;

import com.telralix.nexus.licensing.LicensingPlugin;

import javax.enterprise.inject.Typed;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.sonatype.nexus.Nexus;
import org.sonatype.plexus.rest.resource.ManagedPlexusResource;

@Named( "licenseTemplate" )
@Typed( ManagedPlexusResource.class )
@Singleton
public class LicenseRequestPlexusResource
    extends AbstractLicenseWizardPlexusResource
    implements ManagedPlexusResource
{

    public static final String RESOURCE_PATH = "/licensing/request.html";

    private static final String FILENAME = "license-request.vm";

    @Inject
    public LicenseRequestPlexusResource( final Nexus nexus,
                                         final LicensingPlugin plugin )
    {
        super( RESOURCE_PATH, nexus, plugin );
        // Only reading is enabled; with modifiable set to false this resource accepts no write
        // requests.
        setReadable( true );
        setModifiable( false );
    }

    @Override
    protected Representation render( Context context,
                                     Request request,
                                     Response response,
                                     Variant variant )
        throws ResourceException
    {
        // The template name is fixed, so the context and request only supply data to the template
        // and never choose which page is shown.
        return renderWithVelocity( context, request, FILENAME );
    }

}
