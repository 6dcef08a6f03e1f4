#!/usr/bin/env python3
"""Stand-in for the classroom console's WebSocket signalling (the console is not rebuilt here).

Serves WebSocket clients on 127.0.0.1:PORT: each line of standard input is sent to the connected
clients as one text message (for example {"type":"call"}), and each text message that arrives is
printed as one line: ws TEXT.

Usage: python3 wsconsole.py PORT
"""
import base64
import hashlib
import socket
import struct
import sys
import threading

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
clients = []


def frame(opcode, payload):
    head = bytes([0x80 | opcode])
    if len(payload) < 126:
        head += bytes([len(payload)])
    elif len(payload) < 65536:
        head += bytes([126]) + struct.pack(">H", len(payload))
    else:
        head += bytes([127]) + struct.pack(">Q", len(payload))
    return head + payload


def read_exactly(conn, n):
    data = b""
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


def serve(conn):
    request = b""
    while b"\r\n\r\n" not in request:
        request += read_exactly(conn, 1)
    key = next(line.split(":", 1)[1].strip() for line in request.decode().split("\r\n")
               if line.lower().startswith("sec-websocket-key:"))
    accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
    conn.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                  "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
    clients.append(conn)
    try:
        while True:
            first, second = read_exactly(conn, 2)
            length = second & 0x7F
            if length == 126:
                length = struct.unpack(">H", read_exactly(conn, 2))[0]
            elif length == 127:
                length = struct.unpack(">Q", read_exactly(conn, 8))[0]
            mask = read_exactly(conn, 4) if second & 0x80 else b"\0\0\0\0"
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(read_exactly(conn, length)))
            opcode = first & 0x0F
            if opcode == 1:
                print("ws " + payload.decode("utf-8", "replace"), flush=True)
            elif opcode == 9:
                conn.sendall(frame(10, payload))
            elif opcode == 8:
                conn.sendall(frame(8, payload[:2]))
                break
    except (ConnectionError, OSError):
        pass
    finally:
        clients.remove(conn)
        conn.close()


def accept(server):
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve, args=(conn,), daemon=True).start()


server = socket.create_server(("127.0.0.1", int(sys.argv[1])))
threading.Thread(target=accept, args=(server,), daemon=True).start()
for line in sys.stdin:
    for conn in list(clients):
        conn.sendall(frame(1, line.rstrip("\n").encode("utf-8")))
