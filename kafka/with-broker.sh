#!/usr/bin/env bash
# Runs COMMAND... with a one-node Apache Kafka broker (from Maven Central) on localhost:9092.
# Usage: kafka/with-broker.sh COMMAND...
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/broker.classpath
CP="$(cat target/broker.classpath)"
CONF=kafka/server.properties

if [ ! -f target/kafka-logs/meta.properties ]; then
    java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" -c "$CONF"
fi

java -cp "$CP" kafka.Kafka "$CONF" > target/kafka.log 2>&1 &
BROKER=$!
trap 'kill $BROKER 2>/dev/null; wait $BROKER 2>/dev/null || true' EXIT

for i in $(seq 1 60); do
    if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then
        break
    fi
    if [ "$i" = 60 ] || ! kill -0 $BROKER 2>/dev/null; then
        echo "Kafka broker did not start, see target/kafka.log" >&2
        exit 1
    fi
    sleep 1
done

"$@"
