/*
 * Registers the documentation resource bundle for the licensing plugin's REST API, identified by
 * the plugin id and description strings returned here.
 */
package com.telralix.nexus.licensing.ui;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.nexus.plugins.rest.AbstractDocumentationNexusResourceBundle;
import org.sonatype.nexus.plugins.rest.NexusResourceBundle;

@Component(role = NexusResourceBundle.class, hint = "LicensingDocumentationResourceBundle")
public class LicensingDocumentationResourceBundle
    extends AbstractDocumentationNexusResourceBundle
{

  public String getPluginId() {
    return "nexus-licensing-plugin";
  }

  public String getDescription() {
    return "Licensing Plugin API";
  }

}
