/*
 * Stand-in for the native quiche library (libquiche.so), loaded through JNA under the name "quiche" by the
 * tests, because the real library is not available here. Same C entry points as the 0.1x quiche.h the
 * transport calls; no crypto, no loss recovery. One frame per datagram, big-endian:
 *   INIT   01 | idle_ms u64                                        client -> server
 *   ACCEPT 02 | idle_ms u64                                        server -> client
 *   DATA   03 | stream_id u64 | offset u64 | fin u8 | payload       both
 *   CLOSE  04 | app u8 | err u64                                   both
 * INIT is resent every 300 ms until ACCEPT; the idle timer closes the connection (timed out).
 */
#include <stdbool.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/socket.h>
#include <sys/types.h>

#include "quiche.h"

#define API __attribute__((visibility("default")))

enum { ERR_DONE = -1, ERR_BUFFER_TOO_SHORT = -2, ERR_INVALID_FRAME = -4, ERR_INVALID_PACKET = -5,
       ERR_INVALID_STATE = -6, ERR_INVALID_STREAM_STATE = -7, ERR_FINAL_SIZE = -13 };
enum { F_INIT = 1, F_ACCEPT = 2, F_DATA = 3, F_CLOSE = 4 };

#define MAX_STREAMS 16
#define MAX_PAYLOAD 1332
#define MAX_SEND_BUF (1 << 20)
#define INIT_RESEND_NS 300000000ULL

typedef struct { uint8_t *data; size_t len, cap; } buf_t;

typedef struct {
  uint64_t id;
  buf_t in; size_t in_read; bool in_fin, in_fin_read;
  buf_t out; size_t out_sent; bool out_fin, out_fin_sent;
} stream_t;

struct quiche_config { uint64_t idle_ms; };

struct quiche_conn {
  bool server, established, closed, init_pending, accept_pending, close_pending, close_app;
  uint64_t close_err, idle_ms, idle_deadline, init_deadline;
  struct sockaddr_storage local, peer;
  socklen_t local_len, peer_len;
  stream_t streams[MAX_STREAMS];
  size_t nstreams, next_send;
};

struct quiche_stream_iter { uint64_t ids[MAX_STREAMS]; size_t n, pos; };

static uint64_t now_ns(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (uint64_t) ts.tv_sec * 1000000000ULL + (uint64_t) ts.tv_nsec;
}

static void put_u64(uint8_t *p, uint64_t v) { for (int i = 7; i >= 0; i--, v >>= 8) p[i] = (uint8_t) v; }
static uint64_t get_u64(const uint8_t *p) { uint64_t v = 0; for (int i = 0; i < 8; i++) v = v << 8 | p[i]; return v; }

static bool buf_append(buf_t *b, const uint8_t *data, size_t len) {
  if (b->len + len > b->cap) {
    size_t cap = b->cap ? b->cap : 4096;
    while (cap < b->len + len) cap *= 2;
    uint8_t *grown = realloc(b->data, cap);
    if (!grown) return false;
    b->data = grown;
    b->cap = cap;
  }
  memcpy(b->data + b->len, data, len);
  b->len += len;
  return true;
}

static stream_t *find_stream(quiche_conn *c, uint64_t id, bool create) {
  for (size_t i = 0; i < c->nstreams; i++) if (c->streams[i].id == id) return &c->streams[i];
  if (!create || c->nstreams == MAX_STREAMS) return NULL;
  stream_t *s = &c->streams[c->nstreams++];
  memset(s, 0, sizeof *s);
  s->id = id;
  return s;
}

static void restart_idle(quiche_conn *c) {
  if (c->idle_ms) c->idle_deadline = now_ns() + c->idle_ms * 1000000ULL;
}

static void agree_idle(quiche_conn *c, uint64_t peer_ms) {
  if (peer_ms && (!c->idle_ms || peer_ms < c->idle_ms)) c->idle_ms = peer_ms;
  restart_idle(c);
}

API quiche_config *quiche_config_new(uint32_t version) {
  (void) version;
  return calloc(1, sizeof(quiche_config));
}

API void quiche_config_set_max_idle_timeout(quiche_config *config, uint64_t v) { config->idle_ms = v; }

/* ALPN is not negotiated by the stand-in: the list is only checked to be in wire format. */
API int quiche_config_set_application_protos(quiche_config *config, const uint8_t *protos, size_t protos_len) {
  (void) config;
  size_t i = 0;
  while (i < protos_len) i += 1 + (size_t) protos[i];
  return i == protos_len ? 0 : ERR_INVALID_PACKET;
}

