#!/usr/bin/env bash
# Stand-in for the vendor's update site, which can't be had here: serves the plain-text version
# file /versions/u7m-droid.latest on this machine. Usage: stubs/update-site.sh [version] [port]
set -euo pipefail
site=$(mktemp -d)
mkdir -p "$site/versions"
echo "${1:-1.0.1}" > "$site/versions/u7m-droid.latest"
exec python3 -m http.server "${2:-8080}" --bind 127.0.0.1 --directory "$site"
