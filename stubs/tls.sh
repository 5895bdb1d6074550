#!/bin/sh
# Replacement backend (a stand-in): makes the update site's key pair and certificate for
# app-vendor.example in DIR (site.p12), and a trust store holding only that certificate
# (trust.p12), which the test JVM trusts through javax.net.ssl.trustStore. Run by the build at
# generate-test-resources with DIR and the JDK's keytool; nothing it makes is committed.
set -e
dir=$1 keytool=$2
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
"$keytool" -genkeypair -keystore "$dir/site.p12" -storepass changeit -alias site -keyalg EC -validity 3650 -dname CN=app-vendor.example -ext san=dns:app-vendor.example
"$keytool" -exportcert -keystore "$dir/site.p12" -storepass changeit -alias site -file "$dir/site.crt"
"$keytool" -importcert -noprompt -keystore "$dir/trust.p12" -storepass changeit -alias site -file "$dir/site.crt"
