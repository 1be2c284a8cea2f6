#!/usr/bin/env bash
# Called by pom.xml (generate-sources): explodes the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes on the main or test class path, and makes R (the
# app's and each AAR's) and the resource package with Debian's aapt.
# Usage: build-android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)

explode() { # <aar folder> <classes folder>
    local aar name dir jar
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$target/aar/exploded/$name
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar" && rm -rf META-INF); fi
        done
    done
}
explode "$target/aar/main" "$target/classes"
explode "$target/aar/test" "$target/test-classes"

# aapt v1 finds androidx.core's attributes clashing with support-compat's: its res stays out,
# its R is still made.
res=(-S "$base/src/main/res")
packages=""
for aar in "$target"/aar/main/*.aar; do
    dir=$target/aar/exploded/$(basename "$aar" .aar)
    [ -s "$dir/R.txt" ] || continue
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    case "$dir" in *androidx.core.core) continue ;; esac
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    --extra-packages "${packages#:}" \
    -J "$target/generated-sources/r" -F "$target/goshipping.ap_"
