#!/usr/bin/env python3
"""Stand-in printer: NOT a real device. It plays an ESC/POS receipt printer with a cash drawer so that
the project's code and tests can run without hardware.

- keeps every byte it receives in a file (--out, default standin_printer.out);
- answers the real-time status requests DLE EOT n (n = 1 printer, 2 offline cause, 3 error cause,
  4 paper roll sensor) from its state: cover, paper end, paper near end, drawer (DLE EOT 1 bit 2);
- answers DLE EOT 5 with 0x04 cover open, 0x0C paper near end, 0x60 paper end (0x00 when none);
- answers the CPCL status request ESC f with one byte: 0x01 cover open, 0x02 paper end, 0x04 paper
  near end (0x00 when none);
- opens the drawer on ESC p m t1 t2 and closes it again 1.5 s later;
- listens on 127.0.0.1:--port (default 9100, 0 = any free) and on pseudo-terminals linked at each
  --link PATH (e.g. /dev/ttyS90, /dev/usb/lp90, /dev/parport90);
- a TCP connection that starts with "STANDIN-CTL " is a control command: "k=v ..." words set the
  state (cover, paperend, nearend, drawer: 1/0), and the reply is the state line.

    python3 standin_printer.py [--port N] [--out FILE] [--link PATH ...]
    python3 standin_printer.py --port N --set cover=1 [--set paperend=0 ...]   (from another shell)

Only DLE EOT n, ESC f and ESC p are recognised; the data of the bit image commands (ESC *, GS v 0, GS *,
GS ( and GS 8 L) is skipped, so that raster bytes are not taken for commands.
"""
import argparse, os, select, signal, socket, sys, time, tty

CTL = b"STANDIN-CTL "
KEYS = ("cover", "paperend", "nearend", "drawer")


class Printer:
	def __init__(self, out):
		self.state = dict.fromkeys(KEYS, 0)
		self.kicks = 0
		self.received = 0
		self.close_at = None
		self.out = open(out, "ab")

	def status(self, n):
		s = self.state
		if n == 1:
			return 0x12 | (0x04 if s["drawer"] else 0) | (0x08 if s["cover"] or s["paperend"] else 0)
		if n == 2:
			return 0x12 | (0x04 if s["cover"] else 0) | (0x20 if s["paperend"] else 0)
		if n == 4:
			return 0x12 | (0x0C if s["nearend"] else 0) | (0x60 if s["paperend"] else 0)
		if n == 5:
			return (0x04 if s["cover"] else 0) | (0x0C if s["nearend"] else 0) | (0x60 if s["paperend"] else 0)
		return 0x12

	def cpcl_status(self):
		s = self.state
		return (0x01 if s["cover"] else 0) | (0x02 if s["paperend"] else 0) | (0x04 if s["nearend"] else 0)

	def kick(self):
		self.kicks += 1
		self.state["drawer"] = 1
		self.close_at = time.time() + 1.5

	def line(self):
		s = " ".join("%s=%d" % (k, self.state[k]) for k in KEYS)
		return ("%s kicks=%d received=%d\n" % (s, self.kicks, self.received)).encode()


def command(buf, i):
	"""Length of the command at buf[i] and its kind, or None when more bytes are needed."""
	def need(n):
		return len(buf) - i >= n
	b = buf[i]
	if b == 0x10:
		if not need(3):
			return None
		return (3, "status") if buf[i + 1] == 0x04 else (1, None)
	if b == 0x1B:
		if not need(2):
			return None
		c = buf[i + 1]
		if c == ord("p"):
			return (5, "kick") if need(5) else None
		if c == ord("f"):
			return (2, "cpcl")
		if c == ord("*"):
			if not need(5):
				return None
			n = buf[i + 3] | buf[i + 4] << 8
			return (5 + n * (3 if buf[i + 2] >= 32 else 1), None)
		return (2, None)
	if b == 0x1D:
		if not need(2):
			return None
		c = buf[i + 1]
		if c == ord("v"):
			if not need(8):
				return None
			return (8 + (buf[i + 4] | buf[i + 5] << 8) * (buf[i + 6] | buf[i + 7] << 8), None)
		if c == ord("*"):
			return (4 + buf[i + 2] * buf[i + 3] * 8, None) if need(4) else None
		if c == ord("("):
			return (5 + (buf[i + 3] | buf[i + 4] << 8), None) if need(5) else None
		if c == ord("8"):
			return (7 + int.from_bytes(buf[i + 3:i + 7], "little"), None) if need(7) else None
		return (2, None)
	return (1, None)


