/*
 * Native side of the Linux port backends JNativeCommonPort4Linux{Serial,Parallel,USB,Ethernet}.
 * The build compiles this file once per backend with -DKIND=<Serial|Parallel|USB|Ethernet> and
 * -DKIND_ID=<0..3> into libNativeLinux<KIND>[_x64].so.
 *
 * Port names: /dev/ttyS... (portSettings "baud,parity,data,stop", e.g. "9600,N,8,1"; parity N, E,
 * O; every field may be left out, the default is 9600,N,8,1), /dev/parport... (ppdev; a device that
 * is no ppdev one, such as a pseudo-terminal, is read and written plainly), /dev/usb/lp..., and
 * SOCKET:<host>:<port>. Timeouts are milliseconds, never less than a second for a wait on the
 * printer. Status comes from the ESC/POS real-time requests DLE EOT n. Failures throw
 * JNativeSharedPortException with its tagged message.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <linux/parport.h>
#include <linux/ppdev.h>

#define K_SERIAL 0
#define K_PARALLEL 1
#define K_USB 2
#define K_ETHERNET 3

#define CAT2(a, b) a##b
#define CAT(a, b) CAT2(a, b)
#define FN(name) CAT(CAT(Java_com_dravalor_jpos_JNativePort_JNativeCommonPort4Linux, KIND), CAT(__1, name))

#define MAX_PORTS 16

typedef struct {
	jweak owner;		/* the Java port object; NULL for a free slot */
	int fd;
	int ppdev;
	pthread_mutex_t lock;	/* one request and its reply at a time */
} port_t;

/*
 * Each backend object loads its own copy of this library, and the JVM may bind its native methods
 * to different copies. So the first copy makes its symbols global (JNI_OnLoad), and these two,
 * being exported, are then the ones every later copy uses.
 */
port_t dravalor_jnative_ports[MAX_PORTS] = { [0 ... MAX_PORTS - 1] = { NULL, -1, 0, PTHREAD_MUTEX_INITIALIZER } };
pthread_mutex_t dravalor_jnative_table = PTHREAD_MUTEX_INITIALIZER;
#define ports dravalor_jnative_ports
#define table dravalor_jnative_table

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	Dl_info info;
	if (dladdr((void *)&dravalor_jnative_ports, &info) && info.dli_fname)
		dlopen(info.dli_fname, RTLD_NOW | RTLD_NOLOAD | RTLD_GLOBAL);
	return JNI_VERSION_1_6;
}

static void fail(JNIEnv *env, const char *tag, const char *fmt, ...)
{
	char msg[512];
	int n = snprintf(msg, sizeof msg, "%-29s", tag);
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg + n, sizeof msg - n, fmt, ap);
	va_end(ap);
	jclass cls = (*env)->FindClass(env, "com/dravalor/jpos/JNativePort/JNativeSharedPortException");
	if (cls)
		(*env)->ThrowNew(env, cls, msg);
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int wait_ms(jlong timeout)
{
	return timeout < 1000 ? 1000 : timeout > 3600000 ? 3600000 : (int)timeout;
}

/* The locked port of this Java object, or NULL. */
static port_t *find(JNIEnv *env, jobject self)
{
	for (int i = 0; i < MAX_PORTS; i++) {
		port_t *p = &ports[i];
		pthread_mutex_lock(&table);
		int mine = p->owner && (*env)->IsSameObject(env, p->owner, self);
		pthread_mutex_unlock(&table);
		if (!mine)
			continue;
		pthread_mutex_lock(&p->lock);
		if (p->fd >= 0 && (*env)->IsSameObject(env, p->owner, self))
			return p;
		pthread_mutex_unlock(&p->lock);
	}
	return NULL;
}

/* The locked port of this Java object, or NULL with PORT_NOT_OPENED thrown. */
static port_t *acquire(JNIEnv *env, jobject self)
{
	port_t *p = find(env, self);
	if (!p)
		fail(env, "PORT_NOT_OPENED", "The port is not opened");
	return p;
}

