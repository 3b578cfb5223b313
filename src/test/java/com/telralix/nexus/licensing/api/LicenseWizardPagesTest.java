/*
 * Renders the two licence wizard pages through a real Velocity engine that loads templates from
 * the class path. The engine is handed over through a mocked Velocity in the Restlet context.
 * render configures a page, issues a GET below a fixed root, and checks that no template reference
 * was left unfilled and that the output names the plug-in version. Each test then checks the links
 * and the form its page carries.
 */
package com.telralix.nexus.licensing.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telralix.nexus.licensing.Fixtures;
import com.telralix.nexus.licensing.LicensingPlugin;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.junit.Before;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.sonatype.nexus.Nexus;
import org.sonatype.nexus.SystemStatus;
import org.sonatype.sisu.velocity.Velocity;

public class LicenseWizardPagesTest
{
    private Nexus nexus;

    private Context context;

    @Before
    public void setUp()
        throws Exception
    {
        final SystemStatus status = new SystemStatus();
        status.setVersion( "2.6.3-01" );
        status.setAppName( "Nexus" );
        status.setFormattedAppName( "Nexus OSS 2.6.3-01" );
        // Gives the templates a version and application names to print; Fixtures.nexus returns
        // this status from getSystemStatus.
        nexus = Fixtures.nexus( status );

        // the host's Velocity, loading templates from the class path
        final VelocityEngine engine = new VelocityEngine();
        engine.setProperty( "resource.loader", "class" );
        // Picks the class-path loader, so template paths resolve against the test class path.
        engine.setProperty( "class.resource.loader.class", ClasspathResourceLoader.class.getName() );
        engine.init();
        final Velocity velocity = mock( Velocity.class );
        when( velocity.getEngine() ).thenReturn( engine );
        context = new Context();
        context.getAttributes().put( Velocity.class.getName(), velocity );
    }

    private String render( final AbstractLicenseWizardPlexusResource page )
        throws Exception
    {
        // The first and third URLs show up below as link targets; the other values are not checked
        // here.
        page.setConfiguration( "https://trial.example/form", "http://127.0.0.1:8082/nexus", "https://trial.example/confirm",
                               "pro", "/templates" );
        final Request request = new Request( Method.GET, "http://127.0.0.1:8081/nexus" + page.getResourceUri() );
        request.setRootRef( new Reference( "http://127.0.0.1:8081/nexus" ) );
        final String html = page.get( context, request, new Response( request ), null ).getText();
        // A leftover $ would mean a Velocity reference the page did not fill in.
        assertFalse( html, html.contains( "$" ) );
        // The page must carry the build's plug-in version, taken from the project.version system
        // property.
        assertTrue( html, html.contains( "licensing plug-in " + System.getProperty( "project.version" ) ) );
        return html;
    }

    @Test
    public void requestPageLinksToTrialAndEntryPage()
        throws Exception
    {
        final String html = render( new LicenseRequestPlexusResource( nexus, new LicensingPlugin() ) );

        assertTrue( html, html.contains( "href=\"https://trial.example/form\"" ) );
        // The activation link is built from the request root, not from the configured URLs.
        assertTrue( html, html.contains( "href=\"http://127.0.0.1:8081/nexus/licensing/activate.html\"" ) );
    }

    @Test
    public void entryPageUploadsTheLicenseFile()
        throws Exception
    {
        final String html = render( new EnterLicensePlexusResource( nexus, new LicensingPlugin() ) );

        assertTrue( html, html.contains( "action=\"http://127.0.0.1:8081/nexus/service/local/licensing/upload\"" ) );
        // The form posts multipart data to the upload URL under the root, the same URL the install
        // resource tests post to.
        assertTrue( html, html.contains( "enctype=\"multipart/form-data\"" ) );
        assertTrue( html, html.contains( "href=\"https://trial.example/confirm\"" ) );
    }
}