class Channel:
	"""One byte stream from the host: a TCP connection or a pseudo-terminal."""
	def __init__(self, printer, fd, sock=None):
		self.printer, self.fd, self.sock = printer, fd, sock
		self.pending, self.skip = b"", 0
		self.ctl = None if sock else False   # None: not known yet whether it is a control connection

	def send(self, data):
		if self.sock:
			self.sock.sendall(data)
		else:
			os.write(self.fd, data)

	def feed(self, data):
		if self.ctl is None:
			self.pending += data
			if CTL.startswith(self.pending[:len(CTL)]) and len(self.pending) < len(CTL):
				return
			self.ctl = self.pending.startswith(CTL)
			data, self.pending = self.pending, b""
		if self.ctl:
			self.pending += data
			return
		p = self.printer
		p.out.write(data)
		p.out.flush()
		p.received += len(data)
		buf, i, replies = self.pending + data, 0, b""
		while i < len(buf):
			if self.skip:
				n = min(self.skip, len(buf) - i)
				self.skip -= n
				i += n
				continue
			cmd = command(buf, i)
			if cmd is None:
				break
			length, kind = cmd
			if kind == "status":
				replies += bytes([p.status(buf[i + 2])])
			elif kind == "cpcl":
				replies += bytes([p.cpcl_status()])
			elif kind == "kick":
				p.kick()
			n = min(length, len(buf) - i)
			self.skip = length - n
			i += n
		self.pending = buf[i:]
		if replies:
			self.send(replies)

	def control(self):
		"""Runs a complete control line; True when the connection is done."""
		if b"\n" not in self.pending:
			return False
		p = self.printer
		for word in self.pending[len(CTL):].split(b"\n")[0].decode().split():
			k, _, v = word.partition("=")
			if k in KEYS:
				p.state[k] = 1 if v.lower() in ("1", "on", "open", "true", "yes") else 0
				if k == "drawer":
					p.close_at = None
		self.send(p.line())
		return True


def serve(args):
	printer = Printer(args.out)
	srv = socket.socket()
	srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
	srv.bind(("127.0.0.1", args.port))
	srv.listen(16)
	channels = {}
	links = []

	signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
	try:
		for path in args.link:
			master, slave = os.openpty()
			tty.setraw(slave)
			os.set_blocking(master, False)
			if os.path.islink(path):
				os.unlink(path)
			os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
			os.symlink(os.ttyname(slave), path)
			links.append(path)
			channels[master] = Channel(printer, master)
			channels[master].slave = slave   # kept open so that the host closing its side is no hangup
		print("READY port=%d" % srv.getsockname()[1], flush=True)
		while True:
			ready = select.select([srv] + list(channels), [], [], 0.1)[0]
			if printer.close_at and time.time() >= printer.close_at:
				printer.state["drawer"], printer.close_at = 0, None
			done = []
			for fd in ready:
				if fd is srv:
					sock = srv.accept()[0]
					sock.setblocking(False)
					sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
					channels[sock.fileno()] = Channel(printer, sock.fileno(), sock)
					continue
				ch = channels[fd]
				while True:
					try:
						data = ch.sock.recv(65536) if ch.sock else os.read(fd, 65536)
					except (BlockingIOError, InterruptedError):
						break
					except OSError:
						data = b""
					if not data:
						done.append(ch)
						break
					ch.feed(data)
			# control commands after the data read in the same round, so a reply counts it
			for ch in list(channels.values()):
				if ch.ctl and ch.control():
					done.append(ch)
			for ch in done:
				if ch.sock and channels.pop(ch.fd, None):
					ch.sock.close()
	finally:
		for path in links:
			if os.path.islink(path):
				os.unlink(path)


def control(args):
	with socket.create_connection(("127.0.0.1", args.port)) as s:
		s.sendall(CTL + " ".join(args.set).encode() + b"\n")
		sys.stdout.write(s.makefile("rb").readline().decode())


if __name__ == "__main__":
	ap = argparse.ArgumentParser(description="Stand-in ESC/POS printer with cash drawer (not a real device)")
	ap.add_argument("--port", type=int, default=9100)
	ap.add_argument("--out", default="standin_printer.out")
	ap.add_argument("--link", action="append", default=[])
	ap.add_argument("--set", action="append", help="k=v: set state of a running stand-in (cover, paperend, nearend, drawer)")
	ap.add_argument("--state", action="store_true", help="print the state of a running stand-in")
	a = ap.parse_args()
	if a.set or a.state:
		a.set = a.set or []
		control(a)
	else:
		serve(a)
