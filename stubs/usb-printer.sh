#!/bin/sh
# Stand-in USB printer: no USB bus exists on these machines. Lays out under ROOT what the Linux
# kernel shows for one usblp printer, with a FIFO as its node dev/usb/lp0: opened for reading and
# writing, it is a loopback printer that gives back what it is sent. WNPOSUSB finds it when the
# system property wnposusb.root names ROOT.
# Usage: sh stubs/usb-printer.sh ROOT VENDOR_ID PRODUCT_ID INTERFACE_NUMBER  (ids such as 0x04b8)
set -e
[ $# -eq 4 ] || { echo "usage: $0 ROOT VENDOR_ID PRODUCT_ID INTERFACE_NUMBER" >&2; exit 2; }
path="devices/pci0000:00/usb1/1-1"
device="$1/sys/$path"
interface="$device/1-1:1.$(($4))"
mkdir -p "$interface" "$1/sys/class/usbmisc/lp0" "$1/dev/usb"
printf '%04x\n' "$2" > "$device/idVendor"
printf '%04x\n' "$3" > "$device/idProduct"
printf '%02x\n' "$4" > "$interface/bInterfaceNumber"
ln -sfn "../../../$path/${interface##*/}" "$1/sys/class/usbmisc/lp0/device"
[ -p "$1/dev/usb/lp0" ] || mkfifo "$1/dev/usb/lp0"
