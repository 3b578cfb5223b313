/*
 * An injectable status source that passes the licence manager to the base class and reports the
 * application version read from a pom.properties file on the class path.
 */
package com.telralix.nexus.licensing;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.product.ProductLicenseManager;

/**
 * The application status of this plug-in's licence.
 */
@Named
@Singleton
public class CommercialApplicationStatusSource
    extends AbstractCommercialApplicationStatusSource
{
    @Inject
    public CommercialApplicationStatusSource( final ProductLicenseManager licenseManager )
    {
        super( licenseManager );
    }

    @Override
    protected String discoverApplicationVersion()
    {
        // The version is read from the host core artifact's properties, not this plug-in's, so the
        // status shows the host's version.
        return readVersion( "/META-INF/maven/org.sonatype.nexus/nexus-core/pom.properties" );
    }
}
