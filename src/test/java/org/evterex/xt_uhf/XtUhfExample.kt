/*
 * Runs the Dart app's calls in a fixed order through Host against the simulated module and prints
 * each reply. It then presses and releases the trigger key with an activity resumed, and prints
 * what the plugin sent to the host.
 */
package org.evterex.xt_uhf

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uhf.UHFRManager

/** Example: the Dart app's calls to the plugin, with two tags in the simulated module's field. */
@RunWith(RobolectricTestRunner::class)
class XtUhfExample {
  @Test
  fun run() {
    val host = Host()
    // Added after Host(), because its constructor clears the field.
    UHFRManager.field.add(arrayOf(byteArrayOf(0x30, 0x08, 0x33, 0x7F)))
    UHFRManager.field.add(arrayOf(byteArrayOf(0x20, 0x00, 0x12), byteArrayOf(0x0A, 0x0B)))
    for ((method, arguments) in listOf("tagInventoryByTimer" to null, "init" to null,
      "setPower" to mapOf("readPower" to 26, "writePower" to 28), "setRegion" to mapOf("region" to 8),
      "setGen2session" to mapOf("isMulti" to true), "tagInventoryByTimer" to null, "asyncStartReading" to null,
      "tagInventoryRealTime" to null, "asyncStopReading" to null, "close" to null)) {
      println("$method $arguments -> ${host.call(method, arguments)}")
    }
    // A resumed activity is needed for key broadcasts to be forwarded, as XtUhfPluginTest checks.
    Robolectric.buildActivity(Activity::class.java).setup()
    host.key(134, true)
    host.key(134, false)
    host.messenger.received.forEach { println("plugin -> $it") }
    host.detach()
  }
}
