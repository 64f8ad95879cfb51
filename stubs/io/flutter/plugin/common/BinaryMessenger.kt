// Stand-in for the Flutter engine's BinaryMessenger (the engine is served by no registry here):
// it holds the platform side's handler per channel name, passes the Dart side's calls to the
// handler of their channel, and hands what the platform sends to the Dart side on to the host.
// Calls pass as objects; no codec.
package io.flutter.plugin.common

class BinaryMessenger(private val toDart: (channel: String, method: String, arguments: Any?) -> Unit) {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** A call from the Dart side; "not implemented" when no handler is set on its channel. */
  fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }

  fun sendToDart(channel: String, method: String, arguments: Any?) = toDart(channel, method, arguments)
}
