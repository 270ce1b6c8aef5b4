#!/bin/bash
# Installs the plain stand-ins of the discovery server's command-line tools that the backup providers run
# (authconfig.sh and datamover.sh in /opt/ibm/taddm/dist/bin, their classes in dist/lib) and of the plug-in's
# support jar (the anchors utility, in the appliance's support directory), built from stubs/dist/src; tells
# them the server stand-in's port (stubs/host.properties) and gives the server its credentials key file
# (etc/TADDMSec.properties). Safe to run twice.
set -e
cd "$(dirname "$0")"
dist=/opt/ibm/taddm/dist
support=/opt/ibm/servicestation/support
tools=$dist/lib/standin-tools.jar
supportjar=$support/com.ibm.servicestation.taddm.support_1.0.0.jar
mkdir -p "$dist/bin" "$dist/etc" "$dist/lib" "$support"
if [ ! -f "$tools" ] || [ ! -f "$supportjar" ] || [ -n "$(find src -name '*.java' -newer "$tools")" ]; then
	tmp=$(mktemp -d)
	javac -nowarn -d "$tmp/classes" $(find src -name '*.java')
	printf 'Main-Class: stubs.dist.Anchors\n' > "$tmp/manifest"
	jar cf "$tools" -C "$tmp/classes" .
	jar cfm "$supportjar" "$tmp/manifest" -C "$tmp/classes" .
	rm -rf "$tmp"
fi
install -o taddmusr -m 755 authconfig.sh datamover.sh "$dist/bin/"
grep '^server.port=' ../host.properties > "$dist/etc/standin-server.properties"
[ -f "$dist/etc/TADDMSec.properties" ] || \
	echo "# Security settings of the discovery server: the key file its credentials are dumped and migrated with" \
	> "$dist/etc/TADDMSec.properties"
chown taddmusr "$tools" "$dist/etc/standin-server.properties" "$dist/etc/TADDMSec.properties"
