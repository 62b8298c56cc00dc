// Stand-in for the JNA binding of the native quiche library: only the functions the QUIC transport calls.
package com.jetbrains.quiche.stubs;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/** C {@code bool} is mapped to {@code byte}; {@code ssize_t} and {@code size_t} to {@link NativeSize}. */
public interface QuicheLibrary extends Library {
  Pointer quiche_config_new(int version);

  void quiche_config_set_max_idle_timeout(Pointer config, long v);

  int quiche_config_set_application_protos(Pointer config, byte[] protos, NativeSize protos_len);

  PointerByReference quiche_connect(String server_name, byte[] scid, NativeSize scid_len, Pointer local, NativeSize local_len,
                                    Pointer peer, NativeSize peer_len, Pointer config);

  NativeSize quiche_conn_recv(PointerByReference conn, ByteBuffer buf, NativeSize buf_len, quiche_recv_info info);

  NativeSize quiche_conn_send(PointerByReference conn, ByteBuffer out, NativeSize out_len, quiche_send_info out_info);

  long quiche_conn_timeout_as_nanos(PointerByReference conn);

  long quiche_conn_timeout_as_millis(PointerByReference conn);

  void quiche_conn_on_timeout(PointerByReference conn);

  byte quiche_conn_is_established(PointerByReference conn);

  byte quiche_conn_is_in_early_data(PointerByReference conn);

  byte quiche_conn_is_closed(PointerByReference conn);

  Pointer quiche_conn_readable(PointerByReference conn);

  byte quiche_stream_iter_next(Pointer iter, LongByReference stream_id);

  void quiche_stream_iter_free(Pointer iter);

  NativeSize quiche_conn_stream_recv(PointerByReference conn, long stream_id, ByteBuffer out, NativeSize buf_len, ByteBuffer fin);

  NativeSize quiche_conn_stream_send(PointerByReference conn, long stream_id, byte[] buf, NativeSize buf_len, byte fin);

  int quiche_conn_close(PointerByReference conn, byte app, long err, Pointer reason, NativeSize reason_len);

  void quiche_conn_free(PointerByReference conn);
}
