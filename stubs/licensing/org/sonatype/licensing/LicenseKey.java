/*
 * Stand-in for the licensing library, which no package registry serves. It holds only the members the plug-in calls
 * and accepts no licence at all.
 */
package org.sonatype.licensing;

import java.util.Date;

import org.sonatype.licensing.feature.FeatureSet;

public interface LicenseKey
{
    String getContactCompany();

    String getContactName();

    String getContactEmailAddress();

    String getContactTelephone();

    Date getExpirationDate();

    FeatureSet getFeatureSet();
}
