/*
 * Builds the app's React host on first access and loads React Native when the process starts. The
 * host merges autolinked packages with four app-local packages, so their native modules for
 * printing, configuration, orientation and sharing become callable from JS.
 */
package com.tordevex

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.tordevex.config.AppConfigPackage
import com.tordevex.orientation.OrientationPackage
import com.tordevex.printer.PosPrinterPackage
import com.tordevex.share.SharePackage

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host and its package list are built only once, on the first reactHost read.
   */
  private val reactHostDelegate = lazy {
    val context = applicationContext
    val packages = PackageList(this).packages.apply {
      add(PosPrinterPackage())
      add(AppConfigPackage())
      add(OrientationPackage())
      add(SharePackage())
    }
    DefaultReactHost.getDefaultReactHost(context, packages)
  }

  override val reactHost: ReactHost
    get() = reactHostDelegate.value

  override fun onCreate() {
    super.onCreate()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
