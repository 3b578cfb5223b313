/*
 * Stand-in for the licensing library, which no package registry serves. It holds only the members the plug-in calls
 * and accepts no licence at all.
 */
package org.sonatype.licensing.product;

import java.io.InputStream;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.LicensingException;

/**
 * Verifies no licence: every licence is refused, so none is ever installed.
 */
@Named
@Singleton
public class DefaultProductLicenseManager
    implements ProductLicenseManager
{
    public ProductLicenseKey getLicenseDetails()
        throws LicensingException
    {
        throw new LicensingException( "No license installed." );
    }

    public ProductLicenseKey getLicenseDetails( final InputStream licenseStream )
        throws LicensingException
    {
        throw refused();
    }

    public void installLicense( final InputStream licenseStream )
        throws LicensingException
    {
        throw refused();
    }

    public void uninstallLicense()
    {
        // nothing is ever installed, so there is nothing to remove
    }

    private LicensingException refused()
    {
        return new LicensingException( "License could not be verified: the licensing stand-in accepts no license." );
    }
}
