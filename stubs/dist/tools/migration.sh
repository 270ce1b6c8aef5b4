#!/bin/bash
# Plain stand-in for the discovery server's bin/migration.sh (installed there by
# stubs/dist/install-tools.sh). With -e it sets the status of the database migration to complete. The
# status is kept in /opt/ibm/taddm/dist/var/standin-migration.properties; the tool reports the status it
# found and the one it set.
#
# Usage: migration.sh -e
state=/opt/ibm/taddm/dist/var/standin-migration.properties
if [ "$#" -ne 1 ] || [ "$1" != -e ]; then
	echo "Usage: migration.sh -e   (set the database migration status to complete)" >&2
	exit 2
fi
get() { sed -n "s/^$1=//p" "$state" 2>/dev/null | tail -n 1; }
old=$(get status)
when=$(get changed)
if [ -n "$old" ]; then
	echo "Database migration status: $old (set $when)"
else
	echo "Database migration status: not recorded"
fi
mkdir -p "$(dirname "$state")"
now=$(date '+%F %T')
printf '# The database migration status, written by bin/migration.sh\nstatus=complete\nchanged=%s\n' "$now" \
	> "$state.tmp" && mv -f "$state.tmp" "$state" || { echo "Unable to write the migration status ($state)" >&2; exit 1; }
echo "Database migration status set to complete ($now)"
