#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs in target/aars onto the class path,
# then makes every R and the resource package with aapt, and tells Robolectric where they are.
set -euo pipefail
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes/com/android/tools
res=()
pkgs=()
for a in $t/aars/*.aar; do
	d=$t/aar/$(basename "$a" .aar)
	unzip -qo "$a" -d "$d"
	for j in "$d"/classes.jar "$d"/libs/*.jar; do
		if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
	done
	if [ -d "$d/res" ]; then
		# aapt v1 reads neither <id> tags nor android:lStar (API 31, newer than framework-res here).
		find "$d/res" -name 'values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
			-e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
		res+=(-S "$d/res")
	fi
	pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# copy-dependencies leaves older AARs behind, whose resources would clash on the next run.
rm -rf $t/aars
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
	-M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.talmevik\n' \
	"$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/classes/com/android/tools/test_config.properties