/* Waits for the port to become ready for events; ppdev has no usable poll, so it only sleeps. */
static int ready(port_t *p, short events, long long deadline)
{
	long long left = deadline - now_ms();
	if (left <= 0)
		return 0;
	if (p->ppdev) {
		usleep(10000);
		return 1;
	}
	struct pollfd pfd = { p->fd, events, 0 };
	return poll(&pfd, 1, (int)left) != 0;
}

static ssize_t raw_read(port_t *p, unsigned char *buf, size_t n)
{
	if (!p->ppdev)
		return read(p->fd, buf, n);
	int mode = IEEE1284_MODE_NIBBLE;
	if (ioctl(p->fd, PPNEGOT, &mode) < 0)
		return -1;
	ssize_t r = read(p->fd, buf, n);
	int err = errno;
	mode = IEEE1284_MODE_COMPAT;
	ioctl(p->fd, PPNEGOT, &mode);
	errno = err;
	return r;
}

/* Writes all n bytes; returns the count written before the timeout, or -1 with an exception. */
static int put(JNIEnv *env, port_t *p, const unsigned char *buf, int n, jlong timeout)
{
	int done = 0;
	long long deadline = now_ms() + wait_ms(timeout);
	while (done < n) {
		ssize_t r = KIND_ID == K_ETHERNET ? send(p->fd, buf + done, n - done, MSG_NOSIGNAL)
				: write(p->fd, buf + done, n - done);
		if (r > 0) {
			done += r;
			deadline = now_ms() + wait_ms(timeout);
		} else if (r < 0 && errno != EAGAIN && errno != EINTR) {
			if (errno == EPIPE || errno == ECONNRESET)
				fail(env, "DEVICE_CONNECTION_CLOSED", "The printer closed the connection");
			else
				fail(env, "COMM_FAILURE", "write: %s", strerror(errno));
			return -1;
		} else if (!ready(p, POLLOUT, deadline)) {
			break;
		}
	}
	return done;
}

/* Reads what arrives, up to n bytes, waiting up to the timeout for the first; -1 with an exception. */
static int get(JNIEnv *env, port_t *p, unsigned char *buf, int n, jlong timeout, int all)
{
	int done = 0;
	long long deadline = now_ms() + wait_ms(timeout);
	while (done < n) {
		ssize_t r = raw_read(p, buf + done, n - done);
		if (r > 0) {
			done += r;
			if (!all)
				break;
		} else if (r == 0 && KIND_ID == K_ETHERNET) {
			fail(env, "DEVICE_CONNECTION_CLOSED", "The printer closed the connection");
			return -1;
		} else if (r < 0 && errno != EAGAIN && errno != EINTR) {
			fail(env, "COMM_FAILURE", "read: %s", strerror(errno));
			return -1;
		} else if (!ready(p, POLLIN, deadline)) {
			break;
		}
	}
	return done;
}

/* Sends the DLE EOT n requests and reads their replies, one byte each. */
static int status(JNIEnv *env, port_t *p, const unsigned char *ns, int count, unsigned char *reply, jlong timeout)
{
	unsigned char req[12], junk[256];
	while (raw_read(p, junk, sizeof junk) > 0)
		;	/* replies that came too late for an earlier request */
	for (int i = 0; i < count; i++) {
		req[3 * i] = 0x10;
		req[3 * i + 1] = 0x04;
		req[3 * i + 2] = ns[i];
	}
	int r = put(env, p, req, 3 * count, timeout);
	if (r >= 0 && r < 3 * count) {
		fail(env, "COMM_FAILURE", "The status request could not be sent");
		return -1;
	}
	if (r < 0 || (r = get(env, p, reply, count, timeout, 1)) < 0)
		return -1;
	if (r < count) {
		fail(env, "COMM_FAILURE", "The printer did not answer the status request");
		return -1;
	}
	return 0;
}

