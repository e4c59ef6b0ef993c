#!/usr/bin/env bash
# Starts the stand-ins for Sage 50's database and ApPtAdapterAPI.exe, then the adapter, in a working
# folder (default ./run). A new folder gets the demo company, its ApPtAdapter.cfg and the templates.
# Where there is no display, the adapter's windows go to an Xvfb display.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
work=$(mkdir -p "${1:-$top/run}" && cd "${1:-$top/run}" && pwd)
[ -f "$top/target/ApAdapterLive.jar" ] || (cd "$top" && mvn -B -q -DskipTests package)
cp="$top/target/ApAdapterLive.jar:$top/target/lib/*"
cd "$work"
if [ ! -d DemoCompany ]; then
    cp -r "$top/stubs/demo/DemoCompany" .
    cp "$top/stubs/demo/ApPtAdapter.cfg" .
fi
rm -rf templates && cp -r "$top/templates" .
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :77 -screen 0 1280x1024x24 >/dev/null 2>&1 &
    export DISPLAY=:77
fi
java -cp "$cp" com.pervasive.PervasiveServer db "$top/stubs/demo/DemoGarden.sql" &
java -cp "$cp" sage50.ApPtAdapterApi DemoCompany &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
sleep 2
java -cp "$cp" SelbeLia.SelbeLia_2
