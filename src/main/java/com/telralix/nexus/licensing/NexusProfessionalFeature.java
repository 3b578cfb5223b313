package com.telralix.nexus.licensing;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;

/**
 * The feature a licence must hold to be installed in this edition.
 */
@Named( "NexusProfessional" )
@Singleton
public class NexusProfessionalFeature
    implements Feature
{
    public String getName()
    {
        // This is the same string as the @Named qualifier, so the bean name and the feature name
        // agree.
        return "NexusProfessional";
    }

    public String getDescription()
    {
        return "Nexus Professional";
    }
}
