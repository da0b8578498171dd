// Stand-in for the handheld's UHF module (a device, not served here): it simulates one. Its input is
// whether a module answers and the tags in its field; power, region, session and async reading are
// the module's state.
package uhf

import com.uhf.api.cls.Reader
import com.uhf.api.cls.Reader.ERR

class UHFRManager private constructor() {
  private val opened = System.currentTimeMillis()

  fun setPower(read: Int, write: Int): ERR {
    if (read !in 5..33 || write !in 5..33) return ERR.INVALID_PARAM
    readPower = read
    writePower = write
    return ERR.OK
  }

  fun setRegion(conf: Reader.Region_Conf?): ERR {
    region = conf ?: return ERR.INVALID_PARAM
    return ERR.OK
  }

  fun setGen2session(isMulti: Boolean) = true.also { multiSession = isMulti }

  fun asyncStartReading() = ERR.OK.also { reading = true }

  fun asyncStopReading() = ERR.OK.also { reading = false }

  /** The tags read while async reading runs; null otherwise. */
  fun tagInventoryRealTime() = if (reading) tagInventoryByTimer(0) else null

  /** The tags in the field as the module reports them; null when none answers. */
  fun tagInventoryByTimer(timeoutMs: Int) = field.ifEmpty { null }?.map { tag ->
    val data = tag.getOrElse(1) { ByteArray(0) }
    Reader.TAGINFO(tag[0].copyOf(64), tag[0].size.toShort(), data.copyOf(64), data.size.toShort(),
      readPower - 70, 0, region.kHz, (System.currentTimeMillis() - opened).toInt(), Reader.TagProtocol.GEN2)
  }

  fun close() = asyncStopReading()

  companion object {
    /** Input: whether a module answers. */
    var answers = true
    /** Input: the tags in the field, each {EPC} or {EPC, embedded data}. */
    val field = mutableListOf<Array<ByteArray>>()
    var readPower = 30
    var writePower = 30
    var region = Reader.Region_Conf.NA
    var multiSession = false
    var reading = false

    /** The module, or null when none answers. */
    fun getInstance() = if (answers) UHFRManager().also { reading = false } else null
  }
}