static quiche_conn *new_conn(bool server, const struct sockaddr *local, size_t local_len,
                             const struct sockaddr *peer, size_t peer_len, const quiche_config *config) {
  if (local_len > sizeof(struct sockaddr_storage) || peer_len > sizeof(struct sockaddr_storage)) return NULL;
  quiche_conn *c = calloc(1, sizeof(quiche_conn));
  if (!c) return NULL;
  c->server = server;
  memcpy(&c->local, local, local_len);
  c->local_len = (socklen_t) local_len;
  memcpy(&c->peer, peer, peer_len);
  c->peer_len = (socklen_t) peer_len;
  c->idle_ms = config->idle_ms;
  restart_idle(c);
  return c;
}

API quiche_conn *quiche_connect(const char *server_name, const uint8_t *scid, size_t scid_len,
                                const struct sockaddr *local, size_t local_len,
                                const struct sockaddr *peer, size_t peer_len, quiche_config *config) {
  (void) server_name; (void) scid; (void) scid_len;
  quiche_conn *c = new_conn(false, local, local_len, peer, peer_len, config);
  if (c) c->init_pending = true;
  return c;
}

API quiche_conn *quiche_accept(const uint8_t *scid, size_t scid_len, const uint8_t *odcid, size_t odcid_len,
                               const struct sockaddr *local, size_t local_len,
                               const struct sockaddr *peer, size_t peer_len, quiche_config *config) {
  (void) scid; (void) scid_len; (void) odcid; (void) odcid_len;
  return new_conn(true, local, local_len, peer, peer_len, config);
}

API void quiche_conn_free(quiche_conn *c) {
  for (size_t i = 0; i < c->nstreams; i++) {
    free(c->streams[i].in.data);
    free(c->streams[i].out.data);
  }
  free(c);
}

static ssize_t recv_data(quiche_conn *c, const uint8_t *p, size_t len) {
  if (len < 18) return ERR_INVALID_PACKET;
  if (!c->established) return ERR_INVALID_STATE;
  stream_t *s = find_stream(c, get_u64(p + 1), true);
  if (!s) return ERR_INVALID_STREAM_STATE;
  uint64_t offset = get_u64(p + 9);
  size_t n = len - 18;
  if (offset + n <= s->in.len && (!p[17] || s->in_fin)) return 0;  /* duplicate */
  if (offset != s->in.len || s->in_fin) return ERR_INVALID_FRAME;   /* gap or data past the end: no loss recovery */
  if (!buf_append(&s->in, p + 18, n)) return ERR_BUFFER_TOO_SHORT;
  s->in_fin = p[17] != 0;
  return 0;
}

API ssize_t quiche_conn_recv(quiche_conn *c, uint8_t *buf, size_t buf_len, const quiche_recv_info *info) {
  (void) info;
  if (c->closed) return ERR_DONE;
  if (buf_len == 0) return ERR_INVALID_PACKET;
  ssize_t res;
  switch (buf[0]) {
    case F_INIT:
    case F_ACCEPT:
      if (buf_len < 9 || c->server != (buf[0] == F_INIT)) return ERR_INVALID_PACKET;
      c->established = true;
      c->accept_pending = c->server;
      agree_idle(c, get_u64(buf + 1));
      return (ssize_t) buf_len;
    case F_DATA:
      res = recv_data(c, buf, buf_len);
      if (res < 0) return res;
      restart_idle(c);
      return (ssize_t) buf_len;
    case F_CLOSE:
      c->closed = true;
      return (ssize_t) buf_len;
    default:
      return ERR_INVALID_PACKET;
  }
}

static size_t emit_data(quiche_conn *c, uint8_t *out) {
  for (size_t k = 0; k < c->nstreams; k++) {
    stream_t *s = &c->streams[(c->next_send + k) % c->nstreams];
    size_t n = s->out.len - s->out_sent;
    if (n == 0 && (!s->out_fin || s->out_fin_sent)) continue;
    if (n > MAX_PAYLOAD) n = MAX_PAYLOAD;
    bool fin = s->out_fin && s->out_sent + n == s->out.len;
    out[0] = F_DATA;
    put_u64(out + 1, s->id);
    put_u64(out + 9, s->out_sent);
    out[17] = fin;
    memcpy(out + 18, s->out.data + s->out_sent, n);
    s->out_sent += n;
    s->out_fin_sent = fin;
    c->next_send = (c->next_send + k + 1) % c->nstreams;
    restart_idle(c);
    return 18 + n;
  }
  return 0;
}

