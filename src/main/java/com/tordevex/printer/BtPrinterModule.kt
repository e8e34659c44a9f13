package com.tordevex.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Módulo puente de impresora ESC/POS sobre Bluetooth clásico (RFCOMM).
 * El JS manda una secuencia de comandos compacta y aquí se serializa
 * a bytes ESC/POS.
 */
@ReactModule(name = BtPrinterModule.NAME)
class BtPrinterModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "BtPrinter"
  }

  override fun getName(): String = NAME

  private val sppUuid: UUID =
    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

  private fun adapter(): BluetoothAdapter? {
    val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return mgr?.adapter
  }

  private fun hasConnectPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.BLUETOOTH_CONNECT
      ) == PackageManager.PERMISSION_GRANTED

  @ReactMethod
  fun listPaired(promise: Promise) {
    try {
      if (!hasConnectPermission()) {
        promise.reject("BT_PERMISSION", "Falta permiso BLUETOOTH_CONNECT")
        return
      }
      val ad = adapter() ?: run {
        promise.reject("BT_UNAVAILABLE", "Bluetooth no disponible en este equipo")
        return
      }
      if (!ad.isEnabled) {
        promise.reject("BT_OFF", "Bluetooth apagado")
        return
      }
      val arr = Arguments.createArray()
      for (d: BluetoothDevice in ad.bondedDevices) {
        val m = Arguments.createMap()
        m.putString("name", d.name ?: d.address)
        m.putString("address", d.address)
        arr.pushMap(m)
      }
      promise.resolve(arr)
    } catch (e: Exception) {
      promise.reject("BT_ERROR", e.message, e)
    }
  }

  /**
   * `commands` es un Array de objetos, cada uno con su tipo de comando:
   *   'text' { value }
   *   'bold' { value: true|false }
   *   'align' { value: 0|1|2 } (left, center, right)
   *   'size' { value: int }  // ≥26 doble alto, ≥30 doble alto y ancho
   *   'feed' { value: n }    // máximo 10
   *   'divider' separador al ancho del papel
   *   'bitmapBase64' { data: <imagen en base64>, maxWidth } imagen en blanco y negro (raster)
   *   'tableText' { cols, weights, aligns } fila de tabla por caracteres
   *   'barcode128' { data, height } código de barras CODE128 (nativo)
   */
  @ReactMethod
  fun printReceipt(
    address: String,
    paperDots: Int,
    commands: ReadableArray,
    promise: Promise
  ) {
    if (!hasConnectPermission()) {
      promise.reject("BT_PERMISSION", "Falta permiso BLUETOOTH_CONNECT")
      return
    }
    val ad = adapter()
    if (ad == null || !ad.isEnabled) {
      promise.reject("BT_OFF", "Bluetooth apagado o no disponible")
      return
    }

    val payload = try {
      encode(commands, paperDots)
    } catch (e: Exception) {
      promise.reject("BT_ENCODE", e.message, e)
      return
    }

    thread {
      try {
        val dev = ad.getRemoteDevice(address)
        try { ad.cancelDiscovery() } catch (_: SecurityException) {}
        dev.createRfcommSocketToServiceRecord(sppUuid).use { s ->
          s.connect()
          val os = s.outputStream
          var off = 0
          val step = 1024
          while (off < payload.size) {
            val len = minOf(step, payload.size - off)
            os.write(payload, off, len)
            os.flush()
            off += len
            Thread.sleep(15)
          }
          // Pausa proporcional al tamaño (mín 1.2 s, máx 6 s) antes de
          // cerrar el socket.
          Thread.sleep((payload.size / 12L).coerceIn(1_200L, 6_000L))
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("BT_PRINT", e.message ?: "No se pudo imprimir", e)
      }
    }
  }

  private fun encode(cmds: ReadableArray, paperDots: Int): ByteArray {
    val out = ByteArrayOutputStream()
    // Caracteres por línea según el ancho del papel.
    val cpl = if (paperDots >= 576) 48 else 32
    out.write(byteArrayOf(0x1B, 0x40)) // ESC @: reinicia la impresora
    var curSize = 1 // último size enviado, para ajustar las columnas de tabla
    for (i in 0 until cmds.size()) {
      val m = cmds.getMap(i) ?: continue
      val type = m.getString("op") ?: continue
      when (type) {
        "text" -> out.write(textBytes(m.getString("value") ?: ""))
        "bold" -> {
          val on: Byte = if (m.getBoolean("value")) 0x01 else 0x00
          out.write(byteArrayOf(0x1B, 0x45, on))
        }
        "align" -> {
          val v = m.getInt("value").coerceIn(0, 2)
          out.write(byteArrayOf(0x1B, 0x61, v.toByte()))
        }
        "size" -> {
          val v = if (m.hasKey("value")) m.getInt("value") else 22
          curSize = v
          val n: Int = when {
            v >= 30 -> 0x11
            v >= 26 -> 0x01
            else -> 0x00
          }
          out.write(byteArrayOf(0x1D, 0x21, n.toByte()))
        }
        "feed" -> {
          val v = if (m.hasKey("value")) m.getInt("value") else 1
          // Máximo 10 avances de línea.
          val safe = v.coerceIn(0, 10)
          repeat(safe) { out.write(0x0A) }
        }
        "divider" -> {
          val ch = m.getString("ch") ?: "-"
          val line = ch.repeat(cpl)
          out.write(textBytes(line))
        }
        "barcode128" -> out.write(barcodeBytes(m))
        "bitmapBase64" -> {
          // Ancho máximo limitado al ancho del papel.
          val maxW = if (m.hasKey("maxWidth")) minOf(m.getInt("maxWidth"), paperDots) else paperDots
          out.write(rasterBytes(m.getString("data") ?: "", maxW))
        }
        "tableText" -> {
          // Con size grande (≥30) los caracteres son de doble ancho,
          // así que caben la mitad por línea.
          val colsThis = if (curSize >= 30) cpl / 2 else cpl
          out.write(tableBytes(m, colsThis))
        }
      }
    }
    out.write(byteArrayOf())
    out.write(0x0A)
    return out.toByteArray()
  }

  private fun textBytes(s: String): ByteArray {
    // Solo ASCII: los acentos se sustituyen por su letra base y el resto
    // de caracteres no imprimibles por '?'.
    val replaced = s
      .replace("á", "a").replace("é", "e").replace("í", "i")
      .replace("ó", "o").replace("ú", "u").replace("ü", "u").replace("ñ", "n")
      .replace("Á", "A").replace("É", "E").replace("Í", "I")
      .replace("Ó", "O").replace("Ú", "U").replace("Ü", "U").replace("Ñ", "N")
      .replace("¿", "?").replace("¡", "!")
      .replace("·", "-").replace("—", "-").replace("…", ".")
    val filtered = replaced.map { ch ->
      if (ch.code in 0x20..0x7E || ch == '\n') ch else '?'
    }.joinToString("")
    val withNl = if (filtered.endsWith("\n")) filtered else filtered + "\n"
    return withNl.toByteArray(Charsets.US_ASCII)
  }

  /**
   * Fila de tabla en `cpl` caracteres, con margen izquierdo/derecho, columnas
   * proporcionales a `weights`, celdas alineadas (0 izq,1 centro,2 der) y
   * recorte/padding por celda. Salida en una sola línea de texto.
   */
  private fun tableBytes(m: ReadableMap, cpl: Int): ByteArray {
    val margin = when { cpl >= 48 -> 3; cpl <= 16 -> 0; else -> 1 }
    val body = cpl - margin * 2
    val cols = m.getArray("cols") ?: return ByteArray(0)
    val widths = m.getArray("weights")
    val aligns = m.getArray("aligns")
    val n = cols.size()
    val totalW = (0 until n).sumOf { (widths?.getInt(it) ?: 1) }.let { if (it > 0) it else n }
    val sb = StringBuilder()
    sb.append(" ".repeat(margin))
    var used = 0
    for (i in 0 until n) {
      val w = widths?.getInt(i) ?: 1
      val colW = if (i == n - 1) body - used else (body * w) / totalW
      used += colW
      val raw = cols.getString(i) ?: ""
      val cell = if (raw.length > colW) raw.substring(0, colW) else raw
      val pad = colW - cell.length
      when (aligns?.getInt(i) ?: 0) {
        1 -> { val l = pad / 2; sb.append(" ".repeat(l)).append(cell).append(" ".repeat(pad - l)) }
        2 -> sb.append(" ".repeat(pad)).append(cell)
        else -> sb.append(cell).append(" ".repeat(pad))
      }
    }
    return textBytes(sb.toString())
  }

  private fun barcodeBytes(m: ReadableMap): ByteArray {
    val data = m.getString("data") ?: return ByteArray(0)
    val h = (if (m.hasKey("height")) m.getInt("height") else 80).coerceIn(1, 255)
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf())
    out.write(byteArrayOf(0x1D, 0x68, h.toByte())) // GS h
    out.write(byteArrayOf())
    val ascii = data.toByteArray(Charsets.US_ASCII)
    val payload = byteArrayOf(0x7B, 0x42) + ascii // { B → CODE128
    out.write(byteArrayOf(0x1D, 0x6B, 0x49, payload.size.toByte())) // GS k 73
    out.write(payload)
    out.write(0x0A)
    return out.toByteArray()
  }

  private fun rasterBytes(base64: String, paperDots: Int): ByteArray {
    val raw = Base64.decode(base64, Base64.DEFAULT)
    val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return ByteArray(0)
    // Reescalar a paperDots manteniendo proporción si excede el ancho.
    val bmp = if (src.width > paperDots) {
      val newH = maxOf(1, (src.height.toLong() * paperDots / src.width).toInt())
      Bitmap.createScaledBitmap(src, paperDots, newH, true)
    } else {
      src
    }
    val w = bmp.width
    val h = bmp.height
    val byteWidth = (w + 7) / 8
    // Umbral fijo (sin dithering).
    val THR = 128
    val rows = ArrayList<ByteArray>(h)

    // Cada pixel oscuro y opaco se codifica como bit negro.
    val pixels = IntArray(w)
    var firstInk = -1
    var lastInk = -1
    for (y in 0 until h) {
      val row = ByteArray(byteWidth)
      bmp.getPixels(pixels, 0, w, 0, y, w, 1)
      var hasInk = false
      for (x in 0 until w) {
        val p = pixels[x]
        val a = (p ushr 24) and 0xff
        val r = (p ushr 16) and 0xff
        val g = (p ushr 8) and 0xff
        val b = p and 0xff
        // Negro no transparente se imprime. Umbral de luminancia 128.
        val luma = (r * 299 + g * 587 + b * 114) / 1000
        if (a > 128 && luma < THR) {
          val bit = 0x80 shr (x % 8)
          row[x / 8] = (row[x / 8].toInt() or bit).toByte()
          hasInk = true
        }
      }
      rows.add(row)
      if (hasInk) { if (firstInk < 0) firstInk = y; lastInk = y }
    }
    if (firstInk < 0) return ByteArray(0) // imagen sin tinta → nada que imprimir

    val inkH = lastInk - firstInk + 1

    // Solo se emiten las filas entre la primera y la última con tinta.
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00)) // GS v 0: raster, modo normal
    out.write(byteArrayOf(byteWidth.toByte(), (byteWidth shr 8).toByte())) // ancho en bytes
    out.write(byteArrayOf(inkH.toByte(), (inkH shr 8).toByte())) // alto en puntos
    for (y in firstInk..lastInk) {
      out.write(rows[y])
    }
    out.write(0x0A)
    return out.toByteArray()
  }
}
