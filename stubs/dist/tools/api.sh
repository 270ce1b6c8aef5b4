#!/bin/bash
# Plain stand-in for the discovery server's command-line API client, sdk/bin/api.sh (installed there by
# stubs/dist/install-tools.sh): runs api.py, which queries and deletes objects of the server stand-in.
exec /usr/bin/python3 /opt/ibm/taddm/dist/lib/standin/api.py "$@"
