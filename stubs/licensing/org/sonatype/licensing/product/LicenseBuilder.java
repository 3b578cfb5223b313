/*
 * Stand-in for the licensing library, which no package registry serves. It holds only the members the plug-in calls
 * and accepts no licence at all.
 */
package org.sonatype.licensing.product;

public interface LicenseBuilder
{
}
