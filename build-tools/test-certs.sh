#!/usr/bin/env bash
# Makes, once per build dir, the self-signed certificate that the replacement servers present for the
# host names the code writes itself, and a trust store holding it for the test JVM.
set -euo pipefail
T=$1/target
KS=$T/stub-server.p12; TS=$T/stub-trust.p12
[ -f "$KS" ] && [ -f "$TS" ] && exit 0
mkdir -p "$T"; rm -f "$KS" "$TS" "$T/stub-server.cer"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stub servers" -ext "SAN=dns:push.welmetix.com,dns:livechat.welmetix.com,dns:app2.service.example,ip:127.0.0.1" \
  -keystore "$KS" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias stub -keystore "$KS" -storepass changeit -file "$T/stub-server.cer"
keytool -importcert -noprompt -alias stub -file "$T/stub-server.cer" -keystore "$TS" -storetype PKCS12 -storepass changeit
