#!/bin/bash
# The start command: installs what the host would have (stubs/install-host.sh), then starts Equinox with
# the plug-in and leaves the OSGi console at its prompt. Build first with: mvn -B verify
set -e
cd "$(dirname "$0")"
[ -f target/equinox/plugins/com.ibm.servicestation.taddm.jar ] || { echo "not built: run 'mvn -B verify' first" >&2; exit 1; }
bash stubs/install-host.sh >/dev/null
exec java -Dtaddm.stubs.settings="$PWD/stubs/host.properties" -Dosgi.install.area=target/equinox -jar target/equinox/plugins/org.eclipse.osgi.jar \
	-configuration target/equinox/configuration -clean \
	-data /opt/ibm/servicestation/workspace -console -consoleLog "$@"
