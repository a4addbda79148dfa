#!/usr/bin/env bash
# Outside services of the price-label and POP printing that are not Java:
# - the printer: Debian's CUPS with its PDF printer (printer-driver-cups-pdf), its lpr (cups-bsd),
#   which Java's print jobs spool through, and a font with the Chinese glyphs the labels print.
#   Installs them where missing, starts the CUPS scheduler where it is not running and adds the queue
#   "PDF", which javax.print lists as a print service. What is printed to it lands as a PDF file in
#   the printing user's ~/PDF (cups-pdf's default).
# - the object store's address: CommonUtils.uploadHckjFileOss has its endpoint in the code; this
#   points that host name at this machine (/etc/hosts), where the object store stand-in
#   (stubs/java/standin/ObjectStoreServer.java) listens on port 80.
# Usage: bash stubs/printing.sh
set -euo pipefail
if ! command -v cupsd >/dev/null 2>&1 || ! command -v lpr >/dev/null 2>&1 || [ ! -e /usr/lib/cups/backend/cups-pdf ] \
		|| [ ! -e /usr/share/fonts/truetype/wqy/wqy-microhei.ttc ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q >/dev/null
	apt-get install -y -q --no-install-recommends cups cups-bsd printer-driver-cups-pdf fonts-wqy-microhei >/dev/null 2>&1
fi
if ! lpstat -r 2>/dev/null | grep -qx "scheduler is running"; then
	cupsd
	for i in $(seq 50); do lpstat -r 2>/dev/null | grep -qx "scheduler is running" && break; sleep 0.2; done
fi
if ! lpstat -v PDF >/dev/null 2>&1; then
	lpadmin -p PDF -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd -E 2>/dev/null
fi
cupsenable PDF
cupsaccept PDF
HCKJ_HOST=unite-view.oss-cn-shenzhen.aliyuncs.com
grep -q "[[:space:]]$HCKJ_HOST\$" /etc/hosts || echo "127.0.0.1 $HCKJ_HOST" >>/etc/hosts
