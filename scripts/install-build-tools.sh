#!/usr/bin/env bash
# Installs what the build needs beside Java and Maven: Debian's aapt and the Android 10
# framework resources that aapt links against.
set -euo pipefail
if [ -x /usr/bin/aapt ] && command -v unzip >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && command -v mvn >/dev/null; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q aapt android-framework-res maven unzip
