/*
 * Checks connection state changes against a transition table before handing them to a subclass.
 * publishState pushes a requested state into eventFlow. A coroutine started in init compares it
 * with the last accepted state through isValidTransitionFor and emits accepted states into
 * mutableStates. That flow's one-slot replay makes the latest state readable through states and
 * getCurrentState, while a second coroutine feeds each accepted state to handleState in order. Log
 * and error texts are built from a companion string table that decodeString unpacks and caches on
 * demand.
 */
package com.intellij.platform.split.connection.impl.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply tag, handleState and terminate. Construction launches two collectors in scope,
 * so a scope that is already cancelled leaves both unstarted.
 */
abstract class ConnectionStateManager(protected val scope: CoroutineScope) {

  /**
   * Accepted states; the latest one is replayed to new collectors.
   */
  protected val mutableStates: MutableSharedFlow<ConnectionStateKind> =
    MutableSharedFlow(replayCount, bufferCapacity)

  /**
   * Read-only view of [mutableStates].
   */
  val states: SharedFlow<ConnectionStateKind>
    get() = mutableStates.asSharedFlow()

  /**
   * Prefix for debug log messages.
   */
  abstract val tag: String

  abstract suspend fun terminate(exitCode: Int, message: String?)

  /**
   * Called by the init collector once per accepted state, one call at a time and in acceptance
   * order. While it runs, later states wait in the mutableStates buffer, and the filter's emit
   * suspends once that buffer is full.
   */
  abstract suspend fun handleState(state: ConnectionStateKind)

  /**
   * Requested states, checked by [isValidTransitionFor] before they reach [mutableStates].
   */
  private val eventFlow: MutableSharedFlow<ConnectionStateKind> = MutableSharedFlow(replayCount, bufferCapacity)

  /**
   * Property initializers and init blocks run in textual order, so both flows already exist here.
   * tryEmit succeeds before any collector subscribes because a shared flow without subscribers
   * never suspends; the value lands in the replay cache, so getCurrentState sees NotConnected at
   * once.
   */
  init {
    mutableStates.tryEmit(initialState)
    scope.launch {
      // lastState is local to this collector and changes only on acceptance, so a rejected request
      // leaves the comparison base as it was; e.g. Connected followed by Connected again yields
      // one emission.
      var lastState = initialState
      // If isValidTransitionFor throws, the exception leaves collect and ends this coroutine,
      // after which states published to eventFlow are no longer checked or forwarded.
      eventFlow.collect { newState ->
        if (isValidTransitionFor(lastState, newState)) {
          // Emitting before updating lastState means that a suspension here, while handleState
          // lags, holds the next request back until this one is stored.
          mutableStates.emit(newState)
          lastState = newState
        }
      }
    }

    scope.launch {
      // The collector starts from the latest replayed state, which is NotConnected unless the
      // filter has already accepted a newer one before this subscription begins.
      mutableStates.collect { state -> handleState(state) }
    }
  }

  /**
   * Returns once the request is buffered in eventFlow, not once it has been checked or handled, so
   * the caller cannot learn here whether it was accepted.
   */
  suspend fun publishState(state: ConnectionStateKind) {
    // toInt keeps only the low 32 bits of the literal; the result is passed with both ids that
    // select and key the message text.
    val salt = 138646075859242L.toInt()
    logger.debug { "$tag${decodeString(-236583291, -236561549, salt)}$state" }
    eventFlow.emit(state)
  }

  /**
   * first() on a flow with a replay of one returns the cached latest accepted state without
   * waiting, and init always seeds that cache.
   */
  suspend fun getCurrentState(): ConnectionStateKind = states.first()

  /**
   * Returns whether [newValue] should be applied; unexpected transitions are logged and still accepted.
   */
  private fun isValidTransitionFor(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    val salt = 109523611501471L.toInt()
    // The lazy-message form builds and decodes the text only when debug logging is enabled; every
    // check is logged, including rejected ones.
    logger.debug {
      "$tag${decodeString(-1945459661, 1945438594, salt)}$currentValue${decodeString(-1945459662, -1945448566, salt)}$newValue"
    }
    // Three outcomes: true applies the state, false drops it silently, and failOnNotConnected or
    // failOnTerminated throw. Any request for NotConnected throws, Terminated refuses every other
    // kind by throwing, and repeating the current state returns false. logInvalidTransition
    // branches log but return true, so e.g. NotConnected to Connected is still applied. With no
    // else branch, adding a kind to ConnectionStateKind stops this from compiling until every
    // branch covers it.
    return when (currentValue) {
      is ConnectionStateKind.NotConnected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failOnNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> logInvalidTransition(currentValue, newValue)
      }
      is ConnectionStateKind.Connecting -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failOnNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> false
        is ConnectionStateKind.Connected -> true
        is ConnectionStateKind.Faulted -> true
        is ConnectionStateKind.Closed -> true
        is ConnectionStateKind.Declined -> true
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Connected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failOnNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Connected -> false
        is ConnectionStateKind.Faulted -> true
        is ConnectionStateKind.Closed -> true
        is ConnectionStateKind.Declined -> true
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Faulted -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failOnNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> false
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Closed -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failOnNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> false
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Declined -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failOnNotConnected(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> false
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Terminated -> when (newValue) {
        is ConnectionStateKind.NotConnected -> failOnTerminated(currentValue, newValue)
        is ConnectionStateKind.Connecting -> failOnTerminated(currentValue, newValue)
        is ConnectionStateKind.Connected -> failOnTerminated(currentValue, newValue)
        is ConnectionStateKind.Faulted -> failOnTerminated(currentValue, newValue)
        is ConnectionStateKind.Closed -> failOnTerminated(currentValue, newValue)
        is ConnectionStateKind.Declined -> failOnTerminated(currentValue, newValue)
        is ConnectionStateKind.Terminated -> false
      }
    }
  }

