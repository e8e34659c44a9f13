/*
 * Sets up the host from the try file, builds JsBridge and runs each listed call, printing its
 * promise. It then prints the Bluetooth bytes, the printer service calls and the started intents,
 * and copies each shared file to target/try.
 */
package com.tordevex

import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The try runner: `mvn test -Dtest=TryRun -Dtry=FILE` runs the calls in FILE as JS would and
 * prints each result and what the host saw. Strings may name "{server}", a local HTTP server that
 * serves the input's "serve" files (URL path to file).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TryRun {

  @Test
  fun run() {
    // Without -Dtry, examples/try.json is read. A missing host block means Bluetooth on,
    // permission granted, nothing paired, no printer service and no share apps.
    val input = JSONObject(File(System.getProperty("try") ?: "examples/try.json").readText())
    val host = input.optJSONObject("host") ?: JSONObject()
    val paired = host.optJSONArray("paired") ?: JSONArray()
    Hosts.bluetooth(
      host.optString("bluetooth", "on"), host.optBoolean("bluetoothConnect", true),
      (0 until paired.length()).associate { paired.getJSONObject(it).let { d -> d.getString("name") to d.getString("address") } }
    )
    val service = if (host.optBoolean("printerService")) Hosts.printerService(host.optBoolean("scanner")) else null
    val apps = host.optJSONArray("shareApps") ?: JSONArray()
    // Called even when no apps are listed, so the chooser still resolves and FileProvider's cache
    // is cleared.
    Hosts.shareApps((0 until apps.length()).map { apps.getString(it) })
    val server = input.optJSONObject("serve")?.let { files ->
      Hosts.serve(files.keys().asSequence().associateWith { File(files.getString(it)).readBytes() })
    }
    val address = server?.let { "127.0.0.1:${it.address.port}" } ?: ""

    // Built after the hosts are set up, so the modules meet them from their first call.
    val js = JsBridge()
    println("MainActivity asked React Native for the surface: ${js.host.surfaces.joinToString()}")
    val sockets = mutableListOf<Pair<String, java.io.ByteArrayOutputStream>>()
    val calls = input.getJSONArray("calls")
    for (i in 0 until calls.length()) {
      val call = calls.getJSONObject(i)
      val module = call.getString("module")
      val method = call.getString("method")
      val text = (call.optJSONArray("args") ?: JSONArray()).toString().replace("{server}", address)
      // a.get keeps JSONObject, JSONArray and JSONObject.NULL as they are; call converts them for
      // the method.
      val args = JSONArray(text).let { a -> Array<Any?>(a.length()) { a.get(it) } }
      if (module == "BtPrinter" && method == "printReceipt") {
        // The socket for the address in the first argument is prepared before the call. If that
        // fails, the call still runs, and no bytes are printed for it.
        runCatching { Hosts.socketTo(args[0] as String) }.onSuccess { sockets += args[0] as String to it }
      }
      println("$module.$method -> ${js.call(module, method, *args)}")
      if (module == "OrientationControl") {
        println("  MainActivity requestedOrientation: ${js.activity.requestedOrientation}")
      }
    }
    sockets.forEach { (address, bytes) ->
      println("Bluetooth socket $address received ${bytes.size()} bytes:")
      // Prints 32 bytes per row in hex; %02x adds 256 to a negative byte, so 0xFF prints as ff.
      bytes.toByteArray().toList().chunked(32).forEach { row -> println("  " + row.joinToString(" ") { "%02x".format(it) }) }
    }
    service?.let { println("Printer service calls:"); it.log.forEach { c -> println("  $c") } }
    Hosts.startedIntents().forEach { printIntent(it, "Started") }
    server?.stop(0)
  }

  private fun printIntent(intent: Intent, label: String) {
    @Suppress("DEPRECATION")
    val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    println("$label ${intent.action} type=${intent.type} package=${intent.`package`} stream=$stream")
    // The file is read through the content resolver, so FileProvider URIs resolve, and copied into
    // target/try under the URI's last segment.
    stream?.let { uri ->
      val copy = File("target/try", uri.lastPathSegment!!).apply { parentFile!!.mkdirs() }
      copy.outputStream().use { out -> RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.copyTo(out) } }
      println("  file copied to $copy")
    }
    // A chooser's inner intent is printed the same way, labelled "chooser for".
    @Suppress("DEPRECATION")
    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { printIntent(it, "  chooser for") }
  }
}
