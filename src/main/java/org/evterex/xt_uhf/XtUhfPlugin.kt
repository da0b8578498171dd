/*
 * Connects a Flutter method channel named "xt_uhf" to a UHF reader obtained from UHFRManager, and
 * sends hardware key broadcasts back to Dart as "shoot" calls. Dart must call "init" first; until
 * it succeeds, and again after "close", every other method is answered with the "no_uhf" error.
 * Each call runs in a main-thread coroutine, and blocking reader work is moved to the IO
 * dispatcher. The key receiver is registered while an activity is resumed, through lifecycle
 * callbacks that are added on attach and removed on detach.
 */
package org.evterex.xt_uhf

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import cn.pda.serialport.Tools
import com.uhf.api.cls.Reader
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uhf.UHFRManager

class XtUhfPlugin : FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel
  /**
   * Null until "init" returns an instance, and again after "close" or detach; onMethodCall checks
   * it before running any method other than "init".
   */
  private var manager: UHFRManager? = null
  /**
   * Replies are sent from the main thread, and cancelling this scope on detach stops calls that
   * are still pending from replying.
   */
  private val scope = MainScope()

  inner class KeyReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null) return
      // With this method, we can obtain two values: a boolean indicating whether the key is being pressed or released, and the key code itself.
      var keyCode = intent.getIntExtra("keyCode", 0)
      // Tries the lowercase extra when the camel-case one is missing or zero; if both are 0 the
      // when below does nothing.
      if (keyCode == 0) keyCode = intent.getIntExtra("keycode", 0)
      val keyDown = intent.getBooleanExtra("keydown", false)
      // Codes 133, 134 and 137 all send the same "shoot" call with the press state; any other code
      // sends nothing.
      when (keyCode) {
        133 -> {
          channel.invokeMethod("shoot", mapOf("keyDown" to keyDown))
        }
        134 -> {
          channel.invokeMethod("shoot", mapOf("keyDown" to keyDown))
        }
        137 -> {
          channel.invokeMethod("shoot", mapOf("keyDown" to keyDown))
        }
        else -> {
          // ignore
        }
      }
    }
  }

  /**
   * One lazy instance, so the object passed to unregisterReceiver on pause is the same one
   * registered on resume.
   */
  private val keyReceiver by lazy { KeyReceiver() }

  inner class ReceiverLifecycleCallbacks: ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    /**
     * Registering on each resume and unregistering on pause means only the foreground activity
     * receives key events.
     */
    override fun onActivityResumed(activity: Activity) {
      activity.registerReceiver(keyReceiver, IntentFilter().apply {
        addAction("android.rfid.FUN_KEY")
        addAction("android.intent.action.FUN_KEY")
      })
    }

    override fun onActivityPaused(activity: Activity) {
      // An activity resumed before the plugin attached has no receiver to unregister.
      try {
        activity.unregisterReceiver(keyReceiver)
      } catch (e: IllegalArgumentException) {
      }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

  }

  /**
   * A single instance, so detach removes the same callbacks object that attach registered.
   */
  private val lifecycleCallbacks by lazy { ReceiverLifecycleCallbacks() }

  private fun buildTagMap(taginfo: Reader.TAGINFO): Map<String, Any?> {
    // Null when the array is null or its stated length is not positive, so Dart gets null rather
    // than an empty string.
    val embedded = taginfo.EmbededData?.let {
      if (taginfo.EmbededDatalen > 0) {
        Tools.Bytes2HexString(it, taginfo.EmbededDatalen.toInt())
      } else {
        null
      }
    }
    return mapOf(
      "epc" to Tools.Bytes2HexString(taginfo.EpcId, taginfo.Epclen.toInt()),
      "rssi" to taginfo.RSSI,
      "embeded" to embedded,
      "phase" to taginfo.Phase,
      "frequency" to taginfo.Frequency,
      "timeStamp" to taginfo.TimeStamp,
      "protocol" to taginfo.protocol.value()
    )
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xt_uhf")
    channel.setMethodCallHandler(this)

    // The application is needed to register callbacks that see the lifecycle of every activity.
    val application = flutterPluginBinding.applicationContext as Application
    application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    scope.launch {
      // "init" is accepted in any state and replaces the current manager; it replies true only
      // when getInstance returns non-null.
      if (call.method == "init") {
        manager = withContext(Dispatchers.IO) {
          UHFRManager.getInstance()
        }
        result.success(manager != null)
      } else if (manager != null) {
        val reader = manager!!
        when (call.method) {
          "setPower" -> {
            // Read as Number, so the Dart value is accepted whether it arrives as Integer or Long.
            val readPower = call.argument<Number>("readPower")!!.toInt()
            val writePower = call.argument<Number>("writePower")!!.toInt()
            result.success(reader.setPower(readPower, writePower).value())
          }
          "close" -> {
            reader.close()
            // Clearing the field makes later calls other than "init" fail with "no_uhf".
            manager = null
            result.success(true)
          }
          "tagInventoryByTimer" -> {
            val tags = withContext(Dispatchers.IO) {
              // A null inventory becomes an empty list, so Dart always gets a list here.
              reader.tagInventoryByTimer(50)?.map {
                buildTagMap(it)
              } ?: listOf()
            }
            result.success(tags)
          }
          "tagInventoryRealTime" -> {
            val tags = withContext(Dispatchers.IO) {
              // Unlike the timer variant, a null inventory is passed to Dart as null.
              reader.tagInventoryRealTime()?.map {
                buildTagMap(it)
              }
            }
            result.success(tags)
          }
          "setRegion" -> {
            val region = call.argument<Number>("region")!!
            // The integer is mapped to the region enum, and the reply is the numeric code of the
            // returned status.
            result.success(reader.setRegion(Reader.Region_Conf.valueOf(region.toInt())).value())
          }
          "asyncStartReading" -> {
            result.success(reader.asyncStartReading().value())
          }
          "asyncStopReading" -> {
            result.success(reader.asyncStopReading().value())
          }
          "setGen2session" -> {
            val isMulti = call.argument<Boolean>("isMulti")!!
            // The return value is sent as is, without the value() conversion used by the other
            // setters.
            result.success(reader.setGen2session(isMulti))
          }
          else -> {
            // unknown methods get no reply
          }
        }
      } else {
        result.error("no_uhf", "no UHFRManager instance", null)
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    scope.cancel()
    // Releases the reader so a later attach starts with no manager.
    manager?.close()
    manager = null

    val application = binding.applicationContext as Application
    application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
  }
}
