# Sourced by build.sh and start.sh: the host's version and how its artifacts are taken from Maven Central.
NEXUS_VERSION=2.6.3-01
M2=${MAVEN_REPO:-$HOME/.m2/repository}

fetch() { # groupId:artifactId:version[:type:classifier] -> path in the local repository
  local g a v t=jar c="" t2 c2
  IFS=: read -r g a v t2 c2 <<< "$1"
  [ -n "${t2:-}" ] && t=$t2 && c=-$c2
  local f="$M2/$(echo "$g" | tr . /)/$a/$v/$a-$v$c.$t"
  [ -f "$f" ] || mvn -B -q dependency:get -Dtransitive=false -Dartifact="$1" >&2
  echo "$f"
}

bundle_zip() {
  fetch org.sonatype.nexus.assemblies:nexus-bundle-template:$NEXUS_VERSION:zip:bundle
}
