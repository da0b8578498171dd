// Stand-in for the handheld maker's serial-port helpers: the hex conversion that the plugin calls.
package cn.pda.serialport

import java.util.HexFormat

object Tools {
  /** Upper-case hex of the first len bytes. */
  fun Bytes2HexString(bytes: ByteArray, len: Int): String = HexFormat.of().withUpperCase().formatHex(bytes, 0, len)
}
