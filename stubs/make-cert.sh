#!/bin/sh
# Remakes the stand-in servers' certificate (server.crt/server.key) and the Java
# truststore (truststore.jks, password "changeit") for every name in stubs/hosts
# except localhost. The generated files are committed; run this only to remake them.
set -e
cd "$(dirname "$0")"
SAN=$(awk '!/^#/ && NF>1 { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sDNS:%s", (n++ ? "," : ""), $i }' hosts)
rm -f server.crt server.key truststore.jks
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 7300 \
    -keyout server.key -out server.crt \
    -subj "/CN=Notes stand-in servers" \
    -addext "subjectAltName=$SAN" \
    -addext "extendedKeyUsage=serverAuth"
keytool -importcert -noprompt -alias notes-stub -file server.crt \
    -keystore truststore.jks -storetype JKS -storepass changeit
