/*
 * Checks that the plug-in reports its own artifact id, and the version that the build passes in
 * the project.version system property.
 */
package com.telralix.nexus.licensing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicensingPluginTest
{
    @Test
    public void readsItsOwnCoordinatesFromPomProperties()
        throws Exception
    {
        final LicensingPlugin plugin = new LicensingPlugin();

        assertEquals( "nexus-licensing-plugin", plugin.getId() );
        assertEquals( System.getProperty( "project.version" ), plugin.getVersion() );
    }
}
