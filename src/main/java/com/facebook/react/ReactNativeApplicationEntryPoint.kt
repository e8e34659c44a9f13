/*
 * Must run once at app start, before React Native is used: it sets up SoLoader first, with the
 * mapping for libraries merged into one, and then loads the New Architecture entry point.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Loads React Native when the app starts. React Native's Gradle plugin generates this class; this
 * build has no Gradle, so it is written here.
 */
object ReactNativeApplicationEntryPoint {

  @JvmStatic
  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
