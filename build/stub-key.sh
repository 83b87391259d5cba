#!/usr/bin/env bash
# Makes the stand-in back end's TLS key at build time (no key is committed): one PKCS12 store that
# the server serves from and the app trusts, for every host that stubs/hosts points at this machine.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
ks="$root/target/stub-key.p12"
[ -f "$ks" ] && exit 0
san=$(awk '!/^#/ && NF>1 {print "dns:"$2}' "$root/stubs/hosts" | paste -sd,)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit >/dev/null
