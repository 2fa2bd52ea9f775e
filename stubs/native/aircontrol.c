#define _GNU_SOURCE
/* Stand-in of the device's second-screen control library that com.dalnorix.ott.AirControl loads:
 * start listens on 127.0.0.1, port AIR_CONTROL_PORT (default 18090), for phones; each line a phone
 * sends is one event, getEvent hands out the next one, and replyEvent writes the app's answer back
 * to the phone of the event handed out last, as one line {"id":..,"result":..,"type":"..","data":..}. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PHONES 8
#define LINE_MAX_LEN 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int started;
static int listen_fd = -1;
static int reply_fd = -1;
static struct phone {
	int fd;
	size_t len;
	char buf[LINE_MAX_LEN];
} phones[MAX_PHONES];

static void close_phone(struct phone *p) {
	if (p->fd == reply_fd) {
		reply_fd = -1;
	}
	close(p->fd);
	p->fd = -1;
	p->len = 0;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_setConfig(JNIEnv *env, jclass cls, jstring key, jstring value) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_start(JNIEnv *env, jclass cls, jint mode, jstring config) {
	const char *port = getenv("AIR_CONTROL_PORT");
	struct sockaddr_in addr = {0};
	int on = 1;
	pthread_mutex_lock(&lock);
	if (!started) {
		addr.sin_family = AF_INET;
		addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		addr.sin_port = htons(port ? atoi(port) : 18090);
		listen_fd = socket(AF_INET, SOCK_STREAM, 0);
		setsockopt(listen_fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
		if (listen_fd < 0 || bind(listen_fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(listen_fd, MAX_PHONES) != 0) {
			if (listen_fd >= 0) {
				close(listen_fd);
			}
			listen_fd = -1;
			pthread_mutex_unlock(&lock);
			return -1;
		}
		fcntl(listen_fd, F_SETFL, O_NONBLOCK);
		for (int i = 0; i < MAX_PHONES; i++) {
			phones[i].fd = -1;
			phones[i].len = 0;
		}
		started = 1;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_stop(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	if (started) {
		for (int i = 0; i < MAX_PHONES; i++) {
			if (phones[i].fd >= 0) {
				close_phone(&phones[i]);
			}
		}
		close(listen_fd);
		listen_fd = -1;
		started = 0;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_doAction(JNIEnv *env, jclass cls, jstring action, jstring params) {
	return started ? 0 : -1;
}

/* Takes in the phones that connected, reads what they sent, and hands out the first whole line. */
JNIEXPORT jstring JNICALL Java_com_dalnorix_ott_AirControl_getEvent(JNIEnv *env, jclass cls) {
	char line[LINE_MAX_LEN];
	int found = 0;
	pthread_mutex_lock(&lock);
	for (int fd; started && (fd = accept(listen_fd, NULL, NULL)) >= 0; ) {
		int i = 0;
		while (i < MAX_PHONES && phones[i].fd >= 0) {
			i++;
		}
		if (i == MAX_PHONES) {
			close(fd);
		} else {
			fcntl(fd, F_SETFL, O_NONBLOCK);
			phones[i].fd = fd;
		}
	}
	for (int i = 0; started && !found && i < MAX_PHONES; i++) {
		struct phone *p = &phones[i];
		char *end = NULL;
		while (p->fd >= 0 && (end = memchr(p->buf, '\n', p->len)) == NULL) {
			ssize_t n = p->len < sizeof(p->buf) ? recv(p->fd, p->buf + p->len, sizeof(p->buf) - p->len, 0) : 0;
			if (n > 0) {
				p->len += n;
			} else {
				if (n == 0 || errno != EAGAIN) {
					close_phone(p);
				}
				break;
			}
		}
		if (end != NULL) {
			size_t size = end - p->buf;
			memcpy(line, p->buf, size);
			line[size > 0 && line[size - 1] == '\r' ? size - 1 : size] = 0;
			p->len -= size + 1;
			memmove(p->buf, end + 1, p->len);
			reply_fd = p->fd;
			found = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return found ? (*env)->NewStringUTF(env, line) : NULL;
}

JNIEXPORT jint JNICALL Java_com_dalnorix_ott_AirControl_replyEvent(JNIEnv *env, jclass cls, jint id, jint result, jstring type, jstring data) {
	const char *t = type ? (*env)->GetStringUTFChars(env, type, NULL) : NULL;
	const char *d = data ? (*env)->GetStringUTFChars(env, data, NULL) : NULL;
	char *reply = NULL;
	int sent = -1;
	pthread_mutex_lock(&lock);
	int size = asprintf(&reply, "{\"id\":%d,\"result\":%d,\"type\":\"%s\",\"data\":%s}\n", id, result, t ? t : "", d ? d : "{}");
	if (reply_fd >= 0 && size > 0 && send(reply_fd, reply, size, MSG_NOSIGNAL) == size) {
		sent = 0;
	}
	pthread_mutex_unlock(&lock);
	free(reply);
	if (t) {
		(*env)->ReleaseStringUTFChars(env, type, t);
	}
	if (d) {
		(*env)->ReleaseStringUTFChars(env, data, d);
	}
	return sent;
}
