#!/usr/bin/env bash
# Starts the stand-ins of the app's servers on this machine and prints the settings to use:
# prosody (XMPP, stubs/xmpp/prosody.sh) and the API + LinkedIn stand-in (standin.ApiServer).
#   stubs/start.sh [api-port] [xmpp-port]   (defaults 8089 and 5299; a port already listening is left alone)
#   stubs/start.sh stop
set -euo pipefail
cd "$(dirname "${BASH_SOURCE[0]}")/.."
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if [ "${1:-}" = stop ]; then
    if [ -f target/standin.pid ]; then kill "$(cat target/standin.pid)" 2>/dev/null || true; rm -f target/standin.pid; fi
    bash stubs/xmpp/prosody.sh stop
    exit 0
fi

API_PORT="${1:-8089}"
XMPP_PORT="${2:-5299}"
bash stubs/xmpp/prosody.sh start "$XMPP_PORT"

if listening "$API_PORT"; then
    echo "API stand-in: already listening on 127.0.0.1:$API_PORT"
else
    # The server needs only the JDK and Gson: compile it alone, so that it runs even when the app does not build.
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/standin.classpath >target/standin.mvn.log 2>&1 \
        || { cat target/standin.mvn.log >&2; exit 1; }
    mkdir -p target/standin
    javac --release 17 -nowarn -d target/standin -cp "$(cat target/standin.classpath)" stubs/server/standin/*.java
    setsid nohup java -cp "target/standin:$(cat target/standin.classpath)" standin.ApiServer "$API_PORT" \
        > target/standin.log 2>&1 < /dev/null &
    echo $! > target/standin.pid
    for _ in $(seq 100); do grep -q "^Settings" target/standin.log && break; sleep 0.1; done
    grep -q "^Settings" target/standin.log || { echo "API stand-in did not start, see target/standin.log" >&2; exit 1; }
    cat target/standin.log
fi
echo "App settings: -Dapi.endpoint=http://127.0.0.1:$API_PORT -Dlinkedin.url=http://127.0.0.1:$API_PORT/linkedin" \
    "-Dxmpp.host=127.0.0.1 -Dxmpp.port=$XMPP_PORT" \
    "-Djavax.net.ssl.trustStore=$PWD/target/xmpp/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