API ssize_t quiche_conn_send(quiche_conn *c, uint8_t *out, size_t out_len, quiche_send_info *out_info) {
  if (c->closed) return ERR_DONE;
  if (out_len < 18 + MAX_PAYLOAD) return ERR_BUFFER_TOO_SHORT;
  size_t len;
  if (c->close_pending) {
    out[0] = F_CLOSE;
    out[1] = c->close_app;
    put_u64(out + 2, c->close_err);
    len = 10;
    c->closed = true;
  } else if (c->init_pending || c->accept_pending) {
    out[0] = c->server ? F_ACCEPT : F_INIT;
    put_u64(out + 1, c->idle_ms);
    len = 9;
    c->init_pending = c->accept_pending = false;
    if (!c->server) c->init_deadline = now_ns() + INIT_RESEND_NS;
  } else if (!c->established || (len = emit_data(c, out)) == 0) {
    return ERR_DONE;
  }
  memcpy(&out_info->from, &c->local, c->local_len);
  out_info->from_len = c->local_len;
  memcpy(&out_info->to, &c->peer, c->peer_len);
  out_info->to_len = c->peer_len;
  clock_gettime(CLOCK_MONOTONIC, &out_info->at);
  return (ssize_t) len;
}

static uint64_t next_deadline(const quiche_conn *c) {
  uint64_t d = c->idle_ms ? c->idle_deadline : UINT64_MAX;
  if (!c->server && !c->established && c->init_deadline && c->init_deadline < d) d = c->init_deadline;
  return d;
}

API uint64_t quiche_conn_timeout_as_nanos(const quiche_conn *c) {
  if (c->closed || next_deadline(c) == UINT64_MAX) return UINT64_MAX;
  uint64_t d = next_deadline(c), now = now_ns();
  return d > now ? d - now : 0;
}

API uint64_t quiche_conn_timeout_as_millis(const quiche_conn *c) {
  uint64_t ns = quiche_conn_timeout_as_nanos(c);
  return ns == UINT64_MAX ? ns : ns / 1000000ULL;
}

API void quiche_conn_on_timeout(quiche_conn *c) {
  uint64_t now = now_ns();
  if (c->closed) return;
  if (c->idle_ms && now >= c->idle_deadline) {
    c->closed = true;
  } else if (!c->server && !c->established && c->init_deadline && now >= c->init_deadline) {
    c->init_pending = true;
    c->init_deadline = 0;
  }
}

API bool quiche_conn_is_established(const quiche_conn *c) { return c->established; }
API bool quiche_conn_is_in_early_data(const quiche_conn *c) { (void) c; return false; }
API bool quiche_conn_is_closed(const quiche_conn *c) { return c->closed; }

API int quiche_conn_close(quiche_conn *c, bool app, uint64_t err, const uint8_t *reason, size_t reason_len) {
  (void) reason; (void) reason_len;
  if (c->closed || c->close_pending) return ERR_DONE;
  c->close_pending = true;
  c->close_app = app;
  c->close_err = err;
  return 0;
}

static bool is_readable(const stream_t *s) { return s->in_read < s->in.len || (s->in_fin && !s->in_fin_read); }

API quiche_stream_iter *quiche_conn_readable(const quiche_conn *c) {
  quiche_stream_iter *it = calloc(1, sizeof(quiche_stream_iter));
  if (!it) return NULL;
  for (size_t i = 0; i < c->nstreams; i++) if (is_readable(&c->streams[i])) it->ids[it->n++] = c->streams[i].id;
  return it;
}

API bool quiche_stream_iter_next(quiche_stream_iter *it, uint64_t *stream_id) {
  if (!it || it->pos == it->n) return false;
  *stream_id = it->ids[it->pos++];
  return true;
}

API void quiche_stream_iter_free(quiche_stream_iter *it) { free(it); }

API ssize_t quiche_conn_stream_recv(quiche_conn *c, uint64_t stream_id, uint8_t *out, size_t buf_len, bool *fin) {
  stream_t *s = find_stream(c, stream_id, false);
  if (!s) return ERR_INVALID_STREAM_STATE;
  if (!is_readable(s)) return ERR_DONE;
  size_t n = s->in.len - s->in_read;
  if (n > buf_len) n = buf_len;
  memcpy(out, s->in.data + s->in_read, n);
  s->in_read += n;
  *fin = s->in_fin && s->in_read == s->in.len;
  s->in_fin_read = *fin;
  return (ssize_t) n;
}

API ssize_t quiche_conn_stream_send(quiche_conn *c, uint64_t stream_id, const uint8_t *buf, size_t buf_len, bool fin) {
  if (c->closed || c->close_pending) return ERR_DONE;
  stream_t *s = find_stream(c, stream_id, true);
  if (!s) return ERR_INVALID_STREAM_STATE;
  if (s->out_fin) return ERR_FINAL_SIZE;
  size_t room = MAX_SEND_BUF - s->out.len;
  if (room == 0 && buf_len > 0) return ERR_DONE;
  size_t n = buf_len < room ? buf_len : room;
  if (!buf_append(&s->out, buf, n)) return ERR_DONE;
  s->out_fin = fin && n == buf_len;
  return (ssize_t) n;
}