static int serial_setup(JNIEnv *env, int fd, const char *settings)
{
	static const struct { long baud; speed_t speed; } speeds[] = {
		{ 1200, B1200 }, { 2400, B2400 }, { 4800, B4800 }, { 9600, B9600 }, { 19200, B19200 },
		{ 38400, B38400 }, { 57600, B57600 }, { 115200, B115200 }, { 230400, B230400 }
	};
	struct termios tio;
	char field[4][16] = { "9600", "N", "8", "1" }, *end;
	const char *s = settings ? settings : "";
	for (int i = 0; i < 4 && *s; i++) {
		size_t len = strcspn(s, ",");
		if (len >= sizeof field[i])
			goto malformed;
		if (len > 0)
			snprintf(field[i], sizeof field[i], "%.*s", (int)len, s);
		s += len + (s[len] == ',');
	}
	long baud = strtol(field[0], &end, 10);
	speed_t speed = 0;
	for (size_t i = 0; i < sizeof speeds / sizeof speeds[0]; i++)
		if (speeds[i].baud == baud && !*end)
			speed = speeds[i].speed;
	char parity = field[1][0] & ~0x20;
	int bits = atoi(field[2]), stop = atoi(field[3]);
	if (*s || !speed || field[1][1] || !strchr("NEO", parity) || bits < 5 || bits > 8 || stop < 1 || stop > 2)
		goto malformed;
	if (tcgetattr(fd, &tio) < 0) {
		fail(env, "CAN_NOT_OPEN_DEVICE", "Not a serial port: %s", strerror(errno));
		return -1;
	}
	cfmakeraw(&tio);
	cfsetispeed(&tio, speed);
	cfsetospeed(&tio, speed);
	tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
	tio.c_cflag |= CLOCAL | CREAD | (bits == 5 ? CS5 : bits == 6 ? CS6 : bits == 7 ? CS7 : CS8);
	tio.c_cflag |= (parity == 'E' ? PARENB : parity == 'O' ? PARENB | PARODD : 0) | (stop == 2 ? CSTOPB : 0);
	if (tcsetattr(fd, TCSANOW, &tio) < 0) {
		fail(env, "CAN_NOT_OPEN_DEVICE", "tcsetattr: %s", strerror(errno));
		return -1;
	}
	return 0;
malformed:
	fail(env, "PORT_SETTINGS_MALFORMED", "Expected baud,parity,data,stop (e.g. 9600,N,8,1): %s", settings);
	return -1;
}

static int connect_socket(JNIEnv *env, const char *name)
{
	char host[256];
	const char *spec = name + strlen("SOCKET:"), *colon = strrchr(spec, ':');
	const char *service = colon ? colon + 1 : "9100";
	snprintf(host, sizeof host, "%.*s", colon ? (int)(colon - spec) : (int)strlen(spec), spec);
	struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *ai, *a;
	int rc = getaddrinfo(host, service, &hints, &ai);
	if (rc) {
		fail(env, "CAN_NOT_OPEN_DEVICE", "%s: %s", name, gai_strerror(rc));
		return -1;
	}
	int fd = -1, err = 0;
	for (a = ai; a && fd < 0; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype | SOCK_NONBLOCK | SOCK_CLOEXEC, a->ai_protocol);
		if (fd < 0)
			continue;
		struct pollfd pfd = { fd, POLLOUT, 0 };
		socklen_t len = sizeof err;
		if (connect(fd, a->ai_addr, a->ai_addrlen) < 0 && (errno != EINPROGRESS
				|| poll(&pfd, 1, 5000) <= 0 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0 || err)) {
			err = err ? err : errno ? errno : ETIMEDOUT;
			close(fd);
			fd = -1;
		}
	}
	freeaddrinfo(ai);
	if (fd < 0) {
		fail(env, "CAN_NOT_OPEN_DEVICE", "%s: %s", name, strerror(err));
		return -1;
	}
	int one = 1;
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
	return fd;
}

