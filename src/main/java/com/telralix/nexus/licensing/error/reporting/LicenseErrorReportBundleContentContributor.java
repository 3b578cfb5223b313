/*
 * Builds the license.txt entry of an error report bundle from the current license: the fingerprint
 * from LicenseUtil, then the license key's contact fields, expiration date and feature names, one
 * per line. If a LicensingException is thrown, it is logged as a warning and its stack trace is
 * written into the same text instead, so the bundle still gets an entry.
 */
package com.telralix.nexus.licensing.error.reporting;

import com.telralix.nexus.licensing.api.LicenseUtil;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.sonatype.licensing.LicenseKey;
import org.sonatype.licensing.LicensingException;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.nexus.error.report.ErrorReportBundleContentContributor;
import org.sonatype.nexus.error.report.ErrorReportBundleEntry;

/**
 * Contributes to the error report bundle to include the licensing information
 * 
 */
@Component(role = ErrorReportBundleContentContributor.class, hint = "license")
public class LicenseErrorReportBundleContentContributor
    extends AbstractLogEnabled
    implements ErrorReportBundleContentContributor
{

  @Requirement(role = ProductLicenseManager.class)
  private ProductLicenseManager licensingManager;

  @Requirement
  private LicenseUtil licenseUtil;

  public ErrorReportBundleEntry[] getEntries() {
    final StringBuilder sb = new StringBuilder();

    // A LicensingException thrown partway leaves any lines already appended in place, followed by
    // the error heading and the trace.
    try {
      sb.append("License ID: ").append(licenseUtil.getFingerprint()).append('\n');
      final LicenseKey licenseKey = licensingManager.getLicenseDetails();
      sb.append("ContactCompany: ").append(licenseKey.getContactCompany()).append('\n');
      sb.append("ContactName: ").append(licenseKey.getContactName()).append('\n');
      sb.append("ContactEmailAddress: ").append(licenseKey.getContactEmailAddress()).append('\n');
      sb.append("ContactTelephone: ").append(licenseKey.getContactTelephone()).append('\n');
      sb.append("ExpirationData: ").append(licenseKey.getExpirationDate()).append('\n');
      sb.append("Features:\n");
      // Each feature's name gets its own line under the Features heading.
      for (Feature f : licenseKey.getFeatureSet()) {
        sb.append(f.getName()).append('\n');
      }
    }
    catch (LicensingException e) {
      final StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw);
      getLogger().warn("Unable to retrieve license details", e);
      e.printStackTrace(pw);
      sb.append("Unable to retrieve license details:\n");
      sb.append(sw.toString());
    }

    // Always returns exactly one entry; the text is turned into bytes with the platform default
    // charset.
    return new ErrorReportBundleEntry[]{new ErrorReportBundleEntry("license.txt", new ByteArrayInputStream(sb.toString().getBytes()))};
  }

}
