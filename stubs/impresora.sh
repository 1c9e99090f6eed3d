#!/bin/sh
# Stand-in for the ticket printer: the real CUPS from Debian's packages, with a raw queue TICKET
# (the default printer) that sends each job to 127.0.0.1:9100, where socat appends it to OUTPUT.
# Usage, as root: sh stubs/impresora.sh [OUTPUT]   (default target/impresora.ps). Idempotent.
set -e
SALIDA=${1:-target/impresora.ps}
mkdir -p "$(dirname "$SALIDA")"
SALIDA="$(cd "$(dirname "$SALIDA")" && pwd)/$(basename "$SALIDA")"

if ! command -v cupsd >/dev/null || ! command -v lpadmin >/dev/null || ! command -v socat >/dev/null; then
    apt-get -qq update
    DEBIAN_FRONTEND=noninteractive apt-get -qq install -y cups cups-bsd socat
fi

if ! pgrep -x cupsd >/dev/null; then
    cupsd
fi
i=0
until lpstat -r >/dev/null 2>&1; do
    i=$((i + 1)); [ "$i" -le 50 ] || { echo "cupsd no arranca" >&2; exit 1; }
    sleep 0.2
done

if ! ss -ltn | grep -q '127.0.0.1:9100 '; then
    nohup socat -u TCP-LISTEN:9100,bind=127.0.0.1,reuseaddr,fork "OPEN:$SALIDA,creat,append" >/dev/null 2>&1 &
fi

lpadmin -p TICKET -E -v socket://127.0.0.1:9100 -m raw
lpadmin -d TICKET
