#!/usr/bin/env python3
"""Sends one classroom command as the console does: a UDP multicast packet to 238.168.100.2:11001
(u16 length, u16 0, i32 actionId, i32 actionParam, UTF-8 JSON, one trailing byte; little-endian),
with TTL 0 so that it stays on this machine.

Usage: python3 command.py ACTION_ID ACTION_PARAM [JSON]
"""
import socket
import struct
import sys

text = (sys.argv[3] if len(sys.argv) > 3 else "{}").encode("utf-8")
body = struct.pack("<Hii", 0, int(sys.argv[1]), int(sys.argv[2])) + text + b"\0"
packet = struct.pack("<H", len(body) + 2) + body
sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 0)
sock.sendto(packet, ("238.168.100.2", 11001))
