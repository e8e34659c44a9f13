/*
 * Sets up the Robolectric device that the modules talk to: the Bluetooth adapter and its
 * permission, the socket a print goes to, the bound printer service, share targets, a local HTTP
 * server, and a readout of started activities. Tests and TryRun call these before the module calls
 * they affect.
 */
package com.tordevex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import com.tordevex.stubs.PrinterServiceStandIn
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

/** What the modules reach outside the app, set up on Robolectric as the try input's "host" says. */
object Hosts {

  private val app get() = RuntimeEnvironment.getApplication()

  /** Bluetooth "on", "off" or "none"; [connect] grants BLUETOOTH_CONNECT; [paired] name to address. */
  fun bluetooth(state: String, connect: Boolean, paired: Map<String, String>) {
    // Both branches are needed, or a grant from an earlier call in the same test would stay.
    if (connect) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // With no Bluetooth, the adapter's enabled state and paired list are left as they were.
    if (state == "none") return ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    val adapter = adapter()
    // Only "on" enables the adapter; "off" or any other value leaves it disabled.
    shadowOf(adapter).setEnabled(state == "on")
    // Replaces the whole paired set; each device is created from its address and given its name on
    // its shadow.
    shadowOf(adapter).setBondedDevices(paired.map { (name, address) ->
      ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    }.toSet())
  }

  private fun adapter(): BluetoothAdapter =
    (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  /**
   * What the next RFCOMM socket to [address] receives. Robolectric hands out one socket at a time,
   * so each print gets a fresh one.
   */
  fun socketTo(address: String): ByteArrayOutputStream {
    val received = ByteArrayOutputStream()
    ShadowBluetoothDevice.reset()
    val device: BluetoothDevice = adapter().getRemoteDevice(address)
    // The UUID is random because only the socket object matters here: its output stream is
    // replaced next.
    val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
    // Every write is copied into received. flush and close do nothing, so the bytes stay readable
    // after the module closes the socket, and no pipe is ever connected.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: Int) = received.write(b)
      override fun write(b: ByteArray, off: Int, len: Int) = received.write(b, off, len)
      override fun flush() {}
      override fun close() {}
    })
    return received
  }

  /** The component that PosPrinterModule binds: the terminal's printer service. */
  val printerComponent = ComponentName(
    "recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService"
  )

  /** The terminal's printer service, bound as PosPrinterModule binds it. */
  fun printerService(scanner: Boolean): PrinterServiceStandIn {
    val service = PrinterServiceStandIn().apply { this.scanner = scanner }
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
      Intent().setComponent(printerComponent), printerComponent, service
    )
    return service
  }

  /**
   * Apps that take a share: each package gets an activity for ACTION_SEND; the system's chooser
   * takes ACTION_CHOOSER. Any other target has no activity, so starting it fails as on a device.
   */
  fun shareApps(packages: List<String>) {
    // Each listed package gets a ShareActivity that takes ACTION_SEND of any MIME type; the
    // android package gets only the chooser, with no data type.
    val pm = shadowOf(app.packageManager)
    (packages.map { it to Intent.ACTION_SEND } + ("android" to Intent.ACTION_CHOOSER)).forEach { (pkg, action) ->
      val activity = ComponentName(pkg, "$pkg.ShareActivity")
      pm.addActivityIfNotPresent(activity)
      pm.addIntentFilterForActivity(activity, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        if (action == Intent.ACTION_SEND) addDataType("*/*")
      })
    }
    // From here on, startActivity throws when no activity resolves the intent, so a share aimed at
    // an unlisted package fails.
    shadowOf(app).checkActivities(true)
    // FileProvider keeps each authority's roots in a static cache, but every Robolectric test has
    // another cache dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
  }

  /** A local HTTP server (loopback, a free port) that serves [files], URL path to content. */
  fun serve(files: Map<String, ByteArray>): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      // Port 0 picks a free port, which callers read back from address; each path answers 200 with
      // its bytes and their exact length.
      files.forEach { (path, bytes) ->
        createContext(path) { ex ->
          ex.sendResponseHeaders(200, bytes.size.toLong())
          // use closes the response body, which ends the exchange.
          ex.responseBody.use { it.write(bytes) }
        }
      }
      // Started before it is returned, so its URLs answer at once; callers stop it themselves.
      start()
    }

  /** The activities started so far, oldest first. */
  fun startedIntents(): List<Intent> =
    generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
}
