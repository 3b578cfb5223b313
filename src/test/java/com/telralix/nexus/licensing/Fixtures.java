/*
 * Test helpers that wire the plug-in's classes the way the host container would. Host interfaces
 * such as Nexus are Mockito mocks that answer with a supplied status, while the licence utility
 * and the feature are real objects. The inject helper writes fields reflectively for classes whose
 * collaborators are injected into fields.
 */
package com.telralix.nexus.licensing;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telralix.nexus.licensing.api.LicenseUtil;

import java.lang.reflect.Field;

import org.codehaus.plexus.logging.Logger;
import org.codehaus.plexus.logging.console.ConsoleLogger;
import org.sonatype.licensing.product.DefaultLicenseBuilder;
import org.sonatype.licensing.product.ProductLicenseManager;
import org.sonatype.licensing.product.util.DefaultLicenseFingerprinter;
import org.sonatype.nexus.Nexus;
import org.sonatype.nexus.SystemStatus;

/**
 * Joins the plug-in's classes as Nexus does: the host's interfaces are mocked, the rest is real.
 */
public final class Fixtures
{
    private Fixtures()
    {
    }

    public static Nexus nexus( final SystemStatus status )
    {
        final Nexus nexus = mock( Nexus.class );
        // Only getSystemStatus is stubbed, so any other call on the mock returns Mockito's
        // default.
        when( nexus.getSystemStatus() ).thenReturn( status );
        return nexus;
    }

    public static LicenseUtil licenseUtil( final ProductLicenseManager manager )
    {
        final SystemStatus status = new SystemStatus();
        // Gives the licence utility a host edition to name. The upload tests expect "Nexus Open
        // Source" in the message that refuses a licence.
        status.setEditionLong( "Open Source" );
        final LicenseUtil util = new LicenseUtil( manager, new NexusProfessionalFeature(), nexus( status ),
                                                  new DefaultLicenseBuilder(), new DefaultLicenseFingerprinter() );
        // Sends log output to a console logger set to the disabled level, so the utility can log
        // without printing anything.
        util.enableLogging( new ConsoleLogger( Logger.LEVEL_DISABLED, "test" ) );
        return util;
    }

    /**
     * Sets a field the way the container injects it.
     */
    public static void inject( final Object target, final String name, final Object value )
        throws Exception
    {
        // Looks only at fields declared on the target's own class, so a field inherited from a
        // superclass raises NoSuchFieldException.
        final Field field = target.getClass().getDeclaredField( name );
        // Lets the write reach a field that is not public.
        field.setAccessible( true );
        field.set( target, value );
    }
}
