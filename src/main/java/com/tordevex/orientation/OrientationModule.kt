/*
 * Lets JS lock the current activity to portrait or landscape, or release the lock, by setting the
 * activity's requested orientation. Each call does nothing when no activity is attached.
 */
package com.tordevex.orientation

import android.content.pm.ActivityInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

/**
 * Bloqueo explícito de orientación de la Activity actual desde JS.
 */
@ReactModule(name = OrientationModule.NAME)
class OrientationModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "OrientationControl"
  }

  override fun getName() = NAME

  @ReactMethod
  fun lockPortrait() {
    ctx.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  }

  @ReactMethod
  fun lockLandscape() {
    // Sensor landscape allows either landscape direction and follows the device as it turns.
    ctx.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
  }

  @ReactMethod
  fun unlock() {
    // Unspecified hands the orientation choice back to the system default.
    ctx.currentActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  }
}
