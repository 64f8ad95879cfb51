/*
 * Bridges a Flutter method channel named "flutter_dokit_plugin" to the DoKit Android debugging
 * toolkit. onAttachedToEngine must run first, because it creates the channel and stores the
 * context that init and applyCustomKits use to build DoKit. onMethodCall matches each method name
 * to a DoKit call and answers with success(null), an error code, or notImplemented. Custom kits
 * are kept in a companion-object list shared by every instance of this class. Each addCustomKit
 * call appends a kit and rebuilds DoKit with the whole list, init empties the list, and clicking a
 * kit sends "pageJump" back to Dart over the same channel.
 */
package com.example.flutter_dokit_plugin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log

import com.didichuxing.doraemonkit.DoKit
import com.didichuxing.doraemonkit.kit.AbstractKit

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterDokitPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine and used in both directions: it receives calls from Dart, and a
   * kit's click handler sends pageJump on it.
   */
  lateinit var channel : MethodChannel
  private lateinit var context: Context
  /**
   * Holds the host activity while attached; it is null between a detach and the matching reattach,
   * such as during a configuration change.
   */
  private var activity: Activity? = null
  val TAG = "FlutterDokitPlugin"
  
  // 自定义工具集合
  companion object {
    // 用于存储自定义工具的集合
    private val customKits = ArrayList<AbstractKit>()
    
    // 用于跟踪DoKit是否已初始化的标志
    private var isDoKitInitialized = false
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_dokit_plugin")
    channel.setMethodCallHandler(this)
    // Kept for init and applyCustomKits, which both need an Application to pass to DoKit.Builder.
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "init" -> {
        try {
          // 重置初始化状态，允许重新初始化
          customKits.clear()
          // Kits added before init are dropped here and init does not rebuild DoKit with them, so
          // a kit lasts only if it is added after init.
          isDoKitInitialized = false
          
          // 确保DoKit已初始化，但只使用applicationContext
          val appContext = context.applicationContext
          
          // For any other context type DoKit is not built and Dart receives CONTEXT_ERROR.
          if (appContext is Application) {
            try {
              // 尝试初始化DoKit
              DoKit.Builder(appContext)
                .build()
              Log.i(TAG, "DoKit initialized via method call")
            } catch (e: Exception) {
              // 如果已经被gradle插件自动初始化，这里会有异常，但我们可以忽略它
              Log.i(TAG, "DoKit likely already initialized via gradle plugin: ${e.message}")
            }
            
            // 确保返回成功，即使DoKit已经初始化
            result.success(null)
          } else {
            Log.e(TAG, "Context is not an Application instance")
            result.error("CONTEXT_ERROR", "Context is not an Application instance", null)
          }
        } catch (e: Exception) {
          Log.e(TAG, "Error initializing DoKit: ${e.message}")
          result.error("INIT_ERROR", "Failed to initialize DoKit: ${e.message}", null)
        }
      }
      
      "show" -> {
        try {
          DoKit.show()
          Log.i(TAG, "DoKit shown")
          result.success(null)
        } catch (e: Exception) {
          Log.e(TAG, "Error showing DoKit: ${e.message}")
          result.error("SHOW_ERROR", "Failed to show DoKit: ${e.message}", null)
        }
      }
      
      "hide" -> {
        try {
          DoKit.hide()
          Log.i(TAG, "DoKit hidden")
          result.success(null)
        } catch (e: Exception) {
          Log.e(TAG, "Error hiding DoKit: ${e.message}")
          result.error("HIDE_ERROR", "Failed to hide DoKit: ${e.message}", null)
        }
      }
      
      "showToolPanel" -> {
        try {
          // The inner catch turns a failing showToolPanel into a logged warning, so Dart still
          // receives success.
          try {
            DoKit.showToolPanel()
            Log.i(TAG, "DoKit tool panel shown")
          } catch (e: Exception) {
            // 此方法可能在当前版本中不可用
            Log.w(TAG, "ShowToolPanel not supported in this version: ${e.message}")
          }
          result.success(null)
        } catch (e: Exception) {
          Log.e(TAG, "Error showing DoKit tool panel: ${e.message}")
          result.error("SHOW_PANEL_ERROR", "Failed to show DoKit tool panel: ${e.message}", null)
        }
      }
      
      "hideToolPanel" -> {
        try {
          // Same pattern as showToolPanel: a failing hideToolPanel is logged and Dart still gets
          // success.
          try {
            DoKit.hideToolPanel()
            Log.i(TAG, "DoKit tool panel hidden")
          } catch (e: Exception) {
            // 此方法可能在当前版本中不可用
            Log.w(TAG, "HideToolPanel not supported in this version: ${e.message}")
          }
          result.success(null)
        } catch (e: Exception) {
          Log.e(TAG, "Error hiding DoKit tool panel: ${e.message}")
          result.error("HIDE_PANEL_ERROR", "Failed to hide DoKit tool panel: ${e.message}", null)
        }
      }
      
      "setFloatingWindow" -> {
        try {
          // A missing enabled argument defaults to true, so an empty map shows the window and
          // {enabled: false} hides it.
          val enabled = call.argument<Boolean>("enabled") ?: true
          if (enabled) {
            DoKit.show()
          } else {
            DoKit.hide()
          }
          Log.i(TAG, "DoKit floating window set to $enabled")
          result.success(null)
        } catch (e: Exception) {
          Log.e(TAG, "Error setting DoKit floating window: ${e.message}")
          result.error("FLOATING_WINDOW_ERROR", "Failed to set DoKit floating window: ${e.message}", null)
        }
      }
      
      "setFloatingWindowPosition" -> {
        try {
          // Missing coordinates default to 0.0; the values are only logged, and the call reports
          // success unless reading them throws.
          val x = call.argument<Double>("x") ?: 0.0
          val y = call.argument<Double>("y") ?: 0.0
          // 位置设置尚未实现，此处仅记录请求
          Log.i(TAG, "DoKit floating window position request: x=$x, y=$y (not fully implemented)")
          result.success(null)
        } catch (e: Exception) {
          Log.e(TAG, "Error setting DoKit floating window position: ${e.message}")
          result.error("POSITION_ERROR", "Failed to set DoKit floating window position: ${e.message}", null)
        }
      }
      
      "addCustomKit" -> {
        try {
          // 从参数中提取信息
          val kitName = call.argument<String>("kitName") ?: "CustomKit"
          val kitIcon = call.argument<String>("kitIcon")
          val kitTitle = call.argument<String>("kitTitle") ?: "自定义工具"
          val kitCategory = call.argument<String>("kitCategory")
          val pageUri = call.argument<String>("pageUri") ?: ""
          // A missing id becomes 0 and so falls into the else branch below.
          val id = call.argument<Int>("id") ?: 0

          // Only ids 1 and 2 have preset resources; any other id is refused with CUSTOM_KIT_ERROR.
          var resCategory = 0
          var resIcon = 0
          var resName = 0
          // 根据id选择预设的类别、图标和名字资源
          when (id) {
            1 -> {
              resCategory = R.string.dk_category_biz
              resIcon = R.mipmap.doraemon_proxy
              resName = R.string.dk_kit_proxy
            }
            // Example: id 2 selects dk_category_biz, doraemon_ob_setting and dk_kit_ob_setting; id
            // 1 differs only in its icon and name resources.
            2 -> {
              resCategory = R.string.dk_category_biz
              resIcon = R.mipmap.doraemon_ob_setting
              resName = R.string.dk_kit_ob_setting
            }
            else -> throw IllegalArgumentException("No kit resources for id $id")
          }
          
          // 尝试创建自定义工具项
          try {
            // The anonymous kit captures the resource ids, kitName and pageUri chosen above and
            // returns them through these overrides.
            val customKit = object : AbstractKit() {
              override fun getCategory(): Int {
                return resCategory
              }
              override fun getIcon(): Int {
                return resIcon
              }
              override fun getName(): Int {
                return resName
              }
              override fun isInnerKit(): Boolean = false
              override fun onAppInit(context: Context) {}
              // Returns true only when pageUri is non-empty and invokeMethod did not throw; Dart
              // receives a map whose single key is pageUri.
              override fun onClickWithReturn(activity: Activity): Boolean {
                // 如果有页面路径，通知Flutter进行页面跳转
                if (pageUri.isNotEmpty()) {
                  try {
                    channel.invokeMethod("pageJump", mapOf("pageUri" to pageUri))
                    return true
                  } catch (e: Exception) {
                    Log.e(TAG, "Error notifying Flutter for page jump: ${e.message}")
                  }
                }
                return false
              }
              
              // 实现抽象方法
              override fun innerKitId(): String {
                return kitName
              }
            }
            
            // 将此工具添加到自定义工具列表
            customKits.add(customKit)
            Log.i(TAG, "Custom kit added to collection: $kitTitle")
            
            // 将自定义工具列表应用到DoKit
            applyCustomKits()
            
            result.success(null)
          } catch (e: Exception) {
            Log.e(TAG, "Error adding custom kit: ${e.message}")
            result.error("CUSTOM_KIT_ERROR", "Failed to add custom kit: ${e.message}", null)
          }
        } catch (e: Exception) {
          Log.e(TAG, "Error adding custom kit: ${e.message}")
          result.error("CUSTOM_KIT_ERROR", "Failed to add custom kit: ${e.message}", null)
        }
      }
      
      else -> {
        Log.w(TAG, "Method not implemented: ${call.method}")
        // Unknown method names get notImplemented rather than an error code.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops routing calls to this instance; the companion kit list is left as it is.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
  
  // 用于应用自定义工具的方法
  private fun applyCustomKits() {
    try {
      val appContext = context.applicationContext
      if (appContext is Application && customKits.isNotEmpty()) {
        // 重新初始化DoKit以包含自定义工具
        DoKit.Builder(appContext)
          .customKits(customKits)
          .build()
        
        Log.i(TAG, "Applied ${customKits.size} custom kits to DoKit")
        isDoKitInitialized = true
      }
    } catch (e: Exception) {
      Log.e(TAG, "Error applying custom kits: ${e.message}")
    }
  }
}
