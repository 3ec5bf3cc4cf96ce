#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory. It puts the AARs' classes on the
# class path, makes R and the resource apk with Debian's aapt, points Robolectric at them, and
# builds the native recorder record-stream2 on Debian's FFmpeg.
set -euo pipefail
B="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/aars" "$B/generated-sources/r" "$B/native"

# 1. AARs: classes.jar (and libs/*.jar) into classes, or test-classes for the test-only ones.
res_args=()
packages=()
IFS=":" read -r -a aars < "$B/aars.txt" || true
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$B/aars/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        dest="$B/classes"
        case "$aar" in */androidx/test/*) dest="$B/test-classes" ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
        done
        # Debian's aapt (v1) does not read <id name="x"/> in values files.
        if [ -d "$dir/res" ]; then
            { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        fi
    fi
    case "$aar" in */androidx/test/*) continue ;; esac
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages+=("$pkg")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

# 2. R for the app and every library package, and the resource apk that Robolectric reads.
extra="$(IFS=':'; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$B/generated-sources/r" \
    -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=kr.co.torrorex.ipcamViewer
EOF

# 3. The native recorder, and the FFmpeg names that RecordVideo loads, on this machine's FFmpeg.
if [ -f "$ROOT/src/main/c/record-stream2.c" ]; then
    JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" \
        "$ROOT/src/main/c/record-stream2.c" \
        $(pkg-config --cflags --libs libavformat libavcodec libavutil) \
        -o "$B/native/librecord-stream2.so"
    libdir="$(pkg-config --variable=libdir libavutil)"
    for pair in avutil-56:avutil swscale-5:swscale swresample-3:swresample avcodec-58:avcodec \
                avformat-58:avformat avfilter-7:avfilter avdevice-58:avdevice; do
        ln -sf "$libdir/lib${pair#*:}.so" "$B/native/lib${pair%%:*}.so"
    done
fi
