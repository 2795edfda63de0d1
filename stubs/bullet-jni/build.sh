#!/bin/sh
# Builds the stand-in for the native physics library that
# com.ixledex.physics.PhysicWorld loads: JNI glue in C++ over Debian's Bullet
# (libbullet-dev, HACD from libbullet-extras-dev) and Debian's meshoptimizer
# (libmeshoptimizer-dev). It writes
# OUTDIR/libbullet-jni64.so, the name System.loadLibrary("bullet-jni64") looks for
# on 64-bit machines (x86_64, aarch64), and libbullet-jni.so beside it for the
# 32-bit ones. Put OUTDIR on java.library.path.
#
# Usage: stubs/bullet-jni/build.sh OUTDIR
set -e

OUT="${1:?usage: $0 OUTDIR}"
SRC="$(cd "$(dirname "$0")" && pwd)"

# JNI headers: $JAVA_HOME, else the JDK of the javac on the PATH.
if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
JNI_INCLUDES="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"

mkdir -p "$OUT"

# Rebuilt only when a source is newer than the library.
LIB="$OUT/libbullet-jni64.so"
if [ -f "$LIB" ] && [ -z "$(find "$SRC" -newer "$LIB" \( -name '*.cpp' -o -name '*.h' -o -name build.sh \))" ]; then
	exit 0
fi

# shellcheck disable=SC2046,SC2086
g++ -shared -fPIC -O2 -std=c++11 -o "$LIB" $JNI_INCLUDES $(pkg-config --cflags bullet) "$SRC"/*.cpp \
	-Wl,--no-undefined -lHACD -lmeshoptimizer $(pkg-config --libs bullet)

cp "$LIB" "$OUT/libbullet-jni.so"
