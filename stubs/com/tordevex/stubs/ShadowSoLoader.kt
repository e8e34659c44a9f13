/*
 * Unlike the real SoLoader.init, which uses its context to set up native loading, this one ignores
 * both arguments and only sets the feature-flag accessor by reflection.
 */
package com.tordevex.stubs

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's native runtime (a Robolectric shadow): its native libraries cannot
 * load on the JVM, so SoLoader.init loads nothing. React Native's feature flags keep their values in
 * that native code too; here the Kotlin-only accessor that React Native ships answers them, with
 * the same defaults and overrides.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {

  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
      ReactNativeFeatureFlags::class.java.getDeclaredField("accessor").apply { isAccessible = true }
        .set(null, Class.forName("${ReactNativeFeatureFlags::class.java.name}LocalAccessor").getDeclaredConstructor().newInstance())
    }
  }
}
