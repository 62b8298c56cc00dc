// Stand-in for the JNA binding of quiche's quiche_send_info (addresses and time a datagram is to be sent with).
package com.jetbrains.quiche.stubs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"from", "from_len", "to", "to_len", "at"})
public class quiche_send_info extends Structure {
  /** struct sockaddr_storage: 128 bytes, 8-aligned. */
  public long[] from = new long[16];
  public int from_len;
  public long[] to = new long[16];
  public int to_len;
  public timespec at;

  public quiche_send_info(Pointer p) {
    super(p);
  }

  @Structure.FieldOrder({"tv_sec", "tv_nsec"})
  public static class timespec extends Structure {
    public long tv_sec;
    public long tv_nsec;
  }
}
