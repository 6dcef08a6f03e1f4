#!/usr/bin/env python3
"""Stand-in for the classroom console (a server that commands other machines, not rebuilt here).

It only listens: each datagram that reaches it on port 11000 (heartbeat) or 11033 (screen-cast
signalling) is printed as one line: console PORT SENDER TEXT.
"""
import selectors
import socket
import sys

selector = selectors.DefaultSelector()
for port in (11000, 11033):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind(("0.0.0.0", port))
    selector.register(sock, selectors.EVENT_READ, port)
while True:
    for key, _ in selector.select():
        data, sender = key.fileobj.recvfrom(65536)
        text = data.decode("utf-8", "replace").replace("\n", " ")
        print("console %d %s %s" % (key.data, sender[0], text), flush=True)
