#!/usr/bin/env bash
# Unpacks the AAR libraries (classes into target/classes, resources for aapt) and runs
# Debian's aapt to make R for com.NEWmobiAudit and each library, and target/resources.ap_.
set -euo pipefail
base="$1"; target="$2"
aars="$target/aars"; work="$target/aar-unpacked"
mkdir -p "$target/classes" "$target/generated-sources/r" "$work"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$work/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    # androidx resources clash with the support library's in aapt: keep their classes and R only
    case "$name" in androidx.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done
# androidx.test:monitor is served only as an AAR: its classes.jar goes on the test classpath
for aar in "$target"/test-aars/monitor-*.aar; do
    [ -f "$aar" ] && mkdir -p "$target/test-aars/monitor" && unzip -q -o -j "$aar" classes.jar -d "$target/test-aars/monitor"
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/assets" ] && assets=(-A "$base/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/AndroidManifest.xml" -S "$base/res" "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
