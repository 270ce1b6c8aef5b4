#!/bin/bash
# Plain stand-in for the discovery server's datamover.sh (installed in its bin/ by stubs/dist/install.sh):
# exports and imports the server stand-in's scope sets; see src/stubs/dist/DataMover.java.
home=$(cd "$(dirname "$0")/.." && pwd)
exec java -Dcollation.home="$home" -cp "$home/lib/standin-tools.jar" stubs.dist.DataMover "$@"