JNIEXPORT jlong JNICALL FN(openPort)(JNIEnv *env, jobject self, jstring jname, jstring jsettings)
{
	if (!jname) {
		fail(env, "CAN_NOT_OPEN_DEVICE", "No port name");
		return -1;
	}
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	const char *settings = jsettings ? (*env)->GetStringUTFChars(env, jsettings, NULL) : NULL;
	int fd, ppdev = 0;
	if (KIND_ID == K_ETHERNET) {
		fd = connect_socket(env, name);
	} else if ((fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK | O_CLOEXEC)) < 0) {
		fail(env, "CAN_NOT_OPEN_DEVICE", "%s: %s", name, strerror(errno));
	} else if (KIND_ID == K_PARALLEL && ioctl(fd, PPCLAIM) == 0) {
		int mode = IEEE1284_MODE_COMPAT;
		ioctl(fd, PPSETMODE, &mode);
		ppdev = 1;
	} else if (KIND_ID == K_SERIAL ? serial_setup(env, fd, settings) < 0 : 0) {
		close(fd);
		fd = -1;
	} else if (KIND_ID != K_SERIAL && isatty(fd)) {
		struct termios tio;	/* a terminal standing in for the device: pass bytes unchanged */
		if (tcgetattr(fd, &tio) == 0) {
			cfmakeraw(&tio);
			tcsetattr(fd, TCSANOW, &tio);
		}
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (settings)
		(*env)->ReleaseStringUTFChars(env, jsettings, settings);
	if (fd < 0)
		return -1;
	pthread_mutex_lock(&table);
	for (int i = 0; i < MAX_PORTS; i++) {
		if (!ports[i].owner) {
			ports[i].owner = (*env)->NewWeakGlobalRef(env, self);
			ports[i].fd = fd;
			ports[i].ppdev = ppdev;
			pthread_mutex_unlock(&table);
			return 0;
		}
	}
	pthread_mutex_unlock(&table);
	if (ppdev)
		ioctl(fd, PPRELEASE);
	close(fd);
	fail(env, "TOO_MANY_PORTS_ALREADY_OPENED", "At most %d ports of this kind can be open", MAX_PORTS);
	return -1;
}

JNIEXPORT jlong JNICALL FN(claim)(JNIEnv *env, jobject self, jlong timeout, jboolean blocking)
{
	port_t *p = acquire(env, self);
	if (!p)
		return -1;
	pthread_mutex_unlock(&p->lock);
	return 0;
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jobject self)
{
	port_t *p = acquire(env, self);
	if (p)
		pthread_mutex_unlock(&p->lock);
}

