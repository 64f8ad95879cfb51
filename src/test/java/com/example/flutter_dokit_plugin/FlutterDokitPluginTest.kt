/*
 * Checks FlutterDokitPlugin against the DoKit object through a messenger that answers
 * synchronously, so each call's reply is known as soon as call returns. Every test starts with
 * attach, whose init rebuilds DoKit with no kits. Messages sent to Dart are collected in sent.
 */
package com.example.flutter_dokit_plugin

import android.app.Activity
import android.content.ContextWrapper
import com.didichuxing.doraemonkit.DoKit
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlutterDokitPluginTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).get()
  private val sent = ArrayList<String>()
  /**
   * Each message to Dart is kept as one string, e.g. "flutter_dokit_plugin pageJump
   * {pageUri=/net}".
   */
  private val messenger = BinaryMessenger { channel, method, arguments -> sent += "$channel $method $arguments" }
  private val plugin = FlutterDokitPlugin()
  private val binding = FlutterPluginBinding(app, messenger)

  private fun call(method: String, arguments: Map<String, Any?>? = null) = dartCall(messenger, method, arguments)

  private fun addKit(name: String, id: Int, pageUri: String? = null) =
    call("addCustomKit", mapOf("kitName" to name, "id" to id, "pageUri" to pageUri))

  @Before
  fun attach() {
    plugin.onAttachedToEngine(binding)
    assertEquals("success", call("init"))
  }

  @Test
  fun attachRoutesCallsUntilDetachAndKeepsTheActivity() {
    // Reads the private field named activity by reflection, so renaming that field breaks this
    // test.
    val field = FlutterDokitPlugin::class.java.getDeclaredField("activity").apply { isAccessible = true }
    plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    assertSame(activity, field.get(plugin))
    plugin.onDetachedFromActivity()
    assertEquals(null, field.get(plugin))

    // The plugin answers unknown methods with notImplemented, and show succeeds with no activity
    // attached. After the plugin detaches from the engine, its channel has no handler, so the
    // messenger itself answers notImplemented.
    assertEquals("not implemented", call("noSuchMethod"))
    assertEquals("success", call("show"))
    plugin.onDetachedFromEngine(binding)
    assertEquals("not implemented", call("show"))
  }

  @Test
  fun initBuildsOnTheApplicationAndDropsEarlierKits() {
    // The kit added before init is gone afterwards.
    addKit("a", 1)
    assertEquals("success", call("init"))
    assertSame(app, DoKit.application)
    assertEquals(0, DoKit.kits.size)

    addKit("b", 1)
    val otherMessenger = BinaryMessenger { _, _, _ -> }
    // The application context of this context is the context itself, not an Application, so init
    // must fail with CONTEXT_ERROR and leave kit b in place.
    val notApplication = object : ContextWrapper(app) { override fun getApplicationContext() = this }
    FlutterDokitPlugin().onAttachedToEngine(FlutterPluginBinding(notApplication, otherMessenger))
    assertTrue(dartCall(otherMessenger, "init").startsWith("error CONTEXT_ERROR"))
    assertEquals(1, DoKit.kits.size)
  }

  @Test
  fun floatingEntryAndToolPanelShowAndHide() {
    call("show")
    assertTrue(DoKit.isShowing)
    assertEquals("success", call("hide"))
    assertFalse(DoKit.isShowing)
    call("setFloatingWindow", mapOf("enabled" to true))
    assertTrue(DoKit.isShowing)
    call("setFloatingWindow", mapOf("enabled" to false))
    assertFalse(DoKit.isShowing)
    // With no enabled argument the entry shows, so a missing flag counts as true.
    call("setFloatingWindow")
    assertTrue(DoKit.isShowing)

    assertEquals("success", call("showToolPanel"))
    assertTrue(DoKit.isToolPanelShowing)
    assertEquals("success", call("hideToolPanel"))
    assertFalse(DoKit.isToolPanelShowing)
  }

  @Test
  fun floatingWindowPositionTakesDoublesOnly() {
    assertEquals("success", call("setFloatingWindowPosition", mapOf("x" to 1.5, "y" to 2.0)))
    // Here y is the Int 2, not a Double, so the call fails.
    assertTrue(call("setFloatingWindowPosition", mapOf("x" to 1.5, "y" to 2)).startsWith("error POSITION_ERROR"))
  }

  @Test
  fun eachAddRebuildsWithEveryKitAndItsResources() {
    assertEquals("success", addKit("net", 1))
    // A second add with the same name and id keeps both kits. The rejected add leaves three kits
    // in the order they were added.
    addKit("ob", 2)
    addKit("ob", 2)
    assertTrue(addKit("other", 7).startsWith("error CUSTOM_KIT_ERROR"))
    val (proxy, ob) = DoKit.kits
    assertEquals(listOf("net", "ob", "ob"), DoKit.kits.map { it.innerKitId() })
    // The proxy kit's name is checked as resolved text, and the ob kit's as its string resource
    // id.
    assertEquals(listOf(R.string.dk_category_biz, R.mipmap.doraemon_proxy, "Proxy"),
      listOf(proxy.getCategory(), proxy.getIcon(), app.getString(proxy.getName())))
    assertEquals(listOf(R.string.dk_category_biz, R.mipmap.doraemon_ob_setting, R.string.dk_kit_ob_setting),
      listOf(ob.getCategory(), ob.getIcon(), ob.getName()))
  }

  @Test
  fun tappingAKitSendsPageJumpThroughTheEngineThatAddedIt() {
    addKit("net", 1, "/net")
    addKit("plain", 1)
    val otherSent = ArrayList<String>()
    // This second plugin sits on its own messenger and must not receive the page jumps.
    FlutterDokitPlugin().onAttachedToEngine(FlutterPluginBinding(app, BinaryMessenger { _, m, _ -> otherSent += m }))
    val (net, plain) = DoKit.kits
    // A kit with a pageUri returns true and sends pageJump through the messenger of the plugin
    // that added it. A kit without one returns false and sends nothing.
    assertTrue(net.onClickWithReturn(activity))
    assertEquals(listOf("flutter_dokit_plugin pageJump {pageUri=/net}"), sent)
    assertFalse(plain.onClickWithReturn(activity))
    assertEquals(1, sent.size)
    assertEquals(0, otherSent.size)
  }
}
