/*
 * Exposes fixed settings to JS as constants of the AppConfig module: tenant code, API and hub
 * endpoints, the update manifest location and the app version.
 */
package com.tordevex.config

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = AppConfigModule.NAME)
class AppConfigModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "AppConfig"
  }

  override fun getName(): String = NAME

  /**
   * All values are hard-coded literals, so changing the tenant or an endpoint requires a new
   * build.
   */
  override fun getConstants(): Map<String, Any> {
    return mapOf(
      "tenantCode" to "sampletenant",
      "apiBaseUrl" to "https://api.example/api",
      "signalrHubUrl" to "https://api.example/hubs/lottery",
      "updateUrl" to "https://updates.example/app/sampletenant/latest.json",
      "versionCode" to 4,
      "versionName" to "1.3",
    )
  }
}
