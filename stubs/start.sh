# The start: lays the system fonts, builds, and launches the app under Robolectric (stubs/java/com/opera/stubs/Start.java).
# Usage: bash stubs/start.sh [URI]   (no URI: MAIN/LAUNCHER; a URI: VIEW with that data)
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/fonts.sh
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test.classpath >/dev/null
java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dopen="${1:-}" \
  -cp "target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/test.classpath)" \
  com.opera.stubs.Start 2> >(grep -v '^Intent = ' >&2)
