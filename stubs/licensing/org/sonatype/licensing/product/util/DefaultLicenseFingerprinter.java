/*
 * Stand-in for the licensing library, which no package registry serves. It holds only the members the plug-in calls
 * and accepts no licence at all.
 */
package org.sonatype.licensing.product.util;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Fingerprints this installation as the SHA-1 of its host name and the folder it runs in.
 */
@Named
@Singleton
public class DefaultLicenseFingerprinter
    implements LicenseFingerprinter
{
    public String calculate()
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch ( UnknownHostException e )
        {
            host = "localhost";
        }
        return Hashing.sha1().hashString( host + "\n" + System.getProperty( "user.dir" ), Charsets.UTF_8 ).toString();
    }
}
