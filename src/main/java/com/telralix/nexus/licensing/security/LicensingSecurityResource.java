/*
 * Supplies the path of a bundled XML file holding the licensing security definitions, which the
 * static security resource base class uses as its source.
 */
package com.telralix.nexus.licensing.security;

import org.codehaus.plexus.component.annotations.Component;
import org.sonatype.security.realms.tools.AbstractStaticSecurityResource;
import org.sonatype.security.realms.tools.StaticSecurityResource;

@Component(role = StaticSecurityResource.class, hint = "LicensingSecurityResource")
public class LicensingSecurityResource
    extends AbstractStaticSecurityResource
    implements StaticSecurityResource
{

  public String getResourcePath() {
    return "/META-INF/nexus-licensing-plugin-security.xml";
  }

}
