/* Stand-in quiche.h: the types and entry points of the stand-in libquiche.so (quiche.c) that its peer calls. */
#ifndef QUICHE_STANDIN_H
#define QUICHE_STANDIN_H

#include <stdbool.h>
#include <stdint.h>
#include <time.h>
#include <sys/socket.h>
#include <sys/types.h>

typedef struct quiche_conn quiche_conn;
typedef struct quiche_config quiche_config;
typedef struct quiche_stream_iter quiche_stream_iter;
typedef struct { struct sockaddr *from; socklen_t from_len; struct sockaddr *to; socklen_t to_len; } quiche_recv_info;
typedef struct {
  struct sockaddr_storage from; socklen_t from_len;
  struct sockaddr_storage to; socklen_t to_len;
  struct timespec at;
} quiche_send_info;

quiche_config *quiche_config_new(uint32_t version);
void quiche_config_set_max_idle_timeout(quiche_config *config, uint64_t v);
quiche_conn *quiche_accept(const uint8_t *scid, size_t scid_len, const uint8_t *odcid, size_t odcid_len,
                           const struct sockaddr *local, size_t local_len,
                           const struct sockaddr *peer, size_t peer_len, quiche_config *config);
ssize_t quiche_conn_recv(quiche_conn *conn, uint8_t *buf, size_t buf_len, const quiche_recv_info *info);
ssize_t quiche_conn_send(quiche_conn *conn, uint8_t *out, size_t out_len, quiche_send_info *out_info);
uint64_t quiche_conn_timeout_as_millis(const quiche_conn *conn);
void quiche_conn_on_timeout(quiche_conn *conn);
bool quiche_conn_is_closed(const quiche_conn *conn);
quiche_stream_iter *quiche_conn_readable(const quiche_conn *conn);
bool quiche_stream_iter_next(quiche_stream_iter *iter, uint64_t *stream_id);
void quiche_stream_iter_free(quiche_stream_iter *iter);
ssize_t quiche_conn_stream_recv(quiche_conn *conn, uint64_t stream_id, uint8_t *out, size_t buf_len, bool *fin);
ssize_t quiche_conn_stream_send(quiche_conn *conn, uint64_t stream_id, const uint8_t *buf, size_t buf_len, bool fin);
void quiche_conn_free(quiche_conn *conn);

#endif
