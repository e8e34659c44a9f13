/*
 * Replaces React Native's host factory with a reflection proxy that runs no JS.
 */
package com.tordevex.stubs

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for React Native's native runtime (a Robolectric shadow): the real host starts Hermes
 * and Fabric, which cannot load on the JVM. This one keeps the packages that the app hands it and
 * returns a [StandInReactHost].
 */
@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {

  companion object {
    /**
     * The library keeps one host and returns it again on later calls, while this stub makes a new
     * host on every call and ignores every argument except packageList.
     */
    @JvmStatic @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
      exceptionHandler: (Exception) -> Unit,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = StandInReactHost(packageList).host
  }
}

/**
 * Stand-in for React Native's host: it runs no JS. It records which component each surface is
 * asked for and gives that surface a blank view; every other call does nothing.
 */
class StandInReactHost(val packages: List<ReactPackage>) : InvocationHandler {

  val surfaces = mutableListOf<String>()
  val host = proxy(ReactHost::class.java, this)

  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? =
    if (method.name == "createSurface") {
      val moduleName = args!![1] as String
      surfaces += moduleName
      val view = ReactRootView(args[0] as Context)
      proxy(ReactSurface::class.java) { _, m, _ ->
        when (m.name) {
          "getView" -> view
          "getModuleName" -> moduleName
          else -> nothing(m)
        }
      }
    } else nothing(method)

  companion object {
    fun of(host: ReactHost) = Proxy.getInvocationHandler(host) as StandInReactHost

    private fun <T> proxy(type: Class<T>, handler: InvocationHandler): T =
      type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), handler))

    private fun nothing(method: Method): Any? = when (method.returnType) {
      java.lang.Boolean.TYPE -> false
      Integer.TYPE -> 0
      else -> null
    }
  }
}
