// Stand-in for the Flutter engine's MethodChannel (the engine is served by no registry here).
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

  fun invokeMethod(method: String, arguments: Any?) = messenger.sendToDart(name, method, arguments)
}
