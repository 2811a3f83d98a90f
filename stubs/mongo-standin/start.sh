#!/usr/bin/env bash
# Stand-in for a MongoDB server, for trying and testing the portal on a machine without one.
#
# Starts it in the background on 127.0.0.1:27017 (data in memory only), builds the jar first if it
# is missing, and returns once the port answers. Sign-in: SCRAM-SHA-256, user/password/database from
# STANDIN_USER / STANDIN_PASSWORD / STANDIN_DB (defaults: portal / portal-db-pass / drasatro-portal).
# Log and pid file: target/mongo-standin.log, target/mongo-standin.pid. Stop it: kill "$(cat target/mongo-standin.pid)".
set -euo pipefail
cd "$(dirname "$0")"

HOST=127.0.0.1
PORT=27017
USER_NAME="${STANDIN_USER:-portal}"
PASSWORD="${STANDIN_PASSWORD:-portal-db-pass}"
DATABASE="${STANDIN_DB:-drasatro-portal}"
JAR=target/mongo-standin.jar
LOG=target/mongo-standin.log
PID_FILE=target/mongo-standin.pid

port_answers() {
    (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null
}

if port_answers; then
    echo "Something already listens on $HOST:$PORT; not starting a second MongoDB stand-in."
    exit 0
fi

JDK="$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1 || true)"
if [ -z "$JDK" ]; then
    echo "No Temurin 25 JDK found under /usr/lib/jvm/temurin-25-jdk-*" >&2
    exit 1
fi
export JAVA_HOME="$JDK"

mkdir -p target
if [ ! -f "$JAR" ]; then
    echo "Building the MongoDB stand-in (log: $PWD/target/build.log)..."
    if ! mvn -q -B -f "$PWD/pom.xml" package -DskipTests >target/build.log 2>&1; then
        echo "Building the MongoDB stand-in failed:" >&2
        cat target/build.log >&2
        exit 1
    fi
fi

nohup "$JAVA_HOME/bin/java" -jar "$JAR" "$USER_NAME" "$PASSWORD" "$DATABASE" "$HOST" "$PORT" >"$LOG" 2>&1 &
PID=$!
echo "$PID" >"$PID_FILE"

for _ in $(seq 1 120); do
    if port_answers; then
        echo "MongoDB stand-in (pid $PID) listens on $HOST:$PORT, user '$USER_NAME', database '$DATABASE'. Log: $PWD/$LOG"
        exit 0
    fi
    if ! kill -0 "$PID" 2>/dev/null; then
        break
    fi
    sleep 0.5
done

echo "The MongoDB stand-in did not come up on $HOST:$PORT. Its log ($PWD/$LOG):" >&2
cat "$LOG" >&2 || true
kill "$PID" 2>/dev/null || true
rm -f "$PID_FILE"
exit 1
