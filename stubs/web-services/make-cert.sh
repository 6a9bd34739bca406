#!/bin/sh
# Makes the self-signed certificate for the web-services stand-in (WebServices.java).
#
#   sh make-cert.sh <out-dir> [password]      (password defaults to "changeit")
#
# Writes into <out-dir>:
#   server.p12      the key pair the stand-in serves HTTPS with (--keystore)
#   server.pem      the certificate alone, for curl --cacert
#   truststore.p12  a PKCS12 trust store holding only that certificate; point the agent's JVM
#                   at it with -Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=<pw>
# These are generated test files: keep them out of the repository.
set -eu
out=${1:?usage: make-cert.sh <out-dir> [password]}
pw=${2:-changeit}
# The JDK's keytool; the Temurin 25 one is preferred because the stand-in runs on it.
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then kt="$JAVA_HOME/bin/keytool"
elif [ -x /usr/lib/jvm/temurin-25-jdk-amd64/bin/keytool ]; then kt=/usr/lib/jvm/temurin-25-jdk-amd64/bin/keytool
else kt=keytool; fi
mkdir -p "$out"
# Old files are removed first: keytool refuses to add an alias that is already there.
rm -f "$out/server.p12" "$out/server.pem" "$out/truststore.p12"
# The SAN covers both loopback spellings the agent accepts; Java's hostname check reads only the SAN.
"$kt" -genkeypair -alias corvus-stand-in -keyalg RSA -keysize 2048 -validity 825 \
  -dname "CN=localhost, OU=stand-in, O=Corvus test" -ext san=ip:127.0.0.1,dns:localhost \
  -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pw" -keypass "$pw"
"$kt" -exportcert -rfc -alias corvus-stand-in -keystore "$out/server.p12" -storepass "$pw" \
  -file "$out/server.pem"
"$kt" -importcert -noprompt -alias corvus-stand-in -file "$out/server.pem" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pw"
echo "made $out/server.p12, $out/server.pem and $out/truststore.p12 (password: $pw)"
