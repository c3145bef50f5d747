#!/usr/bin/env bash
# Starts the stand-ins, then the program the way a user starts it (java -jar), pointed at them.
# Needs a build first (xvfb-run -a mvn -B verify, or mvn -B package -DskipTests): the jar and target/test-classes.
# Stand-ins started here (each file says at its top what it replaces):
#   stubs/java/stubs/TestPki.java  test CA + SoftHSM2 token "TESTKART" (PIN 1234, TC 10000000146) for the smart card
#   stubs/java/stubs/IptalSunucusu.java  OCSP responder, CRL and issuer download for the test CA (port $IPTAL_PORT, default 8091)
#   stubs/java/stubs/LicensePortalStub.java  licence portal that always refuses (type its address into the login dialog)
#   stubs/java/stubs/ZamanDamgasiSunucusu.java  RFC 3161 TSA: open one on $ZD_PORT (default 8092, the program's
#                                        timestamp.url), Kamu SM one for zd.kamusm.gov.tr on $KAMUSM_PORT (default 80,
#                                        needs root; customer no 42, password 1234), reached through stubs/hosts
#   stubs/java/stubs/WebIsgSunucusu.java  webİSG remote-signing queue (HTTPS, port $WEBISG_PORT, default any free one;
#       sign-in TC 10000000146, password $WEBISG_SIFRE default "ibys"; timestamps proxied to $WEBISG_TSA, default the open TSA stand-in)
#   stubs/java/stubs/SgkMedulaStub.java  SGK Medula e-reçete SOAP service, TLS on 127.0.0.1:443 (needs root);
#                                        SGK's host names reach it through stubs/hosts (-Djdk.net.hosts.file)
#   stubs/java/stubs/LogUploadReceiver.java  support server for "Log Gönder" (https; stores attachments in $DIR/log-uploads)
#   stubs/java/stubs/UpdateManifestServer.java  update server: version.json with the SHA-256 of the jar and the Java runtime
# Files go to $STUB_DIR (default target/stubs); extra arguments go to the program (e.g. --server.port=0).
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=${STUB_DIR:-target/stubs}
mkdir -p "$DIR" && DIR=$(cd "$DIR" && pwd)
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
[ -s target/test-classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt
CP="target/test-classes:target/classes:$(cat target/test-classpath.txt)"
STUB_JAVA=(java --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED -cp "$CP")

IPTAL_PORT=${IPTAL_PORT:-8091}
# certificates made here carry the OCSP/CRL/issuer addresses of IptalSunucusu
"${STUB_JAVA[@]}" -Dtestpki.iptalAdresi="http://localhost:$IPTAL_PORT" stubs.TestPki "$DIR"

# Stand-in servers run in the background and stop with this script.
PIDS=()
trap 'for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null || true; done' EXIT

"${STUB_JAVA[@]}" stubs.IptalSunucusu "$DIR" "$IPTAL_PORT" &
PIDS+=($!)

ZD_PORT=${ZD_PORT:-8092}
"${STUB_JAVA[@]}" stubs.ZamanDamgasiSunucusu "$DIR" "$ZD_PORT" &
PIDS+=($!)
"${STUB_JAVA[@]}" stubs.ZamanDamgasiSunucusu "$DIR" "${KAMUSM_PORT:-80}" 42 1234 1000 &
PIDS+=($!)

rm -f "$DIR/license-portal.txt"
"${STUB_JAVA[@]}" stubs.LicensePortalStub >"$DIR/license-portal.txt" &
PIDS+=($!)
until grep -qs http "$DIR/license-portal.txt"; do kill -0 "${PIDS[-1]}"; sleep 0.2; done
cat "$DIR/license-portal.txt"

rm -f "$DIR/webisg.txt"
"${STUB_JAVA[@]}" stubs.WebIsgSunucusu "$DIR" "${WEBISG_PORT:-0}" 10000000146 "${WEBISG_SIFRE:-ibys}" "${WEBISG_TSA:-http://127.0.0.1:$ZD_PORT/tsa}" \
    >"$DIR/webisg.txt" &
PIDS+=($!)
until grep -qs curl "$DIR/webisg.txt"; do kill -0 "${PIDS[-1]}"; sleep 0.2; done
cat "$DIR/webisg.txt"

rm -f "$DIR/sgk.txt"
"${STUB_JAVA[@]}" stubs.SgkMedulaStub "$DIR" >"$DIR/sgk.txt" &
PIDS+=($!)
until grep -qs https "$DIR/sgk.txt"; do kill -0 "${PIDS[-1]}"; sleep 0.2; done
cat "$DIR/sgk.txt"

# https stand-ins on free ports; each prints its address
https_stub() { # <output file> <class> <args...>
    local out=$1; shift
    rm -f "$out"
    "${STUB_JAVA[@]}" "$@" >"$out" &
    PIDS+=($!)
    until grep -qs https "$out"; do kill -0 "${PIDS[-1]}"; sleep 0.2; done
    cat "$out"
}
https_stub "$DIR/log-upload.txt" stubs.LogUploadReceiver "$DIR" "$DIR/log-uploads"
RUNTIME_RELEASE=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/release
https_stub "$DIR/update.txt" stubs.UpdateManifestServer "$DIR" "${UPDATE_ID:-2.0.0}" target/signer-2.0.0.jar "$RUNTIME_RELEASE"

java -Djavax.net.ssl.trustStore="$DIR/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Djdk.net.hosts.file=stubs/hosts \
    -Djalvator.certUrl.hosts=localhost -Djalvator.certUrl.allowLocal=true \
    -jar target/signer-2.0.0.jar --app.pkcs11.libraries=/usr/lib/softhsm/libsofthsm2.so \
    --app.license.allowInsecureUrl=true --timestamp.url="http://127.0.0.1:$ZD_PORT/tsa" \
    --app.support.logUploadEnabled=true --app.support.logUploadUrl="$(grep -o 'https://[^ ]*' "$DIR/log-upload.txt")" \
    --app.update.watch.manifestUrls="$(grep -o 'https://[^ ]*' "$DIR/update.txt")" "$@"
