/*
 * Stand-in for the licensing library, which no package registry serves. It holds only the members the plug-in calls
 * and accepts no licence at all.
 */
package org.sonatype.licensing.product.util;

public interface LicenseFingerprinter
{
    /**
     * @return the fingerprint of this installation, 40 lowercase hexadecimal characters.
     */
    String calculate();
}
