#!/usr/bin/env bash
# Settings that point the app's JVM at the server stand-in (stubs/server): a self-signed key for it, a trust
# store holding only its certificate, and a hosts file mapping api.example and localhost to this machine.
# Usage: stub-certs.sh <dir> <storepass>
set -euo pipefail
dir=$1 pass=$2
mkdir -p "$dir"
printf '127.0.0.1 api.example\n127.0.0.1 localhost\n' > "$dir/hosts"
[ -f "$dir/trust.jks" ] && exit 0
rm -f "$dir/server.jks" "$dir/server.crt"
keytool -genkeypair -noprompt -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:localhost -keystore "$dir/server.jks" -storepass "$pass" -keypass "$pass"
keytool -exportcert -noprompt -alias api -keystore "$dir/server.jks" -storepass "$pass" -file "$dir/server.crt"
keytool -importcert -noprompt -alias api -file "$dir/server.crt" -keystore "$dir/trust.jks" -storepass "$pass"
