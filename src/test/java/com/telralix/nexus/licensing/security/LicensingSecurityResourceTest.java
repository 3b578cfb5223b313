/*
 * Checks that the licensing security resource contributes exactly one privilege, granting create,
 * read, update and delete on the nexus:licensing permission.
 */
package com.telralix.nexus.licensing.security;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.sonatype.security.model.CPrivilege;
import org.sonatype.security.model.CProperty;
import org.sonatype.security.model.Configuration;

public class LicensingSecurityResourceTest
{
    @Test
    public void definesThePrivilegeForEveryMethodOnNexusLicensing()
    {
        final Configuration configuration = new LicensingSecurityResource().getConfiguration();

        assertEquals( 1, configuration.getPrivileges().size() );
        final Map<String, String> properties = new HashMap<String, String>();
        // The properties come back as an untyped list. Each one is cast to CProperty and put into
        // a map, so the checks below do not depend on property order.
        for ( Object property : ( (CPrivilege) configuration.getPrivileges().get( 0 ) ).getProperties() )
        {
            properties.put( ( (CProperty) property ).getKey(), ( (CProperty) property ).getValue() );
        }
        assertEquals( "nexus:licensing", properties.get( "permission" ) );
        assertEquals( "create,read,update,delete", properties.get( "method" ) );
    }
}
