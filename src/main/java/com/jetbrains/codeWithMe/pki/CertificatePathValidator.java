/*
 * Keeps a revocation flag per instance and, at class level, a table of stored strings that
 * decodeString turns into plain strings on demand, caching each result by its table index.
 * joinBytes concatenates a collection of byte arrays in iteration order and then appends a string
 * from decodeString, encoded as UTF-8. decodeString picks its index from key and distance, and
 * seeds two rolling key bytes from randomSeed, distance and the first character of the stored
 * entry. The stored table and the cache are created together in the static initializer and share
 * indexes, so their lengths must stay equal.
 */
package com.jetbrains.codeWithMe.pki;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertificatePathValidator {
  /**
   * Assigned once in the static initializer, like VERSION below, as a static final field must be.
   */
  private static final String description;
  public static final String VERSION;

  /**
   * Fixed at construction; the shown methods are all static and never read it.
   */
  private final boolean checkRevocation;

  /**
   * Declaring T as the thrown type and casting to it lets a checked Throwable leave a caller that
   * does not declare it; the method never returns normally, so its RuntimeException return type
   * only lets callers write throw rethrow(t).
   */
  static private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
  /**
   * Returns its argument unchanged.
   */
  static private Exception passThrough(Exception e) { return e; }
  /**
   * Indexed by the value decodeString derives from key and distance; a null or empty entry makes
   * decodeString return "" for that index.
   */
  static private final String[] encodedStrings;
  /**
   * Parallel to encodedStrings: slot i holds the decoded, interned form of encodedStrings[i] once
   * it has been requested.
   */
  static private final String[] decodedCache;
  static {
    // Both arrays get the same length because decodeString checks the index only against
    // encodedStrings.length before using it in decodedCache as well.
    encodedStrings = new String[18];
    decodedCache = new String[18];
    description = "";
    VERSION = "";
  }

  /**
   * Only stores the flag; no validation work happens at construction.
   */
  public CertificatePathValidator(boolean checkRevocation) { this.checkRevocation = checkRevocation; }
  /**
   * Output is every element's bytes, back to back in the collection's iteration order, followed by
   * the decoded suffix; an empty collection yields just the suffix bytes.
   */
  static private byte[] joinBytes(Collection<byte[]> collection) {
    // Passed to decodeString through an int cast, which keeps only the low 32 bits of this long.
    long b = 19478792499661L;
    try {
      // Grows as needed, so the total length of the inputs need not be known beforehand.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] v : collection) {
        // A null element makes this call throw NullPointerException, which the catch below does
        // not handle.
        out.write(v);
      }
      // The suffix is decoded with the same index and seed rules as any other decodeString call,
      // so it comes from the cache after the first time.
      out.write(decodeString(1115798910 - 1796, -1115798910 - 7965, (int) b).getBytes(StandardCharsets.UTF_8));
      return out.toByteArray();
    }
    catch (IOException e) {
      // write(byte[]) is inherited from OutputStream and declares IOException, so the checked
      // exception has to be caught even though a ByteArrayOutputStream writes only to memory.
      throw new RuntimeException(e);
    }
  }
  // Decodes an obfuscated string from the table and caches the result.
  static private String decodeString(int key, int randomSeed, int distance) {
    // Masking with 0xFFFF keeps the index in 0..65535; an index the table does not hold decodes to "".
    int index = (key ^ distance ^ 18342) & 0xFFFF;
    // Null and empty entries return before the cache is touched, so nothing is cached for them and
    // the guard runs again on every call.
    if (index >= encodedStrings.length || encodedStrings[index] == null || encodedStrings[index].isEmpty()) return "";
    // The cache is keyed by index alone, so once a slot is filled, later calls return that string
    // whatever randomSeed and distance they pass.
    if (decodedCache[index] == null) {
      // toCharArray gives a private copy, so decoding in place below never alters the stored table
      // entry.
      char[] encodedData = encodedStrings[index].toCharArray();
      int deltaKey;
      // Only the low byte of the first character picks deltaKey; the cases list 0 through 254 and
      // the default covers 255, the one remaining value of & 0xff. The guard above ensures at
      // least one character exists.
      switch (encodedData[0] & 0xff) {
        case 0: deltaKey = 255; break;
        case 1: deltaKey = 182; break;
        case 2: deltaKey = 160; break;
        case 3: deltaKey = 118; break;
        case 4: deltaKey = 224; break;
        case 5: deltaKey = 51; break;
        case 6: deltaKey = 120; break;
        case 7: deltaKey = 117; break;
        case 8: deltaKey = 179; break;
        case 9: deltaKey = 162; break;
        case 10: deltaKey = 11; break;
        case 11: deltaKey = 221; break;
        case 12: deltaKey = 95; break;
        case 13: deltaKey = 69; break;
        case 14: deltaKey = 193; break;
        case 15: deltaKey = 174; break;
        case 16: deltaKey = 149; break;
        case 17: deltaKey = 223; break;
        case 18: deltaKey = 153; break;
        case 19: deltaKey = 84; break;
        case 20: deltaKey = 36; break;
        case 21: deltaKey = 186; break;
        case 22: deltaKey = 155; break;
        case 23: deltaKey = 168; break;
        case 24: deltaKey = 72; break;
        case 25: deltaKey = 133; break;
        case 26: deltaKey = 14; break;
        case 27: deltaKey = 178; break;
        case 28: deltaKey = 41; break;
        case 29: deltaKey = 212; break;
        case 30: deltaKey = 213; break;
        case 31: deltaKey = 6; break;
        case 32: deltaKey = 112; break;
        case 33: deltaKey = 141; break;
        case 34: deltaKey = 147; break;
        case 35: deltaKey = 241; break;
        case 36: deltaKey = 119; break;
        case 37: deltaKey = 229; break;
        case 38: deltaKey = 83; break;
        case 39: deltaKey = 248; break;
        case 40: deltaKey = 4; break;
        case 41: deltaKey = 56; break;
        case 42: deltaKey = 106; break;
        case 43: deltaKey = 9; break;
        case 44: deltaKey = 91; break;
        case 45: deltaKey = 254; break;
        case 46: deltaKey = 7; break;
        case 47: deltaKey = 189; break;
        case 48: deltaKey = 30; break;
        case 49: deltaKey = 220; break;
        case 50: deltaKey = 169; break;
        case 51: deltaKey = 108; break;
        case 52: deltaKey = 226; break;
        case 53: deltaKey = 18; break;
        case 54: deltaKey = 81; break;
        case 55: deltaKey = 134; break;
        case 56: deltaKey = 201; break;
        case 57: deltaKey = 43; break;
        case 58: deltaKey = 77; break;
        case 59: deltaKey = 176; break;
        case 60: deltaKey = 252; break;
        case 61: deltaKey = 187; break;
        case 62: deltaKey = 210; break;
        case 63: deltaKey = 58; break;
        case 64: deltaKey = 232; break;
        case 65: deltaKey = 93; break;
        case 66: deltaKey = 203; break;
        case 67: deltaKey = 244; break;
        case 68: deltaKey = 163; break;
        case 69: deltaKey = 37; break;
        case 70: deltaKey = 145; break;
        case 71: deltaKey = 148; break;
        case 72: deltaKey = 214; break;
        case 73: deltaKey = 243; break;
        case 74: deltaKey = 73; break;
        case 75: deltaKey = 164; break;
        case 76: deltaKey = 239; break;
        case 77: deltaKey = 13; break;
        case 78: deltaKey = 1; break;
        case 79: deltaKey = 17; break;
        case 80: deltaKey = 26; break;
        case 81: deltaKey = 127; break;
        case 82: deltaKey = 171; break;
        case 83: deltaKey = 105; break;
        case 84: deltaKey = 97; break;
        case 85: deltaKey = 124; break;
        case 86: deltaKey = 125; break;
        case 87: deltaKey = 32; break;
        case 88: deltaKey = 143; break;
        case 89: deltaKey = 202; break;
        case 90: deltaKey = 114; break;
        case 91: deltaKey = 23; break;
        case 92: deltaKey = 15; break;
        case 93: deltaKey = 79; break;
        case 94: deltaKey = 216; break;
        case 95: deltaKey = 165; break;
        case 96: deltaKey = 101; break;
        case 97: deltaKey = 54; break;
        case 98: deltaKey = 57; break;
        case 99: deltaKey = 45; break;
        case 100: deltaKey = 42; break;
        case 101: deltaKey = 137; break;
        case 102: deltaKey = 103; break;
        case 103: deltaKey = 135; break;
        case 104: deltaKey = 75; break;
        case 105: deltaKey = 122; break;
        case 106: deltaKey = 92; break;
        case 107: deltaKey = 139; break;
        case 108: deltaKey = 82; break;
        case 109: deltaKey = 25; break;
        case 110: deltaKey = 205; break;
        case 111: deltaKey = 242; break;
        case 112: deltaKey = 166; break;
        case 113: deltaKey = 31; break;
        case 114: deltaKey = 230; break;
        case 115: deltaKey = 34; break;
        case 116: deltaKey = 138; break;
        case 117: deltaKey = 126; break;
        case 118: deltaKey = 240; break;
        case 119: deltaKey = 249; break;
        case 120: deltaKey = 60; break;
        case 121: deltaKey = 238; break;
        case 122: deltaKey = 94; break;
        case 123: deltaKey = 64; break;
        case 124: deltaKey = 185; break;
        case 125: deltaKey = 152; break;
        case 126: deltaKey = 167; break;
        case 127: deltaKey = 50; break;
        case 128: deltaKey = 104; break;
        case 129: deltaKey = 44; break;
        case 130: deltaKey = 39; break;
        case 131: deltaKey = 98; break;
        case 132: deltaKey = 195; break;
        case 133: deltaKey = 184; break;
        case 134: deltaKey = 146; break;
        case 135: deltaKey = 102; break;
        case 136: deltaKey = 78; break;
        case 137: deltaKey = 150; break;
        case 138: deltaKey = 225; break;
        case 139: deltaKey = 190; break;
        case 140: deltaKey = 59; break;
        case 141: deltaKey = 194; break;
        case 142: deltaKey = 208; break;
        case 143: deltaKey = 71; break;
        case 144: deltaKey = 70; break;
        case 145: deltaKey = 246; break;
        case 146: deltaKey = 142; break;
        case 147: deltaKey = 198; break;
        case 148: deltaKey = 157; break;
        case 149: deltaKey = 29; break;
        case 150: deltaKey = 170; break;
        case 151: deltaKey = 107; break;
        case 152: deltaKey = 12; break;
        case 153: deltaKey = 35; break;
        case 154: deltaKey = 227; break;
        case 155: deltaKey = 74; break;
        case 156: deltaKey = 21; break;
        case 157: deltaKey = 130; break;
        case 158: deltaKey = 109; break;
        case 159: deltaKey = 211; break;
        case 160: deltaKey = 68; break;
        case 161: deltaKey = 2; break;
        case 162: deltaKey = 19; break;
        case 163: deltaKey = 55; break;
        case 164: deltaKey = 96; break;
        case 165: deltaKey = 140; break;
        case 166: deltaKey = 188; break;
        case 167: deltaKey = 192; break;
        case 168: deltaKey = 245; break;
        case 169: deltaKey = 49; break;
        case 170: deltaKey = 251; break;
        case 171: deltaKey = 233; break;
        case 172: deltaKey = 217; break;
        case 173: deltaKey = 115; break;
        case 174: deltaKey = 99; break;
        case 175: deltaKey = 53; break;
        case 176: deltaKey = 237; break;
        case 177: deltaKey = 111; break;
        case 178: deltaKey = 27; break;
        case 179: deltaKey = 87; break;
        case 180: deltaKey = 183; break;
        case 181: deltaKey = 0; break;
        case 182: deltaKey = 159; break;
        case 183: deltaKey = 100; break;
        case 184: deltaKey = 86; break;
        case 185: deltaKey = 20; break;
        case 186: deltaKey = 80; break;
        case 187: deltaKey = 65; break;
        case 188: deltaKey = 219; break;
        case 189: deltaKey = 16; break;
        case 190: deltaKey = 250; break;
        case 191: deltaKey = 209; break;
        case 192: deltaKey = 116; break;
        case 193: deltaKey = 181; break;
        case 194: deltaKey = 22; break;
        case 195: deltaKey = 180; break;
        case 196: deltaKey = 197; break;
        case 197: deltaKey = 151; break;
        case 198: deltaKey = 215; break;
        case 199: deltaKey = 200; break;
        case 200: deltaKey = 131; break;
        case 201: deltaKey = 136; break;
        case 202: deltaKey = 235; break;
        case 203: deltaKey = 62; break;
        case 204: deltaKey = 204; break;
        case 205: deltaKey = 196; break;
        case 206: deltaKey = 90; break;
        case 207: deltaKey = 48; break;
        case 208: deltaKey = 234; break;
        case 209: deltaKey = 247; break;
        case 210: deltaKey = 47; break;
        case 211: deltaKey = 129; break;
        case 212: deltaKey = 46; break;
        case 213: deltaKey = 121; break;
        case 214: deltaKey = 144; break;
        case 215: deltaKey = 76; break;
        case 216: deltaKey = 173; break;
        case 217: deltaKey = 3; break;
        case 218: deltaKey = 67; break;
        case 219: deltaKey = 8; break;
        case 220: deltaKey = 158; break;
        case 221: deltaKey = 207; break;
        case 222: deltaKey = 156; break;
        case 223: deltaKey = 161; break;
        case 224: deltaKey = 172; break;
        case 225: deltaKey = 177; break;
        case 226: deltaKey = 61; break;
        case 227: deltaKey = 89; break;
        case 228: deltaKey = 88; break;
        case 229: deltaKey = 199; break;
        case 230: deltaKey = 231; break;
        case 231: deltaKey = 63; break;
        case 232: deltaKey = 228; break;
        case 233: deltaKey = 28; break;
        case 234: deltaKey = 5; break;
        case 235: deltaKey = 236; break;
        case 236: deltaKey = 38; break;
        case 237: deltaKey = 132; break;
        case 238: deltaKey = 218; break;
        case 239: deltaKey = 66; break;
        case 240: deltaKey = 40; break;
        case 241: deltaKey = 154; break;
        case 242: deltaKey = 206; break;
        case 243: deltaKey = 52; break;
        case 244: deltaKey = 191; break;
        case 245: deltaKey = 10; break;
        case 246: deltaKey = 128; break;
        case 247: deltaKey = 24; break;
        case 248: deltaKey = 222; break;
        case 249: deltaKey = 110; break;
        case 250: deltaKey = 253; break;
        case 251: deltaKey = 85; break;
        case 252: deltaKey = 175; break;
        case 253: deltaKey = 33; break;
        case 254: deltaKey = 123; break;
        default: deltaKey = 113; break;
      }
      // Unlike the index, the seed does not involve key; key affects only which slot is read.
      int seed = randomSeed ^ distance;
      // Subtracting deltaKey can go negative; adding 256 wraps it back into 0..255, so a seed low
      // byte of 10 with deltaKey 30 gives -20 and then 236.
      int keyByte1 = (seed & 0xff) - deltaKey;
      if (keyByte1 < 0) {
        keyByte1 += 256;
      }
      // Takes bits 8 to 15 of the seed, so a seed of 0x1234 gives 0x12 before deltaKey is
      // subtracted and wrapped the same way.
      int keyByte2 = ((seed & 0xffff) >>> 8) - deltaKey;
      if (keyByte2 < 0) {
        keyByte2 += 256;
      }
      // Characters at even positions are XORed with keyByte1 and those at odd positions with
      // keyByte2, so the two key bytes evolve independently.
      for (int i = 0; i < encodedData.length; i++) {
        if (i % 2 == 0) {
          encodedData[i] = (char) (encodedData[i] ^ keyByte1);
          // Rotates the key byte right by three within eight bits and mixes in the character just
          // decoded, so each output depends on the plain text before it; a key of 1 rotates to 32
          // before the XOR. Reordering these two lines would feed the still-encoded character in
          // instead.
          keyByte1 = ((keyByte1 >>> 3 | keyByte1 << 5) ^ encodedData[i]) & 0xff;
        } else {
          encodedData[i] = (char) (encodedData[i] ^ keyByte2);
          keyByte2 = ((keyByte2 >>> 3 | keyByte2 << 5) ^ encodedData[i]) & 0xff;
        }
      }
      // intern means every caller gets the same String instance for a slot, so later hits return a
      // shared object without building a new String.
      decodedCache[index] = new String(encodedData).intern();
    }
    // Reached both right after filling the slot and on later calls with the slot already filled.
    return decodedCache[index];
  }
}
