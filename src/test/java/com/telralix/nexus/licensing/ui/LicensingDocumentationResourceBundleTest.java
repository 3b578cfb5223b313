/*
 * Checks that the documentation bundle is registered under the plugin's artifact ID. It also
 * checks that the bundled index page lists every licensing REST path.
 */
package com.telralix.nexus.licensing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.telralix.nexus.licensing.LicensingPlugin;
import com.telralix.nexus.licensing.api.AccessDataPlexusResource;
import com.telralix.nexus.licensing.api.CsvAccessDataPlexusResource;

import org.junit.Test;

public class LicensingDocumentationResourceBundleTest
{
    @Test
    public void documentsEveryRestPathUnderThePluginsOwnId()
        throws Exception
    {
        assertEquals( LicensingPlugin.ARTIFACT_ID, new LicensingDocumentationResourceBundle().getPluginId() );

        final String docs = Resources.toString( getClass().getResource( "/docs/index.html" ), Charsets.UTF_8 );
        // The two access-data paths are read from the resources themselves, so changing either URI
        // fails here until the docs are updated. Each path must appear as a whole <td> cell.
        for ( String path : new String[]{ "/licensing", "/licensing/upload", "/licensing/upload/{fingerprint}",
            new AccessDataPlexusResource().getResourceUri(), new CsvAccessDataPlexusResource().getResourceUri() } )
        {
            assertTrue( path, docs.contains( "<td>" + path + "</td>" ) );
        }
    }
}
