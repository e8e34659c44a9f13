/*
 * Exposes the built-in receipt printer's AIDL service to React Native as promise-returning
 * methods. Every printer-touching method goes through whenBound, which either runs its action at
 * once or queues it in pending and starts a bind. onServiceConnected then stores the proxy and
 * drains the queue. printReceipt brackets a JSON-like command list with beginWork/endWork, and
 * execOp maps each command onto one printer call. Bitmaps are trimmed by cropWhitespace and
 * optionally downscaled before printing.
 */
package com.tordevex.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.IBinder
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import recieptservice.com.recieptservice.PrinterInterface

// Puente RN a la impresora térmica interna vía AIDL.
class PosPrinterModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "PosPrinter"

    /**
     * AIDL proxy, set on connect and cleared on disconnect; read by every action.
     */
    private var printer: PrinterInterface? = null
    private var bound = false
    /**
     * Actions waiting for the first connection, guarded by locking on this list; the connection
     * callbacks and whenBound all share that lock.
     */
    private val pending = mutableListOf<() -> Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = synchronized(pending) {
            printer = PrinterInterface.Stub.asInterface(service)
            bound = true
            // Copies the queue before clearing it, so an action that re-enters whenBound runs
            // immediately instead of changing the list being iterated.
            val toRun = ArrayList(pending)
            pending.clear()
            for (fn in toRun) fn()
        }
        override fun onServiceDisconnected(name: ComponentName?) = synchronized(pending) {
            printer = null
            bound = false
        }
    }

    private fun bind(): Boolean {
        val intent = Intent()
        intent.setClassName(
            "recieptservice.com.recieptservice",
            "recieptservice.com.recieptservice.service.PrinterService"
        )
        return reactApplicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    // React Native tears the module down on a reload; its binding goes with it.
    override fun invalidate() {
        // unbindService throws IllegalArgumentException when no binding was ever made, for example
        // if no printer method was called; that case is ignored.
        try { reactApplicationContext.unbindService(connection) } catch (_: IllegalArgumentException) { }
        super.invalidate()
    }

    /**
     * Holds the pending lock while deciding, so a connection callback cannot drain the queue
     * between the bound check and the add.
     */
    private fun whenBound(reject: (String) -> Unit, action: () -> Unit) = synchronized(pending) {
        if (bound && printer != null) {
            action()
        } else {
            // The action waits in pending until onServiceConnected runs it. If bindService throws or
            // finds no service, the action leaves the queue and the promise is rejected through reject.
            pending.add(action)
            val failure = try { if (bind()) null else "printer service not available" }
                catch (e: Exception) { "bind failed: ${e.message}" }
            // Removes the action by identity, so only this call's queued lambda is dropped and its
            // promise rejected.
            if (failure != null) { pending.remove(action); reject(failure) }
        }
    }

    @ReactMethod
    fun isBound(promise: Promise) {
        // Reports the current state only; unlike the other methods, it never triggers a bind.
        promise.resolve(bound && printer != null)
    }

    @ReactMethod
    fun getServiceVersion(promise: Promise) {
        whenBound({ promise.reject("E_PRINTER", it) }) {
            // Resolves an empty string, not an error, if the proxy is null by the time the action
            // runs.
            try { promise.resolve(printer?.serviceVersion ?: "") }
            catch (e: Exception) { promise.reject("E_PRINTER", e.message, e) }
        }
    }

    @ReactMethod
    fun getScannerStatus(promise: Promise) {
        whenBound({ promise.reject("E_PRINTER", it) }) {
            try { promise.resolve(printer?.scannerStatus ?: false) }
            catch (e: Exception) { promise.reject("E_PRINTER", e.message, e) }
        }
    }

    // Ejecuta una lista de comandos entre beginWork/endWork.
    @ReactMethod
    fun printReceipt(commands: ReadableArray, promise: Promise) {
        whenBound({ promise.reject("E_PRINTER", it) }) {
            // Takes a local snapshot, so every call in the batch uses the same proxy even if
            // printer is cleared meanwhile.
            val p = printer
            if (p == null) {
                promise.reject("E_PRINTER", "printer not connected"); return@whenBound
            }
            try {
                p.beginWork()
                // Commands run in array order; any exception from a command or the service stops
                // the batch and rejects the promise.
                for (i in 0 until commands.size()) {
                    execOp(p, commands.getMap(i))
                }
                // Feeds two blank lines after the last command, before ending the job.
                p.nextLine(2)
                p.endWork()
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("E_PRINTER", e.message, e)
            }
        }
    }

    private fun execOp(p: PrinterInterface, cmd: ReadableMap?) {
        // A null map or one without an "op" string is skipped silently; unknown op names also fall
        // through with no effect.
        cmd ?: return
        val op = cmd.getString("op") ?: return
        when (op) {
            "align" -> p.setAlignment(cmd.getInt("value"))
            "size" -> p.setTextSize(cmd.getDouble("value").toFloat())
            "bold" -> p.setTextBold(cmd.getBoolean("value"))
            "text" -> p.printText(cmd.getString("value") ?: "")
            "feed" -> p.nextLine(if (cmd.hasKey("value")) cmd.getInt("value") else 1)
            // Tabla: arrays cols/weights/aligns -> printTableText del AIDL.
            "tableText" -> {
                val colsArray = cmd.getArray("cols")
                val weightsArray = cmd.getArray("weights")
                val alignsArray = cmd.getArray("aligns")
                // If any of the three arrays is missing, the table row is skipped; the array
                // lengths are passed as given without cross-checking.
                if (colsArray != null && weightsArray != null && alignsArray != null) {
                    val cols = Array(colsArray.size()) { colsArray.getString(it) ?: "" }
                    val weights = IntArray(weightsArray.size()) { weightsArray.getInt(it) }
                    val aligns = IntArray(alignsArray.size()) { alignsArray.getInt(it) }
                    p.printTableText(cols, weights, aligns)
                }
            }
            "divider" -> p.printText((cmd.getString("ch") ?: "-").repeat(32) + "\n")
            "qrcode" -> {
                val data = cmd.getString("data") ?: ""
                // Missing size or level keys fall back to fixed defaults instead of failing.
                val size = if (cmd.hasKey("size")) cmd.getInt("size") else 4
                val level = if (cmd.hasKey("level")) cmd.getInt("level") else 3
                p.printQRCode(data, size, level)
            }
            "barcode128" -> {
                val data = cmd.getString("data") ?: ""
                val h = if (cmd.hasKey("height")) cmd.getInt("height") else 80
                val w = if (cmd.hasKey("width")) cmd.getInt("width") else 2
                // A "symbology" key selects the generic barcode call; otherwise the Code128 call
                // is used with "type" defaulting to 3.
                if (cmd.hasKey("symbology")) {
                    p.printBarCode(data, cmd.getInt("symbology"), h, w)
                } else {
                    p.print128BarCode(data, if (cmd.hasKey("type")) cmd.getInt("type") else 3, h, w)
                }
            }
            "bitmapBase64" -> {
                // A missing "data" skips only this command; the rest of printReceipt continues.
                val b64 = cmd.getString("data") ?: return
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                // Undecodable bytes give null, and the image is then skipped without error.
                val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (raw != null) {
                    val bmp = cropWhitespace(raw)
                    val maxW = if (cmd.hasKey("maxWidth")) cmd.getInt("maxWidth") else 0
                    // Scales only when maxWidth is positive and narrower than the cropped image,
                    // so images are never enlarged; a 576x300 bitmap with maxWidth 384 becomes
                    // 384x200.
                    val out = if (maxW in 1 until bmp.width) {
                        // Widens to Long so height times maxW cannot overflow Int; a 1000x1 strip
                        // at maxWidth 100 rounds to 0 and is lifted to 1.
                        val h = (bmp.height.toLong() * maxW / bmp.width).toInt().coerceAtLeast(1)
                        Bitmap.createScaledBitmap(bmp, maxW, h, true)
                    } else bmp
                    p.printBitmap(out)
                }
            }
        }
    }

    /** Recorta los márgenes en blanco alrededor del contenido visible
     *  (píxeles no transparentes y no casi blancos). */
    private fun cropWhitespace(bmp: Bitmap): Bitmap {
        val w = bmp.width
        val h = bmp.height
        // Reads the whole image into one ARGB array, one Int per pixel.
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        var top = -1
        var bottom = -1
        var left = w
        var right = -1
        for (y in 0 until h) {
            var rowHasInk = false
            for (x in 0 until w) {
                val c = px[y * w + x]
                val a = (c ushr 24) and 0xff
                // Weighted brightness scaled by 1000: pure white gives 255000, so lum/1000 is 255
                // and is not ink, while (240,240,240) gives 240 and counts.
                val lum = ((c shr 16) and 0xff) * 299 + ((c shr 8) and 0xff) * 587 + (c and 0xff) * 114
                // Pixels with alpha 20 or less count as background regardless of colour.
                if (a > 20 && lum / 1000 < 250) {
                    rowHasInk = true
                    if (x < left) left = x
                    if (x > right) right = x
                }
            }
            if (rowHasInk) {
                if (top < 0) top = y
                bottom = y
            }
        }
        // With no ink pixel at all, top stays -1 and the original bitmap is returned unchanged.
        if (top < 0 || right < left) return bmp
        // The bounds are inclusive, hence +1: ink in columns 10..19 gives a width of 10.
        return Bitmap.createBitmap(bmp, left, top, right - left + 1, bottom - top + 1)
    }
}
