/*
 * Identifies the running licensing plugin from the Maven pom.properties packaged with it. The
 * singleton reads that file once in its constructor and checks that its group and artifact ids
 * match the constants. After that it serves the coordinates, the artifact id as the plugin id, and
 * the version. A missing file or mismatched ids make construction fail with an
 * IllegalStateException.
 */
package com.telralix.nexus.licensing;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.plugin.metadata.GAVCoordinate;

/**
 * Licensing plugin helper.
 */
@Named
@Singleton
public class LicensingPlugin {

    public static final String ID_PREFIX = "licensing";

    public static final String GROUP_ID = "com.telralix.nexus.plugin";

    public static final String ARTIFACT_ID = "nexus-licensing-plugin";

    private GAVCoordinate coordinates;

    @Inject
    public LicensingPlugin() throws Exception {
        this.coordinates = loadCoordinates();
    }

    /**
     * Keys absent from the file default to "unknown", so a missing version is kept as "unknown"
     * while a missing groupId or artifactId fails the checks below.
     */
    private GAVCoordinate loadCoordinates() throws IOException {
        URL url = getClass().getResource(String.format("/META-INF/maven/%s/%s/pom.properties", GROUP_ID, ARTIFACT_ID));
        Preconditions.checkState(url != null, "Missing pom.properties");

        Properties props = new Properties();
        InputStream input = url.openStream();
        props.load(input);

        GAVCoordinate gav = new GAVCoordinate(props.getProperty("groupId", "unknown"),
                props.getProperty("artifactId", "unknown"), props.getProperty("version", "unknown"));
        Preconditions.checkState(GROUP_ID.equals(gav.getGroupId()), "Plugin groupId mismatch");
        Preconditions.checkState(ARTIFACT_ID.equals(gav.getArtifactId()), "Plugin artifactId mismatch");

        return gav;
    }

    public GAVCoordinate getCoordinates() {
        return coordinates;
    }

    public String getId() {
        return getCoordinates().getArtifactId();
    }

    public String getVersion() {
        return getCoordinates().getVersion();
    }

}
