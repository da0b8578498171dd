/*
 * Drives the plugin through Host against the simulated UHFRManager, whose companion fields act as
 * both input and module state. Calls that need the module are expected to fail with no_uhf until
 * init succeeds, and again after close. Settings are checked against the companion fields, and
 * inventories against the tag maps built from the field. Trigger keys are checked against the
 * shoot calls recorded in the messenger. JUnit makes a new instance for each test, so each test
 * gets a fresh Host and a reset answers flag and field.
 */
package org.evterex.xt_uhf

import android.app.Activity
import com.uhf.api.cls.Reader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uhf.UHFRManager

@RunWith(RobolectricTestRunner::class)
class XtUhfPluginTest {
  private val host = Host()
  private val noUhf = mapOf("error" to "no_uhf")

  @Test
  fun readerCallsNeedInit() {
    assertEquals(noUhf, host.call("asyncStartReading"))
    // With answers false, getInstance yields null, so init is expected to reply false and the
    // module stays absent.
    UHFRManager.answers = false
    assertEquals(false, host.call("init"))
    assertEquals(noUhf, host.call("asyncStartReading"))
    UHFRManager.answers = true
    assertEquals(true, host.call("init"))
    assertEquals(0, host.call("asyncStartReading"))
    assertEquals(true, host.call("close"))
    // After close, reader calls are expected to error again.
    assertEquals(noUhf, host.call("asyncStopReading"))
  }

  @Test
  fun settingsReachTheModule() {
    host.call("init")
    assertEquals(0, host.call("setPower", mapOf("readPower" to 20, "writePower" to 25)))
    assertEquals(listOf(20, 25), listOf(UHFRManager.readPower, UHFRManager.writePower))
    // 40 is outside the simulated 5..33 range, so the reply is INVALID_PARAM, whose value() is its
    // ordinal 1.
    assertEquals(1, host.call("setPower", mapOf("readPower" to 40, "writePower" to 25)))
    assertEquals(0, host.call("setRegion", mapOf("region" to 6)))
    assertEquals(Reader.Region_Conf.CN, UHFRManager.region)
    // No Region_Conf has code 99, so the reply is expected to be 1.
    assertEquals(1, host.call("setRegion", mapOf("region" to 99)))
    // Set to false first, so that reading true afterwards proves the call reached the module.
    UHFRManager.multiSession = false
    assertEquals(true, host.call("setGen2session", mapOf("isMulti" to true)))
    assertEquals(true, UHFRManager.multiSession)
  }

  @Test
  fun inventoryByTimerGivesTagMaps() {
    host.call("init")
    // An empty field makes the simulated inventory null, which is expected to come back as an
    // empty list.
    assertEquals(listOf<Any>(), host.call("tagInventoryByTimer"))
    UHFRManager.field.add(arrayOf(byteArrayOf(0x30, 0x7F)))
    UHFRManager.field.add(arrayOf(byteArrayOf(0x20), byteArrayOf(0x0A, 0x0B)))
    val tags = (host.call("tagInventoryByTimer") as List<*>).map { it as Map<*, *> }
    assertEquals(listOf("307F", "20"), tags.map { it["epc"] })
    // The second tag's data 0A0B comes back as hex. Zero data bytes map to null.
    assertEquals(listOf(null, "0A0B"), tags.map { it["embeded"] })
    // The other keys mirror the simulated TAGINFO. With readPower 30, rssi would be -40. timeStamp
    // is removed because it depends on the clock.
    assertEquals(mapOf("rssi" to UHFRManager.readPower - 70, "phase" to 0, "frequency" to UHFRManager.region.kHz,
      "protocol" to 0), tags[0] - listOf("epc", "embeded", "timeStamp"))
  }

  @Test
  fun realTimeInventoryOnlyWhileAsyncReading() {
    host.call("init")
    UHFRManager.field.add(arrayOf(byteArrayOf(0x30)))
    assertNull(host.call("tagInventoryRealTime"))
    assertEquals(0, host.call("asyncStartReading"))
    assertEquals("30", ((host.call("tagInventoryRealTime") as List<*>)[0] as Map<*, *>)["epc"])
    assertEquals(0, host.call("asyncStopReading"))
    assertNull(host.call("tagInventoryRealTime"))
  }

  @Test
  fun triggerKeyIsForwardedWhileAnActivityIsResumed() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    host.key(133, true)
    host.key(134, false, "android.intent.action.FUN_KEY")
    host.key(137, true, extra = "keycode")
    host.key(135, true)
    // Once the activity is paused, no further key is expected to arrive.
    activity.pause()
    host.key(133, false)
    host.detach()
    assertNull(host.messenger.handlers["xt_uhf"])
    // Neither a newly resumed activity nor a new Host, which has its own messenger, may bring
    // forwarding back to the detached plugin.
    val resumed = Robolectric.buildActivity(Activity::class.java).setup()
    host.key(133, false)
    Host()
    resumed.pause()
    assertEquals(listOf("shoot {keyDown=true}", "shoot {keyDown=false}", "shoot {keyDown=true}"),
      host.messenger.received.map { it.toString() })
  }
}
