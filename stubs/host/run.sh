#!/usr/bin/env bash
# Starts the app here: Redis and the backend replacement (stubs/server) on this machine, then the
# app in its host (stubs/host, Robolectric). Usage: bash stubs/host/run.sh [activity class] [png]
set -e
cd "$(dirname "$0")/../.."
PORT=${PORT:-8080}
REDIS_PORT=${REDIS_PORT:-6380}
mvn -B -q -DskipTests test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP=target/test-classes:target/classes:$(cat target/classpath.txt):target/aar/monitor/classes.jar
redis-server --port "$REDIS_PORT" --requirepass tally --save "" --appendonly no > target/redis.log 2>&1 &
REDIS=$!
java -Dbackend.redis.port="$REDIS_PORT" -cp "$CP" backend.Backend "$PORT" > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND $REDIS 2>/dev/null' EXIT
sleep 2
java -Drobolectric.usePreinstrumentedJars=false \
    -Djava.library.path="target/native:/usr/lib/$(gcc -print-multiarch)" \
    -Dcameralive.serverAddress="http://127.0.0.1:$PORT/" -cp "$CP" host.HostLauncher "$@"
