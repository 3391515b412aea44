#!/usr/bin/env bash
# What Maven can't do alone: unpacks the AARs that maven-dependency-plugin copied out, puts their
# classes on the class paths, links the app's resources with theirs (aapt) into R classes and
# target/app.ap_ for Robolectric, and makes the stub server's self-signed certificate (stubs/).
set -e
cd "$(dirname "$0")/../target"
mkdir -p classes test-classes generated-sources/r
res=(-S ../src/main/res)
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
for aar in test-aar/*.aar; do
    unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d test-classes
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$packages" -J generated-sources/r -F app.ap_
javac -nowarn --release 8 -d classes $(find generated-sources/r -name R.java)
[ -f stub.p12 ] || keytool -genkeypair -keystore stub.p12 -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -validity 3650 -dname CN=apps.shopping-street.example -ext SAN=dns:apps.shopping-street.example
