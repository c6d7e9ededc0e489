#!/bin/sh
# The start: builds, publishes a sample release with the stand-in publisher, starts the stand-in server
# as its own process, runs the launch example (BootstrapActivity through download, hand-off, the engine
# stand-in's first frame and the startup cover's fade) under Robolectric, then stops the server.
# STUBS_ADDRESS and STUBS_HOSTS choose another loopback address and hosts file (default: stubs/hosts).
set -e
cd "$(dirname "$0")/.."
ADDRESS=${STUBS_ADDRESS:-127.0.0.1}
HOSTS=${STUBS_HOSTS:-$PWD/stubs/hosts}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/test-classes:target/classes:$(cat target/classpath.txt)
rm -rf target/start target/launch
java -cp "$CP" org.dalsatra.client.stubs.ReleasePublisher target/start/server target/start/content r1065 1065
java -cp "$CP" -Dstubs.address="$ADDRESS" -Dstubs.keystore=target/stub-tls/server.p12 \
    org.dalsatra.client.stubs.StubServer target/start/server &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -q surefire:test -Dtest=LaunchExample -Dstubs.address="$ADDRESS" -Dstubs.hosts="$HOSTS"
ls target/launch
