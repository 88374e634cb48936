#!/usr/bin/env bash
# Stand-in XMPP server of the app's chat: Debian's prosody on 127.0.0.1, domain xmpp.service.example,
# one account <user_url>/<xmpp_token> per user of the API stand-in's seed.
#   prosody.sh start [port]                  (default 5299; does nothing if the port already listens)
#   prosody.sh stop
#   prosody.sh register <user> <password>   (the API stand-in calls it for each user it creates)
# Working dir target/xmpp: config, data, logs, a self-signed certificate for the domain, and
# truststore.jks (password changeit) for the test JVM.
set -euo pipefail
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)"
DIR="$ROOT/target/xmpp"
CFG="$DIR/prosody.cfg.lua"
DOMAIN=xmpp.service.example
SEED="${STANDIN_SEED:-$ROOT/stubs/server/standin/seed.json}"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# Certificate, truststore and config (the config is rewritten when a port is given).
setup() {
    mkdir -p "$DIR/data"
    if [ ! -f "$DIR/xmpp.crt" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$DOMAIN" -addext "subjectAltName=DNS:$DOMAIN" \
            -keyout "$DIR/xmpp.key" -out "$DIR/xmpp.crt" 2>/dev/null
        rm -f "$DIR/truststore.jks"
    fi
    if [ ! -f "$DIR/truststore.jks" ]; then
        keytool -importcert -noprompt -alias "$DOMAIN" -file "$DIR/xmpp.crt" -keystore "$DIR/truststore.jks" \
            -storetype JKS -storepass changeit >/dev/null 2>&1
    fi
    if [ -n "${1:-}" ] || [ ! -f "$CFG" ]; then
        sed -e "s|@DIR@|$DIR|g" -e "s|@PORT@|${1:-5299}|g" "$ROOT/stubs/xmpp/prosody.cfg.lua.in" > "$CFG"
    fi
}

register() {
    prosodyctl --config "$CFG" register "$1" "$DOMAIN" "$2" >/dev/null
}

case "${1:-}" in
    start)
        PORT="${2:-5299}"
        if listening "$PORT"; then echo "prosody: already listening on 127.0.0.1:$PORT"; exit 0; fi
        setup "$PORT"
        python3 -c 'import json,sys
for u in json.load(open(sys.argv[1]))["users"]: print(u["user_infos"]["user_url"], u["xmpp_token"])' "$SEED" |
            while read -r user password; do register "$user" "$password"; done
        setsid nohup prosody -F --config "$CFG" >>"$DIR/prosody.out" 2>&1 < /dev/null &
        for _ in $(seq 100); do listening "$PORT" && break; sleep 0.1; done
        listening "$PORT" || { echo "prosody did not start, see $DIR/prosody.err" >&2; exit 1; }
        echo "prosody: 127.0.0.1:$PORT, domain $DOMAIN"
        echo "Settings: -Dxmpp.host=127.0.0.1 -Dxmpp.port=$PORT -Djavax.net.ssl.trustStore=$DIR/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
        ;;
    stop)
        if [ -f "$DIR/prosody.pid" ]; then
            PID="$(cat "$DIR/prosody.pid")"
            kill -TERM "$PID" 2>/dev/null || true
            for _ in $(seq 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
            rm -f "$DIR/prosody.pid"
        fi
        ;;
    register)
        setup
        register "$2" "$3"
        ;;
    *)
        echo "usage: $0 start [port] | stop | register <user> <password>" >&2
        exit 2
        ;;
esac
