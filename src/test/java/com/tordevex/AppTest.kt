/*
 * Checks the app as React Native sees it at start: which native modules its packages give, the one
 * surface MainActivity asks for, AppConfig's constants, and what OrientationControl does to
 * MainActivity.
 */
package com.tordevex

import android.content.pm.ActivityInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

  @Test
  fun startHandsReactNativeEveryModuleAndOpensTordeVex() {
    val js = JsBridge()
    // An exact set: a module that is added or renamed in any package fails this, while JsBridge
    // leaves out React Native's own package.
    assertEquals(
      setOf("AppConfig", "OrientationControl", "BtPrinter", "PosPrinter", "SharePdf", "TicketImage"),
      js.modules.keys
    )
    assertEquals(listOf("TordeVex"), js.host.surfaces)
  }

  @Test
  fun appConfigGivesItsConstants() {
    // getConstants takes no promise, so JsBridge resolves with what the method returns, here a
    // map.
    val constants = JsBridge().call("AppConfig", "getConstants").value as Map<*, *>
    assertEquals("sampletenant", constants["tenantCode"])
    assertEquals("https://api.example/api", constants["apiBaseUrl"])
    assertEquals("https://api.example/hubs/lottery", constants["signalrHubUrl"])
    assertEquals("https://updates.example/app/sampletenant/latest.json", constants["updateUrl"])
    assertEquals(4, constants["versionCode"])
    assertEquals("1.3", constants["versionName"])
  }

  @Test
  fun orientationControlLocksMainActivity() {
    val js = JsBridge()
    // Each lock sets MainActivity's requested orientation at once, and unlock hands the
    // orientation back to the system.
    js.call("OrientationControl", "lockPortrait")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, js.activity.requestedOrientation)
    js.call("OrientationControl", "lockLandscape")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, js.activity.requestedOrientation)
    js.call("OrientationControl", "unlock")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, js.activity.requestedOrientation)
  }
}
