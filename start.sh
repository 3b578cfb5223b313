#!/usr/bin/env bash
# Builds the plug-in, sets up Nexus OSS 2.6.3-01 (from Maven Central) under target/nexus with the three adaptations
# it needs on Java 17, installs the plug-in, starts the licence service stand-in and runs Nexus in the foreground
# on 127.0.0.1:8081 (Ctrl-C stops both).
set -euo pipefail
cd "$(dirname "$0")"
source ./host.sh
LICENSE_SERVICE_PORT=${LICENSE_SERVICE_PORT:-8082}
HOST_DIR=target/nexus
BUNDLE=$HOST_DIR/nexus-bundle-template-$NEXUS_VERSION
WORK=$HOST_DIR/sonatype-work/nexus

./build.sh -q -DskipTests

if [ ! -d "$BUNDLE" ]; then
  mkdir -p "$HOST_DIR"
  zip=$(bundle_zip)
  (cd "$HOST_DIR" && jar xf "$zip")
  # 1. 2.6.3's application context overflows the stack on Java 8+
  rm "$BUNDLE/lib/nexus-appcontext-$NEXUS_VERSION.jar"
  cp "$(fetch org.sonatype.nexus:nexus-appcontext:2.7.2-03)" "$BUNDLE/lib/"
  # 2. Java 17 no longer ships JAXB
  for a in javax.xml.bind:jaxb-api:2.3.1 com.sun.xml.bind:jaxb-impl:2.3.9 javax.activation:activation:1.1.1; do
    cp "$(fetch $a)" "$BUNDLE/nexus/WEB-INF/lib/"
  done
  sed -i 's/^application-host=.*/application-host=127.0.0.1/' "$BUNDLE/conf/nexus.properties"
fi

jar=$(ls -t target/nexus-licensing-plugin-*.jar | head -1)
name=$(basename "$jar" .jar)
# the plug-in asks the licence service stand-in, never the vendor's host
sed -i '/^nexus.license.service.url=/d' "$BUNDLE/conf/nexus.properties"
echo "nexus.license.service.url=http://127.0.0.1:$LICENSE_SERVICE_PORT/nexus" >> "$BUNDLE/conf/nexus.properties"
rm -rf "$WORK"/plugin-repository/nexus-licensing-plugin-*
mkdir -p "$WORK/plugin-repository/$name"
cp "$jar" "$WORK/plugin-repository/$name/"

java stubs/license-service/LicenseService.java "$LICENSE_SERVICE_PORT" > "$HOST_DIR/license-service.log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT

# 3. the host reflects into these JDK packages
opens=""
for p in java.base/java.lang java.base/java.util java.base/java.lang.reflect java.base/java.text java.base/java.io \
  java.base/java.net java.base/java.util.concurrent java.base/java.util.concurrent.atomic \
  java.base/java.util.concurrent.locks java.base/java.util.regex java.base/java.nio java.base/java.nio.charset \
  java.base/java.security java.base/sun.nio.ch java.base/java.math java.base/java.time java.desktop/java.awt.font \
  java.desktop/java.awt java.desktop/javax.swing java.sql/java.sql java.base/sun.security.action \
  java.base/jdk.internal.misc java.base/java.lang.invoke java.base/java.util.zip; do
  opens="$opens --add-opens $p=ALL-UNNAMED"
done

cd "$BUNDLE"
java $opens "$@" \
  -cp "conf/:lib/*" org.sonatype.nexus.bootstrap.Launcher ./conf/jetty.xml
