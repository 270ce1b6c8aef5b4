#!/bin/bash
# Stand-in for the appliance host's own set-up: installs what the host would have around the plug-in
# (the users taddmusr, db2inst1 and tsa, sudo, and the discovery server's folder /opt/ibm/taddm/dist
# with etc/, bin/, log/, custom/), the stored password of the server's administrator, and the stand-ins of the
# server's command-line tools and of db2 (dist/install-tools.sh), and the devices of the credential tests
# (devices/install.sh). Safe to run twice.
set -e
cd "$(dirname "$0")"
command -v sudo >/dev/null || { apt-get update -qq && apt-get install -y -qq sudo >/dev/null; }
for u in taddmusr db2inst1 tsa; do
	id -u "$u" >/dev/null 2>&1 || useradd -m -s /bin/bash "$u"
done
dist=/opt/ibm/taddm/dist
mkdir -p "$dist/etc" "$dist/bin" "$dist/log/sensors" "$dist/custom" /opt/ibm/servicestation/workspace
[ -f "$dist/etc/collation.properties" ] || echo "# discovery server properties" > "$dist/etc/collation.properties"
chown -R taddmusr "$dist"
# the server administrator's password, where the appliance stores it (from host.properties)
state=/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm
mkdir -p "$state"
[ -f "$state/TaddmCredential.properties" ] || \
	grep '^server.password=' host.properties | sed 's/^server.password=/TADDM_PASSWORD=/' > "$state/TaddmCredential.properties"
# the stand-ins of the discovery server's command-line tools and of db2 (stubs/dist/install-tools.sh)
bash dist/install-tools.sh
# the stand-ins of the server's backup tools and the plug-in's support jar (stubs/dist/install.sh)
bash dist/install.sh
# the device stand-ins' settings, storage CLIs and sensor properties, and the real peers of the credential
# tests: sshd, telnetd, samba, snmpd (stubs/devices/install.sh)
bash devices/install.sh
