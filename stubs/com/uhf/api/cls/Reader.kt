// Stand-in for the handheld's UHF module API (a device, not served here): the types that the plugin
// uses, written from its calls.
package com.uhf.api.cls

class Reader {
  /** A tag as the module reports it: buffers with the number of bytes in use. */
  class TAGINFO(
    val EpcId: ByteArray, val Epclen: Short, val EmbededData: ByteArray?, val EmbededDatalen: Short,
    val RSSI: Int, val Phase: Int, val Frequency: Int, val TimeStamp: Int, val protocol: TagProtocol,
  )

  /** A region by its number, with its first channel in kHz. */
  enum class Region_Conf(private val code: Int, val kHz: Int) {
    NA(1, 902750),
    CN(6, 920625),
    EU(8, 865700);

    companion object {
      fun valueOf(code: Int) = entries.find { it.code == code }
    }
  }

  enum class ERR { OK, INVALID_PARAM; fun value() = ordinal }

  enum class TagProtocol { GEN2; fun value() = ordinal }
}