/* Closing a port that is closed already does nothing: the service closes after deleteReference. */
JNIEXPORT void JNICALL FN(closePort)(JNIEnv *env, jobject self)
{
	port_t *p = find(env, self);
	if (!p)
		return;
	if (p->ppdev)
		ioctl(p->fd, PPRELEASE);
	close(p->fd);
	p->fd = -1;
	p->ppdev = 0;
	pthread_mutex_lock(&table);
	(*env)->DeleteWeakGlobalRef(env, p->owner);
	p->owner = NULL;
	pthread_mutex_unlock(&table);
	pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jint JNICALL FN(readData)(JNIEnv *env, jobject self, jbyteArray b, jint size, jlong timeout)
{
	jsize len = (*env)->GetArrayLength(env, b);
	int n = size < 0 || size > len ? len : size;
	unsigned char *buf = malloc(n ? n : 1);
	port_t *p = buf ? acquire(env, self) : NULL;
	if (!p) {
		free(buf);
		return 0;
	}
	int r = get(env, p, buf, n, timeout, 0);
	pthread_mutex_unlock(&p->lock);
	if (r > 0)
		(*env)->SetByteArrayRegion(env, b, 0, r, (jbyte *)buf);
	free(buf);
	return r < 0 ? 0 : r;
}

JNIEXPORT jint JNICALL FN(writeData)(JNIEnv *env, jobject self, jbyteArray b, jint size, jlong timeout)
{
	jsize len = (*env)->GetArrayLength(env, b);
	int n = size < 0 || size > len ? len : size;
	jbyte *buf = (*env)->GetByteArrayElements(env, b, NULL);
	port_t *p = buf ? acquire(env, self) : NULL;
	int r = p ? put(env, p, (unsigned char *)buf, n, timeout) : 0;
	if (p)
		pthread_mutex_unlock(&p->lock);
	if (buf)
		(*env)->ReleaseByteArrayElements(env, b, buf, JNI_ABORT);
	return r < 0 ? 0 : r;
}

/* 0 ready, 1 cover open, 2 receipt paper empty, 4 printer error, 8 offline, 16 paper near end. */
JNIEXPORT jint JNICALL FN(getPrinterStatus)(JNIEnv *env, jobject self, jlong timeout)
{
	static const unsigned char ns[] = { 1, 2, 3, 4 };
	unsigned char s[4];
	port_t *p = acquire(env, self);
	if (!p)
		return -1;
	int r = status(env, p, ns, 4, s, timeout);
	pthread_mutex_unlock(&p->lock);
	if (r < 0)
		return -1;
	if (s[1] & 0x04)
		return 1;
	if ((s[1] & 0x20) || (s[3] & 0x60))
		return 2;
	if (s[2] & 0x68)
		return 4;
	if (s[0] & 0x08)
		return 8;
	if (s[3] & 0x0C)
		return 16;
	return 0;
}

/* 1 while the drawer is open (DLE EOT 1, bit 2), else 0. */
JNIEXPORT jint JNICALL FN(getCashDrawerStatus)(JNIEnv *env, jobject self, jlong timeout)
{
	static const unsigned char n1[] = { 1 };
	unsigned char s;
	port_t *p = acquire(env, self);
	if (!p)
		return -1;
	int r = status(env, p, n1, 1, &s, timeout);
	pthread_mutex_unlock(&p->lock);
	return r < 0 ? -1 : (s & 0x04) != 0;
}

/* ESC p m t1 t2: the kick-out pulse on pin 2 (m = 0) or pin 5 (m = 1), times in 2 ms units. */
JNIEXPORT jint JNICALL FN(OpenDrawer)(JNIEnv *env, jobject self, jlong pin, jlong onMs, jlong offMs)
{
	unsigned char cmd[5] = { 0x1B, 'p', pin == 5 ? 1 : 0,
			onMs / 2 > 255 ? 255 : onMs < 2 ? 1 : onMs / 2, offMs / 2 > 255 ? 255 : offMs < 2 ? 1 : offMs / 2 };
	port_t *p = acquire(env, self);
	if (!p)
		return -1;
	int r = put(env, p, cmd, sizeof cmd, 0);
	pthread_mutex_unlock(&p->lock);
	if (r >= 0 && r < (int)sizeof cmd)
		fail(env, "COMM_FAILURE", "The drawer command could not be sent");
	return r == sizeof cmd ? 0 : -1;
}

/* Returns the drawer status; with waitForDrawerClose, only once the drawer is closed. */
JNIEXPORT jint JNICALL FN(WaitForUntilDrawerClose)(JNIEnv *env, jobject self, jboolean waitForClose)
{
	jint s;
	while ((s = FN(getCashDrawerStatus)(env, self, 0)) == 1 && waitForClose)
		usleep(100000);
	return s;
}

/* True once the port has handed on all that was sent, false at the timeout. */
JNIEXPORT jboolean JNICALL FN(WaitForCompletePrinting)(JNIEnv *env, jobject self, jlong timeout)
{
	long long deadline = now_ms() + (timeout < 0 ? 0 : timeout);
	for (;;) {
		int queued = 0;
		port_t *p = acquire(env, self);
		if (!p)
			return JNI_FALSE;
		if (p->ppdev || ioctl(p->fd, TIOCOUTQ, &queued) < 0)
			queued = 0;
		pthread_mutex_unlock(&p->lock);
		if (queued == 0)
			return JNI_TRUE;
		if (now_ms() >= deadline)
			return JNI_FALSE;
		usleep(10000);
	}
}
