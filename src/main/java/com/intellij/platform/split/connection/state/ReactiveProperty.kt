/*
 * Keeps one connection state behind a reentrant lock, checks each requested change against fixed
 * transition rules and fires a signal only when the stored value really changes. Writers go
 * through the value setter, set, setIfChanged or setIfChangedAndRun, and each ends in updateValue
 * while holding the lock, so changes and their signal fires happen one at a time and in order.
 * Subscribers use advise, which delivers the current value and then later changes, or asFlow.
 * Error texts for rejected transitions are built by decode from a message table that the
 * companion's init fills once.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.Flow

class ReactiveProperty : IProperty<ConnectionState>, IPropertyViewWithFlow<ConnectionState> {
  /**
   * Reentrant because setIfChanged and the setter hold it while calling updateValue, which takes
   * it again.
   */
  private val lock = ReentrantLock()

  /**
   * Starts as ConnectingState, and reset puts it back.
   */
  private var currentValue: ConnectionState = ConnectingState
  private val signal = Signal<ConnectionState>()

  override var value: ConnectionState
    get() {
      return currentValue
    }
    set(newValue) {
      // Unlike setIfChanged, this path has no isNotClosed check, so a closed, failed or disposed
      // property still reaches updateValue and may throw.
      lock.withLock {
        if (updateValue(newValue)) {
          signal.fire(newValue)
        }
      }
    }

  fun setIfChanged(newValue: ConnectionState): Boolean {
    return lock.withLock {
      // Once the state is neither connecting nor connected, the call returns false without calling
      // updateValue, so closing transitions are ignored here instead of throwing.
      val updated = isNotClosed(this) && updateValue(newValue)
      if (updated) {
        signal.fire(newValue)
      }
      updated
    }
  }

  fun setIfChangedAndRun(newValue: ConnectionState, block: () -> Unit) {
    // The block runs after the lock is released, only when this call changed the value.
    if (setIfChanged(newValue)) block()
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionState) -> Unit) {
    // A dead lifetime gets neither the current value nor a subscription.
    if (!lifetime.isAlive) return
    // Holding the lock while handing over the current value and subscribing means no change can be
    // fired between the two, so the handler sees every value once and in order.
    lock.withLock {
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  override val change: ISource<ConnectionState> get() = signal

  override fun asFlow(): Flow<ConnectionState> = ValueFlow(this)

  /**
   * Routes through the value setter, so the same rules and signal apply.
   */
  override fun set(value: ConnectionState) {
    this.value = value
  }

  /**
   * Reset to default value.
   */
  fun reset() {
    // Only the stored value changes; no signal is fired, so subscribers are not told about this
    // reset.
    lock.withLock {
      currentValue = ConnectingState
    }
  }

  /**
   * Applies a state transition; returns false when the value is unchanged or the transition is ignored,
   * throws for transitions that are not allowed.
   */
  private fun updateValue(newValue: ConnectionState): Boolean {
    // Passed with two numeric keys to every decode call below.
    val salt = 140037398437341L.toInt()
    lock.withLock {
      // An equal value is a no-op, and moving back to ConnectingState always throws.
      if (currentValue == newValue) return false
      if (newValue == ConnectingState) error(decode(10223460 + 8548, 10223460 + 2731, salt) + currentValue + decode(10223460 + 8555, -10223460 - 1898, salt))
      // From FailedState only another FailedState or ClosedState is tolerated (ignored). From
      // DisposedState, ClosedState and DisposedState are ignored. From ClosedState, only
      // ClosedState is ignored. Every other move from these states throws. From ConnectingState or
      // ConnectedState any new value is accepted, e.g. ConnectedState then FailedState is stored
      // and fired, and a following ClosedState returns false.
      when (currentValue) {
        is FailedState -> when (newValue) {
          is ConnectingState -> error(decode(10223460 + 8554, -10223460 - 23171, salt))
          is FailedState, is ClosedState -> return false
          is DisposedState -> error(decode(10223460 + 8553, -10223460 - 11276, salt) + currentValue + decode(10223460 + 8552, -10223460 - 14436, salt) + newValue)
          is ConnectedState -> error(decode(10223460 + 8543, -10223460 - 31533, salt) + currentValue + decode(10223460 + 8542, -10223460 - 2998, salt) + newValue)
        }
        is DisposedState -> when (newValue) {
          is ConnectingState -> error(decode(10223460 + 8541, 10223460 + 30366, salt))
          is FailedState -> error(decode(10223460 + 8543, -10223460 - 31533, salt) + currentValue + decode(10223460 + 8542, -10223460 - 2998, salt) + newValue)
          is ClosedState, is DisposedState -> return false
          is ConnectedState -> error(decode(10223460 + 8543, -10223460 - 31533, salt) + currentValue + decode(10223460 + 8542, -10223460 - 2998, salt) + newValue)
        }
        is ClosedState -> when (newValue) {
          is ConnectingState -> error(decode(10223460 + 8541, 10223460 + 30366, salt))
          is FailedState, is ConnectedState, is DisposedState -> error(decode(10223460 + 8543, -10223460 - 31533, salt) + currentValue + decode(10223460 + 8542, -10223460 - 2998, salt) + newValue)
          is ClosedState -> return false
        }
        else -> {}
      }
      // Reached only for accepted transitions; the caller fires the signal.
      currentValue = newValue
      return true
    }
  }

  companion object {
    /** True while the state is [ConnectingState] or [ConnectedState]. */
    fun isNotClosed(property: ReactiveProperty): Boolean = property.value.let { it == ConnectingState || it == ConnectedState }

    /** True when the state is [ConnectedState]. */
    fun isConnected(property: ReactiveProperty): Boolean = property.value.isConnected()

    /**
     * Filled once by init and indexed by the slot that decode computes.
     */
    private val encoded: Array<String?>
    /**
     * Per-slot cache of decoded text; every shown call to decode runs inside updateValue's lock.
     */
    private val decoded = arrayOfNulls<String>(13)

    // Builds the encoded message table from length-prefixed segments of two data blocks.
    init {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      var data = ""
      var length = data.length
      var segmentLength = 8
      var position = -1
      var key = 10
      var secondPass = false
      while (true) {
        if (data.isEmpty()) break
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 71
            1 -> 118
            2 -> 85
            3 -> 12
            4 -> 25
            5 -> 79
            else -> 9
          }
          // Each char is XORed with key XOR a mask that cycles every 7 positions, e.g. index 8
          // uses mask 118.
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        // The char right after a segment gives the next segment's length, and position then points
        // at that length char.
        if (position < length) {
          segmentLength = data[position].code
          continue
        }
        // When a block is exhausted, the second block is processed once with key 6, then the loop
        // ends.
        if (secondPass) break
        data = ""
        length = data.length
        segmentLength = 8
        position = -1
        key = 6
        secondPass = true
      }
      encoded = strings
    }

    // Decodes and caches a message from the encoded table.
    private fun decode(slotKey: Int, charKey: Int, salt: Int): String {
      // The slot is the low 16 bits of slotKey XOR salt XOR a constant.
      val slot = (slotKey xor salt xor 0xffffbd16.toInt()) and 0xffff
      // A slot outside the table or with no entry yields empty text instead of throwing.
      if (encoded.getOrNull(slot).isNullOrEmpty()) return ""
      if (decoded[slot] == null) {
        val chars = encoded[slot]!!.toCharArray()
        // The low byte of the first char picks a shift value from this table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 136; 1 -> 239; 2 -> 128; 3 -> 73; 4 -> 121; 5 -> 204; 6 -> 231; 7 -> 76
          8 -> 78; 9 -> 24; 10 -> 61; 11 -> 32; 12 -> 37; 13 -> 151; 14 -> 150; 15 -> 97
          16 -> 8; 17 -> 219; 18 -> 53; 19 -> 110; 20 -> 153; 21 -> 230; 22 -> 111; 23 -> 74
          24 -> 115; 25 -> 190; 26 -> 57; 27 -> 142; 28 -> 155; 29 -> 67; 30 -> 38; 31 -> 34
          32 -> 165; 33 -> 123; 34 -> 233; 35 -> 30; 36 -> 191; 37 -> 175; 38 -> 116; 39 -> 51
          40 -> 63; 41 -> 192; 42 -> 68; 43 -> 253; 44 -> 227; 45 -> 119; 46 -> 64; 47 -> 248
          48 -> 124; 49 -> 228; 50 -> 69; 51 -> 167; 52 -> 39; 53 -> 18; 54 -> 17; 55 -> 132
          56 -> 106; 57 -> 250; 58 -> 225; 59 -> 179; 60 -> 10; 61 -> 154; 62 -> 245; 63 -> 160
          64 -> 209; 65 -> 188; 66 -> 169; 67 -> 174; 68 -> 113; 69 -> 20; 70 -> 251; 71 -> 244
          72 -> 208; 73 -> 90; 74 -> 15; 75 -> 11; 76 -> 205; 77 -> 103; 78 -> 206; 79 -> 217
          80 -> 101; 81 -> 242; 82 -> 202; 83 -> 203; 84 -> 75; 85 -> 107; 86 -> 172; 87 -> 195
          88 -> 93; 89 -> 156; 90 -> 162; 91 -> 100; 92 -> 218; 93 -> 234; 94 -> 77; 95 -> 196
          96 -> 152; 97 -> 26; 98 -> 246; 99 -> 29; 100 -> 127; 101 -> 48; 102 -> 0; 103 -> 9
          104 -> 177; 105 -> 43; 106 -> 184; 107 -> 144; 108 -> 81; 109 -> 33; 110 -> 166; 111 -> 224
          112 -> 83; 113 -> 182; 114 -> 139; 115 -> 52; 116 -> 114; 117 -> 16; 118 -> 88; 119 -> 86
          120 -> 138; 121 -> 168; 122 -> 36; 123 -> 131; 124 -> 125; 125 -> 181; 126 -> 104; 127 -> 158
          128 -> 46; 129 -> 222; 130 -> 31; 131 -> 12; 132 -> 44; 133 -> 148; 134 -> 47; 135 -> 210
          136 -> 238; 137 -> 213; 138 -> 79; 139 -> 56; 140 -> 187; 141 -> 200; 142 -> 252; 143 -> 189
          144 -> 2; 145 -> 129; 146 -> 133; 147 -> 99; 148 -> 141; 149 -> 255; 150 -> 5; 151 -> 130
          152 -> 105; 153 -> 72; 154 -> 91; 155 -> 112; 156 -> 223; 157 -> 13; 158 -> 140; 159 -> 89
          160 -> 85; 161 -> 42; 162 -> 243; 163 -> 197; 164 -> 122; 165 -> 96; 166 -> 95; 167 -> 92
          168 -> 7; 169 -> 134; 170 -> 23; 171 -> 171; 172 -> 186; 173 -> 211; 174 -> 84; 175 -> 135
          176 -> 118; 177 -> 120; 178 -> 145; 179 -> 194; 180 -> 27; 181 -> 198; 182 -> 14; 183 -> 170
          184 -> 22; 185 -> 180; 186 -> 216; 187 -> 185; 188 -> 45; 189 -> 212; 190 -> 87; 191 -> 221
          192 -> 241; 193 -> 178; 194 -> 40; 195 -> 19; 196 -> 240; 197 -> 137; 198 -> 4; 199 -> 71
          200 -> 229; 201 -> 226; 202 -> 117; 203 -> 146; 204 -> 249; 205 -> 173; 206 -> 25; 207 -> 232
          208 -> 236; 209 -> 28; 210 -> 215; 211 -> 21; 212 -> 214; 213 -> 220; 214 -> 254; 215 -> 59
          216 -> 163; 217 -> 60; 218 -> 94; 219 -> 164; 220 -> 201; 221 -> 126; 222 -> 54; 223 -> 207
          224 -> 176; 225 -> 49; 226 -> 247; 227 -> 50; 228 -> 3; 229 -> 41; 230 -> 80; 231 -> 193
          232 -> 1; 233 -> 35; 234 -> 58; 235 -> 149; 236 -> 161; 237 -> 70; 238 -> 82; 239 -> 108
          240 -> 109; 241 -> 199; 242 -> 6; 243 -> 157; 244 -> 66; 245 -> 183; 246 -> 237; 247 -> 65
          248 -> 102; 249 -> 62; 250 -> 159; 251 -> 98; 252 -> 235; 253 -> 143; 254 -> 147
          else -> 55
        }
        // The even-position key comes from the low byte of charKey XOR salt and the odd-position
        // key from the second byte. Each has the shift subtracted and wraps into 0..255, e.g. byte
        // 10 with shift 37 gives -27 + 256 = 229.
        val mixed = charKey xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // After each char the key is rotated right by 3 within 8 bits (1 becomes 32) and mixed
            // with the decoded char, so each output depends on the chars before it at the same
            // parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Cached and interned, so later calls for the same slot skip decoding.
        decoded[slot] = String(chars).intern()
      }
      return decoded[slot]!!
    }
  }
}
