/*
 * Stand-in for the licensing library, which no package registry serves. It holds only the members the plug-in calls
 * and accepts no licence at all.
 */
package org.sonatype.licensing.product;

import java.io.IOException;
import java.io.InputStream;

import org.sonatype.licensing.LicensingException;

public interface ProductLicenseManager
{
    /**
     * The installed licence; refused while none is installed.
     */
    ProductLicenseKey getLicenseDetails()
        throws LicensingException;

    ProductLicenseKey getLicenseDetails( InputStream licenseStream )
        throws LicensingException, IOException;

    void installLicense( InputStream licenseStream )
        throws LicensingException, IOException;

    void uninstallLicense()
        throws LicensingException;
}
