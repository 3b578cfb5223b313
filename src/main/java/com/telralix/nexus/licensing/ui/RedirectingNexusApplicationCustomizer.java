/*
 * Installs a restlet filter in front of the application's root so that requests for paths ending
 * in index.html are checked against the system license status first. With no license installed, or
 * an expired trial license, the response is a temporary redirect to the license request resource,
 * the latter with the fingerprint as query string, and processing stops. Every other request
 * passes on to the previous root.
 */
package com.telralix.nexus.licensing.ui;

import com.telralix.nexus.licensing.api.LicenseRequestPlexusResource;
import com.telralix.nexus.licensing.api.LicenseUtil;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.codehaus.plexus.logging.AbstractLogEnabled;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.ApplicationStatusSource;
import org.sonatype.nexus.SystemStatus;
import org.sonatype.nexus.rest.NexusApplication;
import org.sonatype.nexus.rest.NexusApplicationCustomizer;
import org.sonatype.plexus.rest.RetargetableRestlet;

@Named @Singleton
public class RedirectingNexusApplicationCustomizer extends AbstractLogEnabled
    implements NexusApplicationCustomizer {

  private static final Logger log = LoggerFactory.getLogger(RedirectingNexusApplicationCustomizer.class);

  private final ApplicationStatusSource status;
  private final LicenseRequestPlexusResource target;
  private final LicenseUtil licenseUtil;
  
  @Inject
  public RedirectingNexusApplicationCustomizer(final ApplicationStatusSource status,
                                               final LicenseRequestPlexusResource requestResource,
                                               final LicenseUtil licenseUtil)
  {
    this.status = status;
    this.target = requestResource;
    this.licenseUtil = licenseUtil;
  }

  /**
   * The root argument is ignored; the filter takes the application's current root as its next
   * restlet and is then set as the new root.
   */
  public void customize(NexusApplication app, RetargetableRestlet root) {
    app.setRoot(new Redirector(app));
  }

  private class Redirector extends RetargetableRestlet
  {

    public Redirector(final NexusApplication app) {
      super(app.getContext());
      setNext(app.getRoot());
    }

    @Override
    protected int beforeHandle(final Request request, final Response response) {
      String path = request.getResourceRef().getPath();
      final SystemStatus systemStatus = status.getSystemStatus();
      String ctxPath = request.getResourceRef().getBaseRef().getPath();
      // Redirect target is the context path plus the resource URI, e.g. base path /nexus and URI
      // /licensing give /nexus/licensing; a null base path adds nothing.
      final String uri = (ctxPath == null ? "" : ctxPath) + target.getResourceUri();

      if (isAllowedPath(path)) {
        return super.beforeHandle(request, response);
      }

      // Check if license has been installed
      if (!systemStatus.isLicenseInstalled()) {
        log.debug("SystemStatus#isLicenseInstalled() == false");
        response.redirectTemporary(uri);
        // Stop processing chain
        return STOP;
      }

      // Redirect to the license request resource if license is expired && is a trial license
      if (systemStatus.isLicenseExpired() && systemStatus.isTrialLicense()) {
        log.debug("SystemStatus#isLicenseExpired() == {}, SystemStatus.isTrialLicense() == {}",
            systemStatus.isLicenseExpired(), systemStatus.isTrialLicense());
        response.redirectTemporary(uri + "?" + licenseUtil.getFingerprint());
        
        // Stop processing chain
        return STOP;
      }
      
      // Continue process
      return super.beforeHandle(request, response);
    }

    private boolean isAllowedPath(final String path) {
      // Example: /nexus/index.html returns false and is checked, while /service/local/status
      // returns true and passes straight through.
      return !path.endsWith("index.html"); // only index.html is subject to the license checks
    }
  }
}
