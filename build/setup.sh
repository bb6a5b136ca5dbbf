#!/usr/bin/env bash
# One-time machine setup (root, Debian 12): the tools build/android.sh needs.
set -euo pipefail
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res unzip
