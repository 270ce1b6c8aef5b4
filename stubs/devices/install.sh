#!/bin/bash
# Installs the device stand-ins and sets up the real peers that the plug-in's credential tests reach on
# this machine, all on 127.0.0.1, with the users and passwords of devices.properties (beside this file):
# - the settings themselves as /etc/stubs-devices/devices.properties, where the stand-ins read them;
# - the storage CLIs at the paths the plug-in runs: /opt/ibm/dscli/dscli, /opt/IBM_DS/client/SMcli,
#   /opt/XIVGUI/xcli, and TS3310CLI.jar, TS3500CLI.jar, TS4500CLI.jar (compiled from TsCli.java) in
#   /opt/ibm/servicestation/tsa.war/WEB-INF/lib; svcinfo for the SSH peer;
# - the key store of the device web pages and WinRM endpoint (stubs.devices.DeviceServer);
# - the discovery server's sensor properties /opt/ibm/taddm/dist/osgi/plugins/serviceStationSensor.properties;
# - from Debian packages: openssh-server (port 22: ssh.user with its password and the keys in
#   /etc/stubs-devices/keys), a telnet daemon under inetd (port 23: telnet.user), samba (port 445: smb.user) and
#   snmpd (udp port 161: the v1/v2c community, a v3 user with SHA/MD5 and DES, a v3 user without
#   authentication), each started with its own configuration in /etc/stubs-devices.
# Safe to run twice: it refreshes files and passwords and starts only what is not running.
set -e
cd "$(dirname "$0")"
conf=/etc/stubs-devices
state=/var/lib/stubs-devices
logs=/var/log/stubs-devices
settings=$conf/devices.properties

# Debian packages of the peers (without starting their system services)
need=
command -v sshd >/dev/null || [ -x /usr/sbin/sshd ] || need="$need openssh-server"
[ -x /usr/sbin/snmpd ] || need="$need snmpd"
[ -x /usr/sbin/smbd ] || need="$need samba"
[ -x /usr/sbin/telnetd ] || need="$need inetutils-telnetd"
[ -x /usr/sbin/inetd ] || need="$need openbsd-inetd"
[ -x /bin/netstat ] || [ -x /usr/bin/netstat ] || need="$need net-tools"
if [ -n "$need" ]; then
	policy=
	if [ ! -e /usr/sbin/policy-rc.d ]; then
		printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
		chmod +x /usr/sbin/policy-rc.d
		policy=1
	fi
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $need >/dev/null
	[ -z "$policy" ] || rm -f /usr/sbin/policy-rc.d
fi

mkdir -p "$conf" "$state" "$logs"
install -m 644 devices.properties "$settings"
prop() { sed -n "s/^$1=//p" "$settings" | tail -n 1; }

# storage CLIs
install -D -m 755 dscli /opt/ibm/dscli/dscli
install -D -m 755 SMcli /opt/IBM_DS/client/SMcli
install -D -m 755 xcli /opt/XIVGUI/xcli
install -D -m 755 svcinfo /usr/local/bin/svcinfo
lib=/opt/ibm/servicestation/tsa.war/WEB-INF/lib
mkdir -p "$lib"
for name in TS3310CLI TS3500CLI TS4500CLI; do
	if [ ! -f "$lib/$name.jar" ] || [ TsCli.java -nt "$lib/$name.jar" ]; then
		classes=$(mktemp -d)
		javac -d "$classes" TsCli.java
		jar --create --file "$lib/$name.jar" --main-class TsCli -C "$classes" .
		rm -rf "$classes"
		chmod 644 "$lib/$name.jar"
	fi
done

# key store of the https stand-ins
keystore=$(prop tls.keyStore)
if [ ! -f "$keystore" ]; then
	keytool -genkeypair -alias device -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=127.0.0.1, O=Device stand-ins" \
		-ext san=ip:127.0.0.1 -storetype PKCS12 -keystore "$keystore" -storepass "$(prop tls.keyStorePassword)" >/dev/null 2>&1
	chmod 600 "$keystore"
fi

# the discovery server's sensor properties
install -D -m 644 serviceStationSensor.properties /opt/ibm/taddm/dist/osgi/plugins/serviceStationSensor.properties
! id -u taddmusr >/dev/null 2>&1 || chown -R taddmusr /opt/ibm/taddm/dist/osgi

