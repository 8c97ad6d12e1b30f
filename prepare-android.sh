#!/usr/bin/env bash
# Build step (generate-sources): unpacks the Android libraries that maven-dependency-plugin copied
# to target/aar, puts their classes into target/classes, makes the R classes with aapt and tells
# Robolectric where the resources, manifest and assets are.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target="$base/target"
aar="$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r"

for file in "$aar"/*.aar; do
	name=$(basename "$file" .aar)
	rm -rf "$aar/$name"
	unzip -q -o "$file" -d "$aar/$name"
	# androidx.test:monitor is for the tests alone: surefire and the starts add its classes.jar
	if [ "$name" != monitor ]; then
		unzip -q -o "$aar/$name/classes.jar" -d "$target/classes"
	fi
done

rm -rf "$target/viewpagerindicator"
unzip -q -o "$aar/library.apklib" -d "$target/viewpagerindicator" \
	'res/*' 'src/com/viewpagerindicator/PageIndicator.java' 'src/com/viewpagerindicator/CirclePageIndicator.java'

aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" -S "$target/viewpagerindicator/res" -S "$aar/appcompat-v7/res" \
	-A "$base/src/main/assets" \
	--extra-packages com.peldelio.framework:android.support.v7.appcompat:com.viewpagerindicator \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
EOF
