# Stand-in for the rooted tablet: shared part of the pm/cmd/settings/logcat stand-ins.
# The device state lives in $SS_DEVICE_STATE (default /tmp/ss-device) instead of a real device.
STATE="${SS_DEVICE_STATE:-/tmp/ss-device}"
mkdir -p "$STATE"
# log TAG MSG: one line in the stand-in's log, which `logcat` prints.
log() { echo "$(date '+%m-%d %H:%M:%S.000') W/$1: $2" >> "$STATE/logcat.log"; }
