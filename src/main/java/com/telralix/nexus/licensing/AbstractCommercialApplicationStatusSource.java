/*
 * Keeps the licence flags of the host's system status in line with the licence manager. Each
 * renewal asks the manager for the installed licence details and sets the installed and expired
 * flags from the answer. A subclass such as the commercial source supplies the rest, such as the
 * application version.
 */
package com.telralix.nexus.licensing;

import java.util.Date;

import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.product.ProductLicenseKey;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.AbstractApplicationStatusSource;
import org.sonatype.nexus.SystemStatus;

/**
 * Application status whose licence flags (installed, expired) follow the installed licence.
 */
public abstract class AbstractCommercialApplicationStatusSource
    extends AbstractApplicationStatusSource
{
    /**
     * The flags are worked out from this manager on every renewal.
     */
    private final ProductLicenseManager licenseManager;

    public AbstractCommercialApplicationStatusSource( final ProductLicenseManager licenseManager )
    {
        this.licenseManager = licenseManager;
    }

    @Override
    protected void renewSystemStatus( final SystemStatus systemStatus )
    {
        try
        {
            // Any LicensingException from this lookup goes to the catch block and is taken to mean
            // there is no usable licence.
            final ProductLicenseKey key = licenseManager.getLicenseDetails();
            systemStatus.setLicenseInstalled( true );
            // The licence counts as expired only when the key has an expiration date that lies
            // before now, so a key with no expiration date is never expired. For example, a date
            // of yesterday gives true and a date of tomorrow gives false.
            systemStatus.setLicenseExpired( key.getExpirationDate() != null && key.getExpirationDate().before( new Date() ) );
        }
        catch ( LicensingException e )
        {
            // Both flags are cleared, so a failed lookup never reports an expired licence.
            systemStatus.setLicenseInstalled( false );
            systemStatus.setLicenseExpired( false );
        }
    }
}
