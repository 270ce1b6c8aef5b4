#!/bin/bash
# Installs the plain stand-ins of the discovery server's command-line tools and of DB2's db2 command
# (stubs/dist/tools) at the fixed paths the plug-in runs them from, with their owners and permissions:
# in /opt/ibm/taddm/dist: bin/control, bin/healthcheck.jy, bin/testssh.py, bin/migration.sh,
# bin/jython_coll, bin/gen_db_stats.jy, sdk/bin/api.sh and their shared parts in lib/standin (taddmusr);
# /opt/ibm/db2/V10.5/bin/db2 (db2inst1). It also creates the users and groups the plug-in names (taddmusr,
# db2inst1 in db2grp1, tsa in tsagroup) with the home folders it writes to, gives the tools the server
# stand-in's port, user and password (etc/standin-tools.properties, from stubs/host.properties) and the
# database name, marks the server's components started (the host starts the server when it starts), and
# writes the appliance's launcher /plugins/launchlwi.sh. Safe to run twice.
set -e
cd "$(dirname "$0")"
repo=$(cd ../.. && pwd)
dist=/opt/ibm/taddm/dist
lib=$dist/lib/standin
db2bin=/opt/ibm/db2/V10.5/bin

# users and groups, and their home folders (an existing home keeps its mode: the plug-in sets some)
for g in db2grp1 tsagroup; do
	getent group "$g" >/dev/null || groupadd "$g"
done
for u in taddmusr db2inst1 tsa; do
	id -u "$u" >/dev/null 2>&1 || useradd -m -s /bin/bash "$u"
done
id -nG db2inst1 | grep -qw db2grp1 || usermod -a -G db2grp1 db2inst1
id -nG tsa | grep -qw tsagroup || usermod -a -G tsagroup tsa
for u in taddmusr db2inst1 tsa; do
	home=$(getent passwd "$u" | cut -d: -f6)
	[ -d "$home" ] || install -d -o "$u" -g "$(id -gn "$u")" -m 755 "$home"
done
[ -d /home/taddmusr/.ssh ] || install -d -o taddmusr -g "$(id -gn taddmusr)" -m 700 /home/taddmusr/.ssh
[ -d /home/db2inst1/sqllib ] || install -d -o db2inst1 -g db2grp1 -m 755 /home/db2inst1/sqllib

# the tools
# (missing folders only: the plug-in and the host set modes and ACLs on some)
for d in "$dist" "$dist/bin" "$dist/etc" "$dist/lib" "$lib" "$dist/sdk" "$dist/sdk/bin" "$dist/var"; do
	[ -d "$d" ] || install -d -o taddmusr -m 755 "$d"
done
install -o taddmusr -m 755 tools/control tools/migration.sh tools/jython_coll tools/healthcheck.jy tools/testssh.py "$dist/bin/"
install -o taddmusr -m 644 tools/gen_db_stats.jy "$dist/bin/"
install -o taddmusr -m 755 tools/api.sh "$dist/sdk/bin/"
install -o taddmusr -m 644 tools/standin.py tools/api.py "$lib/"
if [ ! -f "$lib/healthcheck.jar" ] || [ tools/HealthCheck.java -nt "$lib/healthcheck.jar" ]; then
	tmp=$(mktemp -d)
	javac -nowarn -d "$tmp" tools/HealthCheck.java
	jar cf "$lib/healthcheck.jar" -C "$tmp" .
	rm -rf "$tmp"
fi
chown taddmusr "$lib/healthcheck.jar"
chmod 644 "$lib/healthcheck.jar"
[ -d "$db2bin" ] || install -d -m 755 "$db2bin"
install -o db2inst1 -g db2grp1 -m 755 tools/db2 "$db2bin/db2"

# their settings: the server stand-in's port, user and password, and the name of its database (read by
# taddmusr's tools and by db2inst1's db2)
prop() { sed -n "s/^$1=//p" ../host.properties | tail -n 1; }
settings=$dist/etc/standin-tools.properties
{
	echo "# Settings of the stand-ins of the server's tools and of db2, written by stubs/dist/install-tools.sh"
	echo "server.port=$(prop server.port)"
	echo "server.user=$(prop server.user)"
	echo "server.password=$(prop server.password)"
	echo "db.name=taddm"
} > "$settings.tmp"
mv -f "$settings.tmp" "$settings"
chown taddmusr:db2grp1 "$settings"
chmod 640 "$settings"

# the server's components are started, as when the host has started the server
state=$dist/var/standin-control.properties
printf '# The server stand-in'"'"'s component state, written by bin/control\nstate=started\nchanged=0\nready=0\n' > "$state"
chown taddmusr "$state"

# the appliance's launcher of its runtime
mkdir -p /plugins
cat > /plugins/launchlwi.sh <<EOF
#!/bin/sh
# Plain stand-in for the appliance's launcher of its runtime (written by stubs/dist/install-tools.sh):
# starts the program with the project's start command.
exec "$repo/start.sh" "\$@"
EOF
chmod 755 /plugins/launchlwi.sh
