/*
 * Stand-in QUIC peer for the tests and the example, speaking the exchange of the stand-in libquiche.so.
 * Usage: quiche_peer PORT [FIN_AFTER]
 * Binds 127.0.0.1:PORT (0 = any free port), prints "PORT n", accepts one connection at a time and echoes
 * every stream; with FIN_AFTER it ends the stream once that many bytes were echoed. Exits on SIGTERM/SIGINT,
 * or at the end of its standard input when that is a pipe (so it dies with the process that started it).
 */
#include <arpa/inet.h>
#include <poll.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#include "quiche.h"

static uint8_t buf[65536];

static void echo_streams(quiche_conn *conn, uint64_t fin_after, uint64_t *echoed) {
  quiche_stream_iter *it = quiche_conn_readable(conn);
  uint64_t id;
  while (quiche_stream_iter_next(it, &id)) {
    bool fin = false;
    ssize_t n;
    while ((n = quiche_conn_stream_recv(conn, id, buf, sizeof buf, &fin)) >= 0) {
      if (fin_after && *echoed + (uint64_t) n >= fin_after) {
        n = (ssize_t) (fin_after - *echoed);
        fin = true;
      }
      if (quiche_conn_stream_send(conn, id, buf, (size_t) n, fin) >= 0) *echoed += (uint64_t) n;
    }
  }
  quiche_stream_iter_free(it);
}

int main(int argc, char **argv) {
  if (argc < 2) {
    fprintf(stderr, "usage: %s PORT [FIN_AFTER]\n", argv[0]);
    return 2;
  }
  uint64_t fin_after = argc > 2 ? strtoull(argv[2], NULL, 10) : 0;
  struct sockaddr_in local = { .sin_family = AF_INET, .sin_port = htons((uint16_t) atoi(argv[1])) };
  local.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  socklen_t local_len = sizeof local;
  int sock = socket(AF_INET, SOCK_DGRAM, 0);
  if (sock < 0 || bind(sock, (struct sockaddr *) &local, local_len) < 0 ||
      getsockname(sock, (struct sockaddr *) &local, &local_len) < 0) {
    perror("bind");
    return 1;
  }
  printf("PORT %d\n", ntohs(local.sin_port));
  fflush(stdout);

  struct stat in_stat;
  bool watch_stdin = fstat(STDIN_FILENO, &in_stat) == 0 && S_ISFIFO(in_stat.st_mode);
  quiche_config *config = quiche_config_new(1);
  quiche_config_set_max_idle_timeout(config, 30000);
  quiche_conn *conn = NULL;
  struct sockaddr_storage peer;
  socklen_t peer_len = 0;
  uint64_t echoed = 0;

  for (;;) {
    struct pollfd fds[2] = { { .fd = sock, .events = POLLIN }, { .fd = STDIN_FILENO, .events = POLLIN } };
    uint64_t timeout = conn ? quiche_conn_timeout_as_millis(conn) : 1000;
    poll(fds, watch_stdin ? 2 : 1, timeout < 1000 ? (int) timeout : 1000);
    if (watch_stdin && fds[1].revents && read(STDIN_FILENO, buf, sizeof buf) <= 0) break;
    if (fds[0].revents & POLLIN) {
      struct sockaddr_storage from;
      socklen_t from_len = sizeof from;
      ssize_t n = recvfrom(sock, buf, sizeof buf, 0, (struct sockaddr *) &from, &from_len);
      if (n > 0 && !conn && buf[0] == 1 /* INIT */) {
        conn = quiche_accept(NULL, 0, NULL, 0, (struct sockaddr *) &local, local_len,
                             (struct sockaddr *) &from, from_len, config);
        peer = from;
        peer_len = from_len;
        echoed = 0;
      }
      if (n > 0 && conn && from_len == peer_len && memcmp(&from, &peer, from_len) == 0) {
        quiche_recv_info info = { (struct sockaddr *) &from, from_len, (struct sockaddr *) &local, local_len };
        if (quiche_conn_recv(conn, buf, (size_t) n, &info) < 0) fprintf(stderr, "dropped a bad packet\n");
      }
    }
    if (!conn) continue;
    quiche_conn_on_timeout(conn);
    echo_streams(conn, fin_after, &echoed);
    quiche_send_info send_info;
    ssize_t n;
    while ((n = quiche_conn_send(conn, buf, sizeof buf, &send_info)) > 0) {
      sendto(sock, buf, (size_t) n, 0, (struct sockaddr *) &send_info.to, send_info.to_len);
    }
    if (quiche_conn_is_closed(conn)) {
      quiche_conn_free(conn);
      conn = NULL;
    }
  }
  if (conn) quiche_conn_free(conn);
  return 0;
}
