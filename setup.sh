#!/usr/bin/env bash
# Loads the schema into the local MariaDB and makes the two keystores with the passwords the code has.
set -e
cd "$(dirname "$0")"
mysql -uroot < schema.sql
mkdir -p keys
make_keystore() {
    [ -f "keys/$1" ] || keytool -genkeypair -alias "${1%.keystore}" -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype pkcs12 \
        -keystore "keys/$1" -storepass "$2" -keypass "$2" >/dev/null 2>&1
}
make_keystore remote.keystore KEYSTORE_PASSWORD
make_keystore https.keystore KEYSTORE_PASSWORD_PLACEHOLDER
