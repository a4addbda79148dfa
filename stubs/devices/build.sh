#!/usr/bin/env bash
# Builds the device stand-ins (stubs/devices/*.c, see each file's head) with gcc, under the names
# JNA looks up here: into target/devices (the program's JVM takes -Djna.library.path=target/devices),
# mwrf32.dll beside the program's classes (target/classes, the folder RfCardUtils loads it from) and,
# given an app folder, "posLib\WangShouYinDll64.dll" in it (the path WangPos loads).
# Usage: bash stubs/devices/build.sh [appDir]
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/devices
mkdir -p "$out" target/classes
build() {
	gcc -shared -fPIC -O2 -Wall -fvisibility=hidden -fexec-charset=GBK -o "$out/$2" "stubs/devices/$1"
}
build icbcmis.c 'libD:\icbcmis\ICBCMIS.dll.so'
build keeperclient.c 'libD:\icbcmis\KeeperClient.dll.so'
build mposcore.c 'libD:\icbc\MposCore.dll.so'
build landi.c 'libD:\landiccb\MisPos.dll.so'
build posinf.c 'libD:\gmc\posinf.dll.so'
build wangpos.c 'WangShouYinDll64.dll'
build mwrf32.c 'mwrf32.dll'
cp "$out/mwrf32.dll" target/classes/mwrf32.dll
if [ $# -gt 0 ]; then
	mkdir -p "$1"
	cp "$out/WangShouYinDll64.dll" "$1/posLib\\WangShouYinDll64.dll"
fi
