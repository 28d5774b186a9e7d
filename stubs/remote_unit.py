#!/usr/bin/env python3
"""Stand-in for the remote station's unit (a network device that can't be had here).

A plain unit that lets the app's code run against it: a SIP user agent that answers calls with a
digest challenge, a serial link to a plain radio that stores and reports its values, applies the
taps and UP/DN steps that the app sends and, with auto-info on, reports its changes unasked, and
RTP audio (a tone) while a call is up. It logs each SIP first line, each serial command and the
audio counts. remote-unit.sh starts it in a network namespace of its own.
"""
import argparse
import base64
import hashlib
import math
import os
import select
import socket
import struct
import time

# The values of the plain radio, by command; a command with parameters sets its value.
RADIO = {
    "PS": "1", "FA": "00014060000", "FB": "00007030000", "MD": "2", "FW": "0270", "FR": "0",
    "FT": "0", "AG": "127", "K3": "0", "AI": "0", "OM": "AP---F----01", "ST": "00",
    "SM": "0005", "PC": "050",
}

# UPn / DNn move FA by the step that n names, in Hz.
STEPS = [1, 10, 20, 50, 1000, 2000, 3000, 5000, 100, 200]
# The lower edges of the amateur bands, 160 m to 6 m, in Hz.
BANDS = [1800000, 3500000, 5351500, 7000000, 10100000, 14000000, 18068000, 21000000, 24890000, 28000000,
         50000000]

PTT_ON = 0x82
SAMPLES = 320


def log(text):
    print(time.strftime("%H:%M:%S ") + text, flush=True)


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


def alaw(sample):
    """One 16-bit sample to its G.711 A-law code."""
    magnitude = sample >> 3
    if magnitude >= 0:
        mask = 0xD5
    else:
        mask = 0x55
        magnitude = -magnitude - 1
    segment = 0
    while segment < 8 and magnitude > (0x20 << segment) - 1:
        segment += 1
    if segment >= 8:
        return 0x7F ^ mask
    step = (magnitude >> 1) if segment < 2 else (magnitude >> segment)
    return ((segment << 4) | (step & 0x0F)) ^ mask


TONE = bytes(alaw(int(8000 * math.sin(2 * math.pi * 1000 * i / 8000))) for i in range(SAMPLES))


def band(step):
    """FA at the lower edge of the band that is step bands up (or down) from FA's band."""
    current = max(sum(edge <= int(RADIO["FA"]) for edge in BANDS) - 1, 0)
    return "%011d" % BANDS[(current + step) % len(BANDS)]


def tap(command):
    """The values that a tap or an UP/DN command changes, by name; None for other commands."""
    if len(command) == 3 and command[:2] in ("UP", "DN") and command[2].isdigit():
        step = STEPS[int(command[2])] * (1 if command[:2] == "UP" else -1)
        return {"FA": "%011d" % (int(RADIO["FA"]) + step)}
    taps = {
        "SWT13": lambda: {"FB": RADIO["FA"]},  # A>B
        "SWT11": lambda: {"FA": RADIO["FB"], "FB": RADIO["FA"]},  # A/B
        "SWH13": lambda: {"FT": "0" if RADIO["FT"] == "1" else "1"},  # SPLIT
        "SWT10": lambda: {"FA": band(1)},  # band up
        "SWT09": lambda: {"FA": band(-1)},  # band down
    }
    return taps[command]() if command in taps else None


def headers(text):
    lines = text.split("\r\n")
    return lines[0], {line.split(":", 1)[0].strip(): line.split(":", 1)[1].strip()
                      for line in lines[1:] if ":" in line}


def digest_fields(value):
    fields = {}
    for part in value.split(" ", 1)[-1].split(","):
        if "=" in part:
            key, val = part.split("=", 1)
            fields[key.strip()] = val.strip().strip('"')
    return fields


