/*
 * Checks the report contributor when its licence manager has no licence installed. It should
 * produce a single license.txt entry that starts with a 40-hex-digit licence ID and then says why
 * the licence details could not be read.
 */
package com.telralix.nexus.licensing.error.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import com.telralix.nexus.licensing.Fixtures;

import org.codehaus.plexus.logging.Logger;
import org.codehaus.plexus.logging.console.ConsoleLogger;
import org.junit.Test;
import org.sonatype.licensing.product.DefaultProductLicenseManager;
import org.sonatype.nexus.error.report.ErrorReportBundleEntry;

public class LicenseErrorReportBundleContentContributorTest
{
    @Test
    public void licenseTxtCarriesTheFingerprintAndWhyDetailsAreMissing()
        throws Exception
    {
        final DefaultProductLicenseManager manager = new DefaultProductLicenseManager();
        final LicenseErrorReportBundleContentContributor contributor = new LicenseErrorReportBundleContentContributor();
        // Both collaborators are set by field name because the contributor is built with new here.
        // The util wraps the same manager, so the fingerprint and the refused details come from
        // one source.
        Fixtures.inject( contributor, "licensingManager", manager );
        Fixtures.inject( contributor, "licenseUtil", Fixtures.licenseUtil( manager ) );
        // The disabled level keeps the refused lookup from printing anything while the test runs.
        contributor.enableLogging( new ConsoleLogger( Logger.LEVEL_DISABLED, "test" ) );

        final ErrorReportBundleEntry[] entries = contributor.getEntries();

        assertEquals( 1, entries.length );
        assertEquals( "license.txt", entries[0].getEntryName() );
        final String text = new String( ByteStreams.toByteArray( entries[0].getContent() ) );
        // (?s) lets .* run across the exception's later lines. The text must name
        // LicensingException with the message that getLicenseDetails throws, "No license
        // installed."
        assertTrue( text, text.matches( "(?s)License ID: [0-9a-f]{40}\nUnable to retrieve license details:\n"
            + "org.sonatype.licensing.LicensingException: No license installed.*" ) );
    }
}
