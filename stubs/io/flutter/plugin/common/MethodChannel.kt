// Stand-in for the Flutter engine's channels (a host program, not served here): the messenger joins
// the plugin's channels to the host (the example, the tests). No codec.
package io.flutter.plugin.common

class BinaryMessenger {
  /** The handler set on each channel, for the host to send calls to. */
  val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
  /** The calls that the plugin sends to the host, in order. */
  val received = mutableListOf<MethodCall>()
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String) = arguments?.get(key) as T?

  override fun toString() = "$method $arguments"
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }

  /**
   * Records the call rather than sending it to Dart as Flutter does.
   */
  fun invokeMethod(method: String, arguments: Map<String, Any?>) {
    messenger.received.add(MethodCall(method, arguments))
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
  }
}