class Unit:
    def __init__(self, args):
        self.password = args.password
        self.realm = "rrc"
        # A base64 nonce, padding and all, as many user agents give.
        self.nonce = base64.b64encode(os.urandom(8)).decode()
        self.sip = self.bind(args.sip_port)
        self.serial = self.bind(args.serial_port)
        self.audio = self.bind(args.audio_port)
        self.call_up = False
        self.audio_peer = None
        # The command byte and address that turned auto-info on, while it is on.
        self.auto_info = None
        self.seq = 0
        self.received = 0
        self.received_ptt = 0
        self.next_audio = 0.0

    @staticmethod
    def bind(port):
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind(("0.0.0.0", port))
        return sock

    def respond(self, request, code, text, source, challenge=False):
        first, head = request
        uri = first.split(" ")[1].split(":", 1)[-1]
        lines = ["SIP/2.0 %d %s" % (code, text), "Via: " + head.get("Via", ""),
                 "From: " + head.get("From", ""), "To: <sip:%s>;tag=unit" % uri,
                 "Call-ID: " + head.get("Call-ID", ""), "CSeq: " + head.get("CSeq", ""),
                 "User-Agent: remote-unit-stand-in"]
        if challenge:
            lines.append('WWW-Authenticate: Digest realm="%s", nonce="%s", algorithm=MD5' % (self.realm, self.nonce))
        self.sip.sendto(("\r\n".join(lines) + "\r\nContent-Length: 0\r\n\r\n").encode(), source)

    def on_sip(self, data, source):
        request = headers(data.decode(errors="replace"))
        first, head = request
        log("SIP %s from %s:%d" % (first, source[0], source[1]))
        method = first.split(" ")[0]
        if method == "INVITE":
            if "Authorization" not in head:
                self.respond(request, 401, "Unauthorized", source, challenge=True)
                return
            auth = digest_fields(head["Authorization"])
            ha1 = md5(auth.get("username", "") + ":" + self.realm + ":PASSWORD_SALT" + self.password)
            expected = md5(ha1 + ":" + self.nonce + ":" + md5("INVITE:" + auth.get("uri", "")))
            if auth.get("nonce") == self.nonce and auth.get("response") == expected:
                self.respond(request, 200, "OK", source)
            else:
                self.respond(request, 403, "Forbidden", source)
        elif method == "ACK":
            self.call_up = True
            self.audio_peer = None
            log("call up")
        elif method == "BYE":
            self.respond(request, 200, "OK", source)
            self.call_up = False
            log("call down")

    def on_serial(self, data, source):
        command_byte, payload = data[:1], data[1:]
        try:
            text = payload.decode("ascii")
            binary = not text.isprintable()
        except UnicodeDecodeError:
            binary = True
        if binary:
            log("SERIAL binary %d on %d: %s" % (len(payload), data[0], payload.hex()))
            return
        for command in text.split(";")[:-1] if text.endswith(";") else text.split(";"):
            name = next((n for n in RADIO if command.startswith(n)), None)
            log("SERIAL %s" % (command if command else "<empty>"))
            changes = tap(command)
            if changes is not None:
                self.change(changes)
            if name is None:
                continue
            if len(command) > len(name):
                self.change({name: command[len(name):]}, source)
                if name == "AI":
                    self.auto_info = (command_byte, source) if RADIO["AI"] != "0" else None
            answer = "%s%s;" % (name, RADIO[name])
            self.serial.sendto(command_byte + answer.encode(), source)

    def change(self, values, source=None):
        """Sets the radio's values. With auto-info on, each value that changes is also sent,
        unasked, to the address that turned it on, unless that address set it."""
        for name, value in values.items():
            if RADIO[name] == value:
                continue
            RADIO[name] = value
            if self.auto_info and source != self.auto_info[1]:
                log("AUTO-INFO %s%s" % (name, value))
                self.serial.sendto(self.auto_info[0] + ("%s%s;" % (name, value)).encode(), self.auto_info[1])

    def on_audio(self, data, source):
        self.audio_peer = source
        self.received += 1
        if len(data) > 13 and data[13] == PTT_ON:
            self.received_ptt += 1
        if self.received % 25 == 0:
            log("AUDIO received %d, with PTT %d" % (self.received, self.received_ptt))

    def send_audio(self):
        self.seq = (self.seq + 1) & 0xFFFF
        header = struct.pack(">BBHII", 0x80, 8, self.seq, int(time.time() * 8000) & 0xFFFFFFFF, 0x87654321)
        self.audio.sendto(header + bytes([0x00, 0x80, 0x40, 0x01]) + TONE, self.audio_peer)

    def run(self):
        log("unit up: SIP %d, audio %d, serial %d" % (self.sip.getsockname()[1], self.audio.getsockname()[1],
                                                       self.serial.getsockname()[1]))
        handlers = {self.sip: self.on_sip, self.serial: self.on_serial, self.audio: self.on_audio}
        while True:
            ready, _, _ = select.select(list(handlers), [], [], 0.01)
            for sock in ready:
                data, source = sock.recvfrom(2048)
                handlers[sock](data, source)
            now = time.monotonic()
            if self.call_up and self.audio_peer and now >= self.next_audio:
                self.send_audio()
                self.next_audio = max(self.next_audio + 0.04, now - 0.04)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--password", required=True)
    parser.add_argument("--sip-port", type=int, default=13000)
    parser.add_argument("--audio-port", type=int, default=13001)
    parser.add_argument("--serial-port", type=int, default=13002)
    Unit(parser.parse_args()).run()
