// Stand-in for the Flutter engine's FlutterPlugin (the engine is served by no registry here).
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
