/*
 * Serves the license entry page at /licensing/activate.html as a singleton, with the Nexus
 * instance acting as the status source for the base class. Each GET renders the enter-license.vm
 * template through the shared Velocity helper. Readable is enabled and modifiable disabled, so the
 * resource accepts reads only.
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

@Named( "enterLicenseTemplate" )
@Typed( ManagedPlexusResource.class )
@Singleton
public class EnterLicensePlexusResource
    extends AbstractLicenseWizardPlexusResource
    implements ManagedPlexusResource
{

    public static final String RESOURCE_PATH = "/licensing/activate.html";

    private static final String FILENAME = "enter-license.vm";

    @Inject
    public EnterLicensePlexusResource(final Nexus nexus, final LicensingPlugin plugin) {
        super(RESOURCE_PATH, nexus, plugin);

        setReadable( true );
        setModifiable( false );
    }

    @Override
    protected Representation render( final Context context, final Request request, final Response response, final Variant variant ) throws ResourceException
    {
        return renderWithVelocity( context, request, FILENAME );
    }
}
