#!/bin/bash
# Plain stand-in for the discovery server's authconfig.sh (installed in its bin/ by stubs/dist/install.sh):
# dumps and migrates the server stand-in's access entries; see src/stubs/dist/AuthConfig.java.
home=$(cd "$(dirname "$0")/.." && pwd)
exec java -Dcollation.home="$home" -cp "$home/lib/standin-tools.jar" stubs.dist.AuthConfig "$@"
