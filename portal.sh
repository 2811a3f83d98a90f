#!/usr/bin/env bash
# Tests or starts the portal: puts the database settings in place, starts the MongoDB stand-in
# of stubs/mongo-standin, then runs the tests ("test") or the portal on port 8080 ("start").
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)"
export PATH="$JAVA_HOME/bin:$PATH"
SETTINGS=/media/disk2/websites/techdemo/zc-portal/database.json
mkdir -p "$(dirname "$SETTINGS")"
cp config/database.json "$SETTINGS"
bash stubs/mongo-standin/start.sh
case "${1:-}" in
	test) mvn -B test ;;
	start) mvn -B -q spring-boot:run ;;
	*) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