# running PIDFILE: true if the process of the pid file is alive
running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# SSH and Telnet: the user, its keys, sshd and inetd with telnetd
user=$(prop ssh.user)
id -u "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
echo "$user:$(prop ssh.password)" | chpasswd
mkdir -p "$conf/keys"
[ -f "$conf/keys/id_rsa" ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -C "$user rsa" -f "$conf/keys/id_rsa"
[ -f "$conf/keys/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -C "$user ed25519" -f "$conf/keys/id_ed25519"
[ -f "$conf/keys/other_rsa" ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -C "not authorized" -f "$conf/keys/other_rsa"
home=$(getent passwd "$user" | cut -d: -f6)
install -d -m 700 -o "$user" "$home/.ssh"
cat "$conf/keys/id_rsa.pub" "$conf/keys/id_ed25519.pub" > "$home/.ssh/authorized_keys"
chown "$user" "$home/.ssh/authorized_keys"
chmod 600 "$home/.ssh/authorized_keys"
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
cat > "$conf/sshd_config" <<EOF
# sshd of the device stand-ins (stubs/devices/install.sh)
ListenAddress 127.0.0.1
Port 22
PidFile /run/stubs-devices-sshd.pid
AllowUsers $user
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
# devices and older clients sign with ssh-rsa (SHA-1)
PubkeyAcceptedAlgorithms +ssh-rsa
Subsystem sftp /usr/lib/openssh/sftp-server
EOF
if running /run/stubs-devices-sshd.pid; then
	kill -HUP "$(cat /run/stubs-devices-sshd.pid)"
else
	/usr/sbin/sshd -f "$conf/sshd_config"
fi
teluser=$(prop telnet.user)
id -u "$teluser" >/dev/null 2>&1 || useradd -m -s /bin/bash "$teluser"
echo "$teluser:$(prop telnet.password)" | chpasswd
echo "127.0.0.1:telnet stream tcp nowait root /usr/sbin/telnetd telnetd" > "$conf/inetd.conf"
if running /run/inetd.pid; then
	kill -HUP "$(cat /run/inetd.pid)"
else
	/usr/sbin/inetd "$conf/inetd.conf"
fi

# SMB: samba with its own configuration and user database
smbuser=$(prop smb.user)
id -u "$smbuser" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$smbuser"
mkdir -p "$state/samba"
cat > "$conf/smb.conf" <<EOF
# samba of the device stand-ins (stubs/devices/install.sh)
[global]
	server role = standalone server
	interfaces = 127.0.0.1
	bind interfaces only = yes
	smb ports = 445
	disable netbios = yes
	map to guest = never
	passdb backend = tdbsam:$state/samba/passdb.tdb
	private dir = $state/samba
	lock directory = $state/samba
	state directory = $state/samba
	cache directory = $state/samba
	pid directory = $state/samba
	log file = $logs/smbd.log
EOF
printf '%s\n%s\n' "$(prop smb.password)" "$(prop smb.password)" | smbpasswd -c "$conf/smb.conf" -s -a "$smbuser" >/dev/null
running "$state/samba/smbd.pid" || /usr/sbin/smbd -D -s "$conf/smb.conf"

# SNMP: snmpd restarted with a fresh user table, so the settings' passwords always apply
v3user=$(prop snmp.v3.user)
noauth=$(prop snmp.v3.noAuthUser)
cat > "$conf/snmpd.conf" <<EOF
# snmpd of the device stand-ins (stubs/devices/install.sh)
sysDescr Device stand-in SNMP agent
rocommunity $(prop snmp.community) 127.0.0.1
createUser $v3user $(prop snmp.v3.authProtocol) "$(prop snmp.v3.authPassword)" DES "$(prop snmp.v3.privPassword)"
rouser $v3user auth
createUser $noauth
rouser $noauth noauth
EOF
chmod 600 "$conf/snmpd.conf"
if running /run/stubs-devices-snmpd.pid; then
	kill "$(cat /run/stubs-devices-snmpd.pid)"
	while running /run/stubs-devices-snmpd.pid; do sleep 0.2; done
fi
rm -rf "$state/snmp"
mkdir -p "$state/snmp"
SNMP_PERSISTENT_DIR="$state/snmp" /usr/sbin/snmpd -C -c "$conf/snmpd.conf" -p /run/stubs-devices-snmpd.pid \
	-I -smux -Lf "$logs/snmpd.log" udp:127.0.0.1:161
