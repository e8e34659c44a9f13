/*
 * Each call returns a new, empty Java-only array or map.
 */
package com.tordevex.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's native runtime (a Robolectric shadow): Arguments makes native-backed
 * arrays and maps, which cannot load on the JVM; here it makes React Native's Java-only ones.
 */
@Implements(Arguments::class)
class ShadowArguments {

  companion object {
    @JvmStatic @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()
  }
}
