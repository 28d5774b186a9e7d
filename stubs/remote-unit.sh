#!/usr/bin/env bash
# Starts and stops the stand-in remote unit (remote_unit.py) in a network namespace of its own:
# the app's Gateway binds the serial port number on all local addresses, and the unit listens on
# the same numbers. A veth pair on a private /30 joins the two; the unit routes back through it.
# Needs root and iproute2.
#
#   remote-unit.sh start [PASSWORD [SIP AUDIO SERIAL]]   prints the address to enter as SIP address
#   remote-unit.sh stop
#   remote-unit.sh run COMMAND...    starts the unit, runs COMMAND with UNIT_ADDRESS, UNIT_PASSWORD
#                                    and UNIT_LOG set, stops the unit, exits with COMMAND's status
set -u
NS=rrc-unit
HOST_IF=rrc-host0
UNIT_IF=rrc-unit0
HOST_IP=10.213.0.1
UNIT_IP=10.213.0.2
export UNIT_LOG=${UNIT_LOG:-/tmp/rrc-remote-unit.log}
PIDFILE=/tmp/rrc-remote-unit.pid
HERE=$(cd "$(dirname "$0")" && pwd)

stop() {
    [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null
    rm -f "$PIDFILE"
    ip link del "$HOST_IF" 2>/dev/null
    ip netns del "$NS" 2>/dev/null
    return 0
}

start() {
    stop
    ip netns add "$NS" || return 1
    ip link add "$HOST_IF" type veth peer name "$UNIT_IF" || return 1
    ip link set "$UNIT_IF" netns "$NS"
    ip addr add "$HOST_IP/30" dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" ip addr add "$UNIT_IP/30" dev "$UNIT_IF"
    ip netns exec "$NS" ip link set "$UNIT_IF" up
    ip netns exec "$NS" ip route add default via "$HOST_IP"
    ip netns exec "$NS" python3 "$HERE/remote_unit.py" --password "${1:-secret}" \
        --sip-port "${2:-13000}" --audio-port "${3:-13001}" --serial-port "${4:-13002}" >"$UNIT_LOG" 2>&1 &
    echo $! >"$PIDFILE"
    for _ in $(seq 50); do
        grep -q "unit up" "$UNIT_LOG" 2>/dev/null && break
        sleep 0.1
    done
    grep -q "unit up" "$UNIT_LOG" || { cat "$UNIT_LOG"; stop; return 1; }
    echo "$UNIT_IP"
}

case "${1:-}" in
    start) shift; start "$@" ;;
    stop) stop ;;
    run)
        shift
        export UNIT_PASSWORD=${UNIT_PASSWORD:-secret}
        export UNIT_ADDRESS
        UNIT_ADDRESS=$(start "$UNIT_PASSWORD") || { echo "remote unit did not start"; exit 1; }
        "$@"
        status=$?
        stop
        exit $status
        ;;
    *) echo "usage: $0 start [PASSWORD [SIP AUDIO SERIAL]] | stop | run COMMAND..." >&2; exit 2 ;;
esac
