#!/bin/sh
# Stand-in for the device on the other end of the serial line: a pseudo-terminal at PATH
# (first argument, default /tmp/ttyModbus) that sends every byte it receives straight back.
# RXTX lists it when the system property gnu.io.rxtx.SerialPorts names PATH.
exec socat pty,raw,echo=0,link="${1:-/tmp/ttyModbus}" exec:cat
