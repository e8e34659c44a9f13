/*
 * Starts the app under Robolectric as on a device, then calls native module methods by reflection,
 * converting each argument the way JS values arrive and waiting for the promise to settle.
 * JsPromise records the outcome; tests also use readable and pngBase64 directly.
 */
package com.tordevex

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.tordevex.stubs.StandInReactHost
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * React Native's part, as far as the native modules see it: MainActivity started, the modules
 * created from the packages that MainApplication hands to React Native, with MainActivity as the
 * current activity, and their methods called by name as JS calls them.
 */
class JsBridge {

  val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * This works only when the shadowed DefaultReactHost built reactHost, because of reads the
   * proxy's handler.
   */
  val host = StandInReactHost.of(app.reactHost)
  /**
   * setup takes MainActivity through create, start and resume, so the host has recorded its
   * surface request by the time setup returns.
   */
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * Resuming with MainActivity makes it the context's current activity, which the modules then act
   * on.
   */
  val context = BridgeReactContext(app).apply { onHostResume(activity) }
  /** React Native's own package (BaseReactPackage) makes its modules on demand, in its runtime. */
  val modules: Map<String, NativeModule> = host.packages.filter { it !is BaseReactPackage }
    .flatMap { it.createNativeModules(context) }.associateBy { it.name }

  /**
   * Calls [method] of [module] with [args] (JSON values, or values as JS would pass them), a
   * promise last where the method takes one, and waits until it settles.
   */
  fun call(module: String, method: String, vararg args: Any?): JsPromise {
    // An unknown module name throws NoSuchElementException; the first public method with the given
    // name is taken, so overloads are not told apart.
    val target = modules.getValue(module)
    val m = target.javaClass.methods.first { it.name == method }
    val types = m.parameterTypes
    val promise = JsPromise()
    // Arguments map by position onto the parameter types; passing more arguments than there are
    // parameters throws.
    val values = args.mapIndexed { i, a -> js(a, types[i]) }.toMutableList()
    // The promise is added only when the caller leaves the last parameter open and that parameter
    // is a Promise; printReceipt(address, 384, list) gets it as its fourth argument.
    if (types.size > args.size && types.last() == Promise::class.java) values += promise
    val returned = m.invoke(target, *values.toTypedArray())
    // A method without a promise settles at once with its return value, which is null for void, so
    // lockPortrait resolves null.
    if (types.lastOrNull() != Promise::class.java) promise.resolve(returned)
    // Polls for up to 20 s, running main-looper work each round and sleeping so that background
    // threads can settle. After that the promise stays unsettled and prints as never settled.
    val until = System.currentTimeMillis() + 20_000
    while (!promise.settled && System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return promise
  }

  /**
   * JSON null becomes null. Only primitive int and double parameters take numbers, so 24.5 passed
   * to an int becomes 24; every other value goes through readable.
   */
  private fun js(value: Any?, type: Class<*>): Any? = when {
    value == null || value == JSONObject.NULL -> null
    type == Int::class.javaPrimitiveType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
    else -> readable(value)
  }

  companion object {
    /** A PNG, in base64, black where [ink] says and white elsewhere. */
    fun pngBase64(width: Int, height: Int, ink: (Int, Int) -> Boolean): String {
      // Drawn pixel by pixel in ARGB_8888, then compressed to PNG, which is lossless whatever the
      // quality, and encoded as base64 without line breaks.
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (ink(x, y)) Color.BLACK else Color.WHITE)
      val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    /** JSON (or Kotlin lists and maps) as the Java-only arrays and maps that JS values become. */
    fun readable(value: Any?): Any? = when (value) {
      // JSONObject and JSONArray become Kotlin maps and lists first and then recurse, so nesting
      // of any depth converts; map keys must be strings.
      JSONObject.NULL -> null
      is JSONObject -> readable(value.keys().asSequence().associateWith { value.get(it) })
      is JSONArray -> readable((0 until value.length()).map { value.get(it) })
      is Map<*, *> -> JavaOnlyMap().apply {
        value.forEach { (k, v) -> put(this, k as String, readable(v)) }
      }
      is List<*> -> JavaOnlyArray.from(value.map { readable(it) })
      else -> value
    }

    /**
     * Boolean is tested before Number. An Int stays an int, while any other number, such as 3L or
     * 24.5, becomes a double. Any other value must be a ReadableMap, or the cast throws.
     */
    private fun put(map: JavaOnlyMap, key: String, v: Any?) = when (v) {
      null -> map.putNull(key)
      is Boolean -> map.putBoolean(key, v)
      is Int -> map.putInt(key, v)
      is Number -> map.putDouble(key, v.toDouble())
      is String -> map.putString(key, v)
      is ReadableArray -> map.putArray(key, v)
      else -> map.putMap(key, v as ReadableMap)
    }
  }
}

/** A JS promise: what the module resolved it with, or the code and message it rejected it with. */
class JsPromise : Promise {
  /**
   * Volatile, because a module may settle the promise on another thread while call is polling
   * settled.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  @Volatile var rejected = false

  /**
   * settled is written last, so once call sees it true, the value or the code is already in place.
   */
  override fun resolve(value: Any?) { this.value = value; settled = true }
  /**
   * Every reject overload ends in fail. A given message wins over the throwable's message, and the
   * overloads without a code leave code null.
   */
  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  @Deprecated("as Promise") override fun reject(message: String) = fail(null, message)

  private fun fail(code: String?, message: String?) {
    this.code = code; this.message = message; rejected = true; settled = true
  }

  /**
   * These are the forms that tests compare against, such as "resolve true" or "reject E_PRINTER
   * printer service not available".
   */
  override fun toString() = when {
    !settled -> "never settled"
    rejected -> "reject $code $message"
    else -> "resolve $value"
  }
}
