#!/usr/bin/env bash
# What Maven can't do for this Android app; the pom runs it in generate-sources with the JDK's home:
# the AARs' classes go into target/classes, Debian's aapt links src/main/res, the AARs' res and
# src/main/assets into target/app.ap_ (read by Robolectric) and writes the libraries' R classes,
# and g++ builds libcheesewallet for this machine into target/native.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
java_home=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/native
res=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt v1 takes no <id name="x"/> shorthand
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets -F $t/app.ap_ -J $t/generated-sources/r \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.biometric:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# com.example.cheesewallet.R is committed
rm $t/generated-sources/r/com/example/cheesewallet/R.java
g++ -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    src/main/cpp/cheesewallet.cpp -o $t/native/libcheesewallet.so -lsecp256k1 -lcrypto
