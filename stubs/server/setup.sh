#!/bin/sh
# Prepares the files the survey-server stand-in (stubs/server) and the app need to talk over
# HTTPS as https://customer.example on this machine. Idempotent: existing files are kept.
#   server.p12    key store of the stand-in (self-signed key pair, CN=customer.example)
#   server.cer    its certificate
#   truststore.p12  trust store for the app (-Djavax.net.ssl.trustStore=...)
#   hosts         maps customer.example to the address (-Djdk.net.hosts.file=...)
# Usage: setup.sh [target dir] [address]   (defaults /work/main/target/stub, 127.0.0.1). Store passwords: "changeit".
set -e
TARGET="${1:-/work/main/target/stub}"
ADDRESS="${2:-127.0.0.1}"
PASS=changeit
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
mkdir -p "$TARGET"
cd "$TARGET"

if [ ! -f server.p12 ]; then
    "$KEYTOOL" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=customer.example" -ext "SAN=dns:customer.example" \
        -storetype PKCS12 -keystore server.p12 -storepass "$PASS" -keypass "$PASS" >/dev/null
    rm -f server.cer truststore.p12
fi
if [ ! -f server.cer ]; then
    "$KEYTOOL" -exportcert -alias stub -keystore server.p12 -storetype PKCS12 -storepass "$PASS" \
        -rfc -file server.cer >/dev/null
fi
if [ ! -f truststore.p12 ]; then
    "$KEYTOOL" -importcert -noprompt -alias customer.example -file server.cer \
        -storetype PKCS12 -keystore truststore.p12 -storepass "$PASS" >/dev/null
fi
echo "$ADDRESS customer.example" > hosts
echo "Stand-in files in $TARGET"