  /**
   * Returns Nothing, so the call fits a Boolean branch; error throws IllegalStateException with
   * both states in the message.
   */
  private fun failOnNotConnected(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
    val salt = 45184317012303L.toInt()
    error("${decodeString(-1261052187, 1261069475, salt)}$currentState${decodeString(-1261052188, 1261053339, salt)}$newState")
  }

  /**
   * Logs at error level and still reports the transition as valid, so the state goes through.
   */
  private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    val salt = 126286415295893L.toInt()
    logger.error("${decodeString(-1491889603, 1491887519, salt)}$currentState${decodeString(-1491889602, 1491888449, salt)}$newState")
    return true
  }

  /**
   * Takes Terminated as its first parameter type because it is reached only from the Terminated
   * branch; it throws just as failOnNotConnected does.
   */
  private fun failOnTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
    val salt = 20566547886287L.toInt()
    error("${decodeString(2050496358, 2050501129, salt)}$currentState${decodeString(2050496356, -2050495461, salt)}$newState")
  }

  /**
   * Shared by all instances: the string table, the logger and the flow sizing.
   */
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the obfuscated string table: length-prefixed chunks, each XOR-masked.
    init {
      // The table has nine slots and count is not bounds-checked, so the chunks of both passes
      // together must not exceed nine.
      val table = arrayOfNulls<String>(9)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      // chunkLength and key apply to the first source; the second pass resets both.
      var chunkLength = 14
      var key = 104
      var secondPass = false
      // pos starts at -1 because the loop increments it before slicing, which also steps past the
      // length character ahead of each later chunk.
      var pos = -1
      while (true) {
        // A source with no characters ends unpacking, leaving unfilled slots null, which
        // decodeString treats as empty.
        if (packed.isEmpty()) break
        pos++
        val chars = packed.substring(pos, pos + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The mask repeats every seven positions within a chunk and is combined with the pass
          // key, so each char is XORed with key xor mask.
          val mask = when (i % 7) {
            0 -> 59
            1 -> 15
            2 -> 92
            3 -> 116
            4 -> 12
            5 -> 47
            else -> 27
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning lets equal texts share one instance.
        table[count++] = String(chars).intern()
        pos += chunkLength
        // When characters remain, the one at pos holds the next chunk's length as its char code,
        // e.g. code 5 means the next five characters are the chunk.
        if (pos < packedLength) {
          chunkLength = packed[pos].code
          continue
        }
        // There are only two sources, so the loop ends once the second is exhausted.
        if (secondPass) break
        secondPass = true
        packed = ""
        packedLength = packed.length
        chunkLength = 34
        key = 89
        pos = -1
      }
      encodedStrings = table
      // Decoded cache, the same size as the table, filled on demand by decodeString.
      decodedStrings = arrayOfNulls(9)
    }

    /**
     * Its log category comes from the companion class, not from the concrete subclass.
     */
    private val logger: Logger = Logger.getInstance(ConnectionStateManager.Companion::class.java)
    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected
    /**
     * Both flows use a replay of one plus ten extra slots; with the default overflow policy, emit
     * suspends when these are full.
     */
    private const val replayCount: Int = 1
    private const val bufferCapacity: Int = 10

    /**
     * Decodes and caches an entry of the obfuscated string table.
     */
    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // XORs the id with the call site's salt and a fixed mask, then keeps the low 16 bits as the
      // table index; getOrNull rejects an index past the table.
      val index = (id xor salt xor 0xffffe7ae.toInt()) and 0xffff
      // A missing, null or empty entry yields an empty string instead of throwing.
      if (encodedStrings.getOrNull(index).isNullOrEmpty()) return ""
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded char picks a shift from a fixed 256-way substitution;
        // only byte 255 reaches else.
        val shift = when (chars[0].code and 0xff) {
          0 -> 165
          1 -> 226
          2 -> 153
          3 -> 250
          4 -> 215
          5 -> 106
          6 -> 201
          7 -> 167
          8 -> 162
          9 -> 174
          10 -> 105
          11 -> 155
          12 -> 46
          13 -> 189
          14 -> 31
          15 -> 192
          16 -> 65
          17 -> 26
          18 -> 230
          19 -> 207
          20 -> 2
          21 -> 244
          22 -> 252
          23 -> 34
          24 -> 64
          25 -> 7
          26 -> 138
          27 -> 202
          28 -> 148
          29 -> 220
          30 -> 66
          31 -> 237
          32 -> 93
          33 -> 182
          34 -> 28
          35 -> 197
          36 -> 108
          37 -> 227
          38 -> 198
          39 -> 224
          40 -> 151
          41 -> 213
          42 -> 86
          43 -> 18
          44 -> 109
          45 -> 135
          46 -> 249
          47 -> 68
          48 -> 88
          49 -> 131
          50 -> 81
          51 -> 19
          52 -> 178
          53 -> 21
          54 -> 29
          55 -> 12
          56 -> 99
          57 -> 177
          58 -> 3
          59 -> 89
          60 -> 78
          61 -> 232
          62 -> 17
          63 -> 156
          64 -> 82
          65 -> 77
          66 -> 47
          67 -> 199
          68 -> 240
          69 -> 184
          70 -> 231
          71 -> 94
          72 -> 143
          73 -> 253
          74 -> 119
          75 -> 194
          76 -> 186
          77 -> 236
          78 -> 40
          79 -> 145
          80 -> 223
          81 -> 4
          82 -> 185
          83 -> 129
          84 -> 146
          85 -> 96
          86 -> 195
          87 -> 210
          88 -> 147
          89 -> 73
          90 -> 203
          91 -> 242
          92 -> 9
          93 -> 121
          94 -> 50
          95 -> 90
          96 -> 183
          97 -> 196
          98 -> 235
          99 -> 149
          100 -> 91
          101 -> 219
          102 -> 45
          103 -> 53
          104 -> 107
          105 -> 117
          106 -> 95
          107 -> 168
          108 -> 41
          109 -> 208
          110 -> 175
          111 -> 51
          112 -> 123
          113 -> 217
          114 -> 118
          115 -> 169
          116 -> 125
          117 -> 13
          118 -> 136
          119 -> 144
          120 -> 80
          121 -> 110
          122 -> 69
          123 -> 158
          124 -> 142
          125 -> 161
          126 -> 126
          127 -> 134
          128 -> 0
          129 -> 33
          130 -> 191
          131 -> 8
          132 -> 159
          133 -> 179
          134 -> 59
          135 -> 209
          136 -> 166
          137 -> 181
          138 -> 130
          139 -> 225
          140 -> 101
          141 -> 30
          142 -> 84
          143 -> 1
          144 -> 124
          145 -> 154
          146 -> 247
          147 -> 212
          148 -> 6
          149 -> 37
          150 -> 52
          151 -> 180
          152 -> 222
          153 -> 62
          154 -> 92
          155 -> 137
          156 -> 246
          157 -> 70
          158 -> 140
          159 -> 204
          160 -> 157
          161 -> 164
          162 -> 48
          163 -> 60
          164 -> 239
          165 -> 57
          166 -> 229
          167 -> 67
          168 -> 42
          169 -> 255
          170 -> 254
          171 -> 10
          172 -> 11
          173 -> 49
          174 -> 238
          175 -> 32
          176 -> 234
          177 -> 63
          178 -> 206
          179 -> 20
          180 -> 188
          181 -> 205
          182 -> 228
          183 -> 27
          184 -> 56
          185 -> 72
          186 -> 103
          187 -> 193
          188 -> 22
          189 -> 55
          190 -> 23
          191 -> 200
          192 -> 54
          193 -> 127
          194 -> 44
          195 -> 176
          196 -> 87
          197 -> 113
          198 -> 75
          199 -> 102
          200 -> 38
          201 -> 14
          202 -> 100
          203 -> 245
          204 -> 58
          205 -> 170
          206 -> 111
          207 -> 172
          208 -> 83
          209 -> 97
          210 -> 74
          211 -> 218
          212 -> 104
          213 -> 122
          214 -> 152
          215 -> 243
          216 -> 71
          217 -> 115
          218 -> 139
          219 -> 98
          220 -> 132
          221 -> 190
          222 -> 76
          223 -> 116
          224 -> 241
          225 -> 221
          226 -> 248
          227 -> 61
          228 -> 171
          229 -> 39
          230 -> 187
          231 -> 24
          232 -> 150
          233 -> 133
          234 -> 214
          235 -> 120
          236 -> 79
          237 -> 233
          238 -> 251
          239 -> 112
          240 -> 173
          241 -> 163
          242 -> 25
          243 -> 16
          244 -> 35
          245 -> 114
          246 -> 43
          247 -> 128
          248 -> 211
          249 -> 36
          250 -> 160
          251 -> 15
          252 -> 216
          253 -> 141
          254 -> 85
          else -> 5
        }
        // The low byte of seed xor salt gives the even-position key and the next byte gives the
        // odd-position key. Each has shift subtracted and is wrapped into 0..255, e.g. low byte 16
        // with shift 165 gives 16 - 165 + 256 = 107.
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate running keys. After decoding a char, its key is
        // rotated right by three within eight bits and XORed with the decoded char, e.g. 107
        // rotates to 109 and, after 'A' (65), becomes 44. So each char depends on all earlier
        // chars of the same parity, and the final mask keeps only the low byte.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Caching means each index is decoded once; later calls return the stored instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
