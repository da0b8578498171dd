package org.evterex.xt_uhf

import android.content.Intent
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uhf.UHFRManager

/** The Flutter engine's part: attaches the real plugin and sends it the Dart app's calls. */
class Host {
  private val app = RuntimeEnvironment.getApplication()
  val messenger = BinaryMessenger()
  private val binding = FlutterPluginBinding(app, messenger)
  private val plugin = XtUhfPlugin()

  init {
    // Module state lives in companion fields shared by every Host; only answers and the tag field
    // are reset here.
    UHFRManager.answers = true
    UHFRManager.field.clear()
    plugin.onAttachedToEngine(binding)
  }

  /** Sends a call and waits for its reply; an error comes back as {error: code}. */
  fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
    // Unit means no reply yet, so a success with null still ends the wait.
    var reply: Any? = Unit
    messenger.handlers["xt_uhf"]!!.onMethodCall(MethodCall(method, arguments), object : Result {
      override fun success(result: Any?) {
        reply = result
      }

      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply = mapOf("error" to errorCode)
      }
    })
    // Runs main-looper tasks for up to 5 s until a reply comes; without one the call returns Unit.
    val deadline = System.currentTimeMillis() + 5000
    while (reply == Unit && System.currentTimeMillis() < deadline) idle()
    return reply
  }

  /** The handheld's trigger-key broadcast. */
  fun key(keyCode: Int, keyDown: Boolean, action: String = "android.rfid.FUN_KEY", extra: String = "keyCode") {
    app.sendBroadcast(Intent(action).putExtra(extra, keyCode).putExtra("keydown", keyDown))
    idle()
  }

  fun detach() = plugin.onDetachedFromEngine(binding)

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
