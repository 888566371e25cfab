#!/usr/bin/env bash
# Builds the native stand-ins in stubs/native into target/native, and links there the Debian
# libraries that the app loads by name (libcrypto from libssl-dev, libsqlcipher from libsqlcipher-dev).
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1/native
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
inc=(-I"$jdk/include" -I"$jdk/include/linux")
gcc -shared -fPIC -O2 "${inc[@]}" -o "$out/libjniopus.so" stubs/native/jniopus.c -lopus
gcc -shared -fPIC -O2 -o "$out/libjnivp.so" stubs/native/jnivp.c
libdir=/usr/lib/$(gcc -print-multiarch)
ln -sf "$libdir/libcrypto.so" "$out/libcrypto.so"
ln -sf "$libdir/libsqlcipher.so" "$out/libsqlcipher.so"
