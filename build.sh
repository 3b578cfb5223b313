#!/usr/bin/env bash
# Builds and tests the plug-in. Five host jars live only inside the Nexus bundle zip on Maven Central:
# they are installed into the local Maven repository first, so that the plug-in's build can resolve them.
set -euo pipefail
cd "$(dirname "$0")"
source ./host.sh
RESTLET_VERSION=1.1.6-SONATYPE-5348-V8

install_host_jar() { # groupId artifactId version path-in-bundle
  [ -f "$M2/$(echo "$1" | tr . /)/$2/$3/$2-$3.jar" ] && return 0
  local dir=target/host-jars
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$ZIP" "$4")
  mvn -B -q install:install-file -DgroupId="$1" -DartifactId="$2" -Dversion="$3" -Dpackaging=jar \
    -DgeneratePom=true -Dfile="$dir/$4"
}

ZIP=$(bundle_zip)
deps=nexus-bundle-template-$NEXUS_VERSION/nexus/WEB-INF/plugin-repository/nexus-restlet1x-plugin-$NEXUS_VERSION
install_host_jar org.sonatype.nexus.plugins nexus-restlet1x-plugin $NEXUS_VERSION $deps/nexus-restlet1x-plugin-$NEXUS_VERSION.jar
install_host_jar org.sonatype.nexus nexus-restlet-bridge $NEXUS_VERSION $deps/dependencies/nexus-restlet-bridge-$NEXUS_VERSION.jar
install_host_jar org.restlet org.restlet $RESTLET_VERSION $deps/dependencies/org.restlet-$RESTLET_VERSION.jar
install_host_jar org.restlet org.restlet.ext.velocity $RESTLET_VERSION $deps/dependencies/org.restlet.ext.velocity-$RESTLET_VERSION.jar
install_host_jar com.noelios.restlet com.noelios.restlet $RESTLET_VERSION $deps/dependencies/com.noelios.restlet-$RESTLET_VERSION.jar

mvn -B verify "$@"
