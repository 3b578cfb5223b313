package com.telralix.nexus.licensing;

import java.util.Date;

import org.sonatype.licensing.product.ProductLicenseKey;

/**
 * A Nexus licence key: the product key with the contact country, the licensed user count and the
 * effective date.
 */
public interface NexusLicenseKey
    extends ProductLicenseKey
{
    String getContactCountry();

    /**
     * This figure is shown as the maximum number of licensed users, not as the count of users
     * seen.
     */
    int getLicensedUsers();

    Date getEffectiveDate();
}
