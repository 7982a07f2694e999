#!/bin/sh
# Recreates keystore.p12 (password changeit): the backend stand-in's self-signed TLS key, also used as the
# JVM's trust store. Its SAN lists every name in the hosts file next to it.
cd "$(dirname "$0")" || exit 1
SAN=$(awk '!/^#/ && NF { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' hosts)
rm -f keystore.p12
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=api.example" \
    -ext "SAN=$SAN,ip:127.0.0.1" -storetype PKCS12 -keystore keystore.p12 -storepass changeit -keypass changeit
