/*
 * Turns a list of drawing operations sent from JavaScript into a PNG receipt and opens Android's
 * share flow for it. renderAndShare runs on a background thread. render walks the ops in order and
 * passes a vertical cursor through one draw helper per op type; each helper returns the y where
 * the next op starts. The tall canvas is then cropped to the height actually used. The bitmap is
 * written to the cache directory, exposed through FileProvider and sent with ACTION_SEND, while
 * remote logos are fetched over HTTP and cached by URL.
 */
package com.tordevex.share

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Renderiza el recibo en un Bitmap y lo comparte como imagen (PNG).
 * NO imprime en la térmica.
 *
 * El layout llega ya calculado desde JS. Usa Canvas + FileProvider de androidx.
 */
@ReactModule(name = TicketImageModule.NAME)
class TicketImageModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  companion object { const val NAME = "TicketImage" }
  override fun getName() = NAME

  // Supersampling (2x) para que la imagen quede nítida. Se multiplican
  // TODOS los tamaños por `scale`.
  private val scale = 2f
  /**
   * At 2x this is 760 px wide and the margin is 16 px; every helper centers or fits content
   * against these two values.
   */
  private val pageW = 380 * scale            // ancho lógico; el alto crece con el contenido
  private val margin = 8 * scale
  private val logoCache = java.util.Collections.synchronizedMap(HashMap<String, Bitmap?>())

  /**
   * Converts points to canvas pixels at 96 dpi, then applies supersampling: 14 pt gives 14 × 96 /
   * 72 ≈ 18.67, doubled to about 37.3 px.
   */
  private fun ptPx(pt: Double): Float = (pt * 96.0 / 72.0).toFloat() * scale

  @ReactMethod
  fun renderAndShare(ops: ReadableArray, fileName: String, targetPackage: String?, promise: Promise) {
    // Rendering, file I/O and logo fetches run off the bridge thread. The promise resolves once
    // startActivity returns, so true means the intent was launched, not that anything was sent.
    thread {
      try {
        val bmp = render(ops)
        val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
        // Sanear el nombre: solo A-Za-z0-9._- (evita separadores de ruta / caracteres raros)
        val name = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // Example: "ticket 01/a.png" becomes "ticket_01_a.png". A later share with the same name
        // overwrites this file.
        val file = File(dir, name)
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws and the promise is
        // rejected.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
          type = "image/png"
          putExtra(Intent.EXTRA_STREAM, uri)
          // NEW_TASK is needed to start an activity from this non-activity context, and the read
          // grant lets the receiving app open the content URI.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Si el usuario pidió una app se dirige DIRECTO a ella, sin chooser.
        // Si la app no está instalada, cae al chooser normal.
        if (!targetPackage.isNullOrEmpty()) {
          send.setPackage(targetPackage)
        }
        try {
          ctx.startActivity(send)
        } catch (_: ActivityNotFoundException) {
          // Clearing the package lets the chooser list every app that handles image/png; the
          // chooser title is the sanitized file name.
          send.setPackage(null)
          val chooser = Intent.createChooser(send, name).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
          ctx.startActivity(chooser)
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("TICKET_IMAGE", e.message ?: "No se pudo generar la imagen", e)
      }
    }
  }

  // ------------------------------------------------------------------- render
  private fun render(ops: ReadableArray): Bitmap {
    // El lienzo es alto y se recorta al final al contenido real.
    val bmp = Bitmap.createBitmap(pageW.toInt(), 6000, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(Color.WHITE)
    var y = margin

    // Ops are applied in order, and null entries and unknown types leave the cursor where it is.
    // "rule" draws a 4 px black bar 8 to 12 px below the cursor and advances 12 px; "spacer"
    // defaults to 4 logical units, which is 8 px.
    for (i in 0 until ops.size()) {
      val op = ops.getMap(i) ?: continue
      when (op.getString("type")) {
        "band" -> y = drawBand(c, op, y)
        "row4" -> y = drawRow4(c, op, y)
        "totalband" -> y = drawTotalBand(c, op, y)
        "image" -> y = drawImage(c, op, y)
        "barcode" -> y = drawBarcode(c, op, y)
        "text" -> y = drawText(c, op, y)
        "rule" -> { c.drawRect(0f, y + 4*scale, pageW, y + 6*scale, Paint().apply { color = Color.BLACK }); y += 6*scale }
        "spacer" -> y += (if (op.hasKey("h")) op.getInt("h") else 4) * scale
      }
    }
    // The final height is the cursor plus the bottom margin, rounded up and capped at the 6000 px
    // canvas, so anything drawn below that is cut off.
    val h = kotlin.math.ceil((y + margin).toDouble()).toInt().coerceAtMost(bmp.height)
    return Bitmap.createBitmap(bmp, 0, 0, pageW.toInt(), h)
  }

  private fun paintFor(op: ReadableMap): Paint {
    // Defaults: monospace unless font is "sans", bold unless bold is explicitly false, 14 pt, and
    // black when color is missing or unparseable.
    val mono = op.getString("font") != "sans"
    val bold = !op.hasKey("bold") || op.getBoolean("bold")
    return Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(if (mono) Typeface.MONOSPACE else Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
      textSize = ptPx(if (op.hasKey("size")) op.getDouble("size") else 14.0)
      color = parseColor(op.getString("color")) ?: Color.BLACK
    }
  }

  /**
   * Returns null for null, empty or unparseable strings, since Color.parseColor throws
   * IllegalArgumentException on bad input.
   */
  private fun parseColor(s: String?): Int? = try { if (s.isNullOrEmpty()) null else Color.parseColor(s) } catch (_: Exception) { null }

  /** Achica levemente el tamaño hasta que el texto entre en [maxW]. */
  private fun fitText(p: Paint, text: String, maxW: Float) {
    val min = ptPx(9.0)
    // Each step removes 0.5 pt (about 1.33 px) and stops at 9 pt (24 px), so very long text can
    // still be wider than maxW.
    while (p.textSize > min && p.measureText(text) > maxW) p.textSize = p.textSize - ptPx(0.5)
  }

  private fun drawText(c: Canvas, op: ReadableMap, yIn: Float): Float {
    val text = op.getString("text") ?: return yIn
    val p = paintFor(op)
    fitText(p, text, pageW - margin * 2)
    val fm = p.fontMetrics
    val boxed = op.hasKey("border") && op.getBoolean("border")
    val h = fm.descent - fm.ascent
    var y = yIn
    if (boxed) y += 6 * scale                 // hueco para que entre el cuadro (no solapa)
    // Alignment "c" centers the width measured after fitting; any other value left-aligns at the
    // margin.
    val cx = if (op.getString("align") == "c") (pageW - p.measureText(text)) / 2f else margin
    // For a boxed line the cursor first moves down 12 px and the baseline sits 6 px lower. The
    // stroked box runs from 6 px above that top to the advanced cursor, followed by 8 px of extra
    // space.
    c.drawText(text, cx, y - fm.ascent + (if (boxed) 3 * scale else 0f), p)
    val top = y
    y += h + (if (boxed) 6 * scale else 1 * scale)
    if (boxed) {
      val sp = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 2f * scale }
      c.drawRect(margin / 2, top - 3 * scale, pageW - margin / 2, y, sp)
      y += 4 * scale
    }
    return y
  }

  /**
   * The band is 122 px high. The logo is 90 px high with width from its aspect ratio, placed
   * inside the left 110 px (55 × scale); a wider logo is scaled down to fit there. The text is
   * centered in the space to its right.
   */
  private fun drawBand(c: Canvas, op: ReadableMap, yIn: Float): Float {
    val h = 61 * scale
    val pad = 8 * scale
    val top = yIn + pad
    // The band starts 16 px below the cursor. Its gray fill is drawn before the logo and text so
    // they stay on top.
    c.drawRect(0f, top, pageW, top + h, Paint().apply { color = Color.parseColor("#f5f5f5") })
    val logoUrl = op.getString("logoUrl")
    val logo = logoUrl?.let { fetchLogo(it) }
    if (logo != null) {
      // The width is first scaled for a 90 px height, then capped at 94 px (110 minus margin), and
      // the height is recomputed from that width to keep the aspect ratio. For example, a 200×100
      // logo becomes 94×47.
      val lw = (logo.width * (45 * scale / logo.height)).coerceAtMost(55 * scale - margin)
      val lh = logo.height * (lw / logo.width)
      c.drawBitmap(logo, null, RectF(margin, top + pad, margin + lw, top + pad + lh), null)
    }
    val text = op.getString("text") ?: ""
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
      textSize = ptPx(16.0)
      color = parseColor(op.getString("color")) ?: Color.DKGRAY
    }
    fitText(p, text, pageW - 71 * scale)
    val fm = p.fontMetrics
    // Ascent is negative, so subtracting half of ascent plus descent places the glyphs' vertical
    // center on the band's midline.
    val baseline = top + h / 2 - (fm.ascent + fm.descent) / 2
    // Centers the text in the area to the right of x = 110 px, but never starts it before 126 px.
    val tx = (55 * scale + (pageW - scale * 55 - p.measureText(text)) / 2).coerceAtLeast(55 * scale + margin)
    c.drawText(text, tx, baseline, p)
    return top + h
  }

  private fun drawRow4(c: Canvas, op: ReadableMap, yIn: Float): Float {
    val cols = op.getArray("cols") ?: return yIn
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
      textSize = ptPx(if (op.hasKey("size")) op.getDouble("size") else 16.0)
      color = Color.BLACK
    }
    val fm = p.fontMetrics
    // Four equal columns of (760 − 32) / 4 = 182 px; each text starts 8 px into its column and is
    // fitted to 174 px.
    val w = (pageW - margin * 2) / 4f
    var y = yIn - fm.ascent + 1 * scale
    // Only the first four entries are drawn, and null entries leave their column empty.
    for (j in 0 until kotlin.math.min(4, cols.size())) {
      val t = cols.getString(j) ?: continue
      // Copying the paint keeps one column's shrinking from affecting the others. The row height
      // still comes from the unshrunk size.
      val pc = Paint(p).also { fitText(it, t, w - 4 * scale) }
      c.drawText(t, margin + j * w + 4 * scale, y, pc)
    }
    return yIn + (fm.descent - fm.ascent) + 2 * scale
  }

  private fun drawTotalBand(c: Canvas, op: ReadableMap, yIn: Float): Float {
    val lines = op.getArray("lines") ?: return yIn
    val pad = 10 * scale
    val paints = ArrayList<Paint>(); val txts = ArrayList<String>()
    var h = 0f
    // The first pass builds and fits each line's paint and sums the line heights, so the
    // background can be sized before any text is drawn over it.
    for (j in 0 until lines.size()) {
      val lo = lines.getMap(j) ?: continue
      val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textSize = ptPx(if (lo.hasKey("size")) lo.getDouble("size") else 18.0)
        color = parseColor(lo.getString("color")) ?: Color.BLACK
      }
      val t = lo.getString("text") ?: ""
      fitText(p, t, pageW - margin * 2)
      paints.add(p); txts.add(t)
      val fm = p.fontMetrics
      h += fm.descent - fm.ascent + 2 * scale
    }
    // The background covers the lines plus 20 px of padding above and below; each line is then
    // centered horizontally.
    c.drawRect(0f, yIn, pageW, yIn + h + pad * 2, Paint().apply { color = Color.parseColor("#f0f0f0") })
    var y = yIn + pad
    for (j in paints.indices) {
      val p = paints[j]
      val fm = p.fontMetrics
      c.drawText(txts[j], (pageW - p.measureText(txts[j])) / 2f, y - fm.ascent, p)
      y += fm.descent - fm.ascent + 2 * scale
    }
    return y + pad
  }

  private fun drawImage(c: Canvas, op: ReadableMap, yIn: Float): Float {
    // Primero el base64; si falta o no se puede decodificar, se prueba con la URL.
    val bmp = op.getString("base64")?.let { b64 ->
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } ?: op.getString("url")?.let { fetchLogo(it) } ?: return yIn
    // Recortar el blanco antes de escalar.
    val trimmed = cropWhitespace(bmp)
    // maxWidth en unidades lógicas → px del canvas a 2x.
    val maxW = (if (op.hasKey("maxWidth")) op.getInt("maxWidth") else 140) * scale
    // Width is the trimmed width capped by maxWidth (default 140, i.e. 280 px) and by the 728 px
    // content width, so images are never enlarged. Height follows the aspect ratio.
    val w = trimmed.width.toFloat().coerceAtMost(maxW).coerceAtMost(pageW - margin * 2)
    val h = trimmed.height * (w / trimmed.width)
    val x = (pageW - w) / 2f
    c.drawBitmap(trimmed, null, RectF(x, yIn, x + w, yIn + h), null)
    return yIn + h + 3 * scale
  }

  /** Devuelve un recorte del bitmap sin los bordes blancos/transparentes. */
  private fun cropWhitespace(bmp: Bitmap): Bitmap {
    val w = bmp.width; val h = bmp.height
    val pix = IntArray(w * h)
    bmp.getPixels(pix, 0, w, 0, 0, w, h)
    var minX = w; var minY = h; var maxX = -1; var maxY = -1
    for (y in 0 until h) {
      var row = false
      for (x in 0 until w) {
        val col = pix[y * w + x]
        val a = (col ushr 24) and 0xFF
        val r = (col shr 16) and 0xFF; val g = (col shr 8) and 0xFF; val b = col and 0xFF
        // Integer weights 299/587/114 sum to 1000. A pixel counts as ink only with alpha above 20
        // and luminance below 250, so near-white and near-transparent borders are trimmed.
        val lum = (r * 299 + g * 587 + b * 114) / 1000
        if (a > 20 && lum < 250) { // píxel "de tinta" (no transparente / no blanco)
          if (x < minX) minX = x; if (x > maxX) maxX = x
          row = true
        }
      }
      // Rows are scanned top to bottom, so minY is set by the first row with ink and maxY by the
      // last.
      if (row) { if (y < minY) minY = y; maxY = y }
    }
    // If no pixel counts as ink, the original bitmap is returned uncropped.
    if (minY > maxY || maxX < minX) return bmp
    return Bitmap.createBitmap(bmp, minX, minY, maxX - minX + 1, maxY - minY + 1)
  }

  private fun drawBarcode(c: Canvas, op: ReadableMap, yIn: Float): Float {
    // A missing base64 string or an undecodable image leaves the cursor unchanged.
    val bytes = op.getString("base64")?.let { Base64.decode(it, Base64.DEFAULT) } ?: return yIn
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return yIn
    val pad = 8 * scale
    val top = yIn + pad
    // Barcodes are capped at 760 − 64 = 696 px wide, never enlarged, and padded 16 px above and
    // below.
    val w = bmp.width.toFloat().coerceAtMost(pageW - margin * 4)
    val h = bmp.height * (w / bmp.width)
    val x = (pageW - w) / 2f
    c.drawBitmap(bmp, null, RectF(x, top, x + w, top + h), null)
    return top + h + pad
  }

  /**
   * Results are cached by URL. A failed download stores null, which getOrPut treats as absent, so
   * that URL is fetched again on the next call.
   */
  private fun fetchLogo(url: String): Bitmap? = logoCache.getOrPut(url) {
    try {
      val conn = URL(url).openConnection() as HttpURLConnection
      // The 4 s timeouts limit how long a band or image op can block rendering. Any exception,
      // including an HTTP error status thrown by inputStream, yields null.
      conn.connectTimeout = 4000; conn.readTimeout = 4000
      val b = conn.inputStream.use { BitmapFactory.decodeStream(it) }
      conn.disconnect(); b
    } catch (_: Exception) { null }
  }
}
