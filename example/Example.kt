/*
 * Runs FlutterDokitPlugin without a Flutter engine, on a Robolectric activity and a messenger that
 * prints whatever the plugin sends to Dart. The run test attaches the plugin to the engine and
 * then to the activity. It replays a JSON list of calls through dartCall. It then prints whether
 * DoKit shows and clicks every kit DoKit holds.
 */
package com.example.flutter_dokit_plugin

import android.app.Activity
import com.didichuxing.doraemonkit.DoKit
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Passes a call from the Dart side on "flutter_dokit_plugin" and gives its answer as text. */
fun dartCall(messenger: BinaryMessenger, method: String, arguments: Map<String, Any?>? = null): String {
  // The answer is read right after callFromDart returns, so only a reply given before the handler
  // returns counts; any later reply leaves "no answer".
  var answer = "no answer"
  // Success keeps only the kind of reply and drops its value.
  messenger.callFromDart("flutter_dokit_plugin", MethodCall(method, arguments), object : MethodChannel.Result {
    override fun success(result: Any?) { answer = "success" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
    override fun notImplemented() { answer = "not implemented" }
  })
  return answer
}

/**
 * Plays the Flutter engine's part under Robolectric: attaches the plugin, passes the calls of
 * -Dcalls (a JSON array of [method, {arguments}]) and taps each kit DoKit was built with.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val messenger = BinaryMessenger { channel, method, arguments -> println("to Dart on $channel: $method $arguments") }
    val plugin = FlutterDokitPlugin()
    plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.application, messenger))
    plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    // When -Dcalls is unset, this list calls init, adds a kit "net" with id 1 and page "/net", and
    // then calls show.
    val calls = JSONArray(System.getProperty("calls") ?: """[["init"],["addCustomKit",{"kitName":"net","id":1,"pageUri":"/net"}],["show"]]""")
    for (i in 0 until calls.length()) {
      val call = calls.getJSONArray(i)
      // The optional second element becomes a map from key to value, e.g. {"kitName":"net","id":1}
      // gives kitName=net, id=1, and a call with no object gives null arguments.
      val arguments = call.optJSONObject(1)?.let { o -> o.keys().asSequence().associateWith { o.get(it) } }
      println("${call.getString(0)} $arguments: ${dartCall(messenger, call.getString(0), arguments)}")
    }
    println("DoKit floating entry shows: ${DoKit.isShowing}; tool panel shows: ${DoKit.isToolPanelShowing}")
    for (kit in DoKit.kits) {
      // getName returns a string resource id, so the activity resolves it to text; the Boolean
      // printed is what the click returned.
      println("tap kit ${kit.innerKitId()} \"${activity.getString(kit.getName())}\": ${kit.onClickWithReturn(activity)}")
    }
  }
}
