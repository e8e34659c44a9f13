/*
 * Runs SharePdf and TicketImage as JS would, with one share target installed, and checks the files
 * written under the cache's shared folder, the intents started and the pixels of the drawn PNG.
 */
package com.tordevex

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {

  /**
   * Only com.whatsapp takes ACTION_SEND, so a share aimed at any other package ends in the
   * chooser.
   */
  private val js = JsBridge().also { Hosts.shareApps(listOf("com.whatsapp")) }
  private val shared = File(js.app.cacheDir, "shared")

  @Test
  fun sharePdfSendsTheFileToTheAppOrAChooser() {
    val pdf = "%PDF-1.4 ticket".toByteArray()
    val base64 = Base64.encodeToString(pdf, Base64.NO_WRAP)
    // The space and the slash in the name become underscores in the file written.
    assertEquals("resolve true", js.call("SharePdf", "sharePdf", base64, "ticket 1/2.pdf", "com.whatsapp").toString())
    assertArrayEquals(pdf, File(shared, "ticket_1_2.pdf").readBytes())
    // A package that is not installed still resolves true, because the share goes through the
    // chooser.
    assertEquals(true, js.call("SharePdf", "sharePdf", base64, "b.pdf", "org.not.installed").value)
    // "A" does not decode as base64, so the call rejects with SHARE_ERROR.
    assertEquals("SHARE_ERROR", js.call("SharePdf", "sharePdf", "A", "c.pdf", null).code)

    // The intents come oldest first: the direct send to com.whatsapp, then the chooser for b.pdf.
    val (direct, chooser) = Hosts.startedIntents()
    assertEquals(Intent.ACTION_SEND, direct.action)
    assertEquals("application/pdf", direct.type)
    assertEquals("com.whatsapp", direct.`package`)
    // The file goes out as a content URI from the app's FileProvider, with read permission
    // granted, not as a file path.
    assertEquals(Uri.parse("content://com.tordevex.fileprovider/shared/ticket_1_2.pdf"), direct.getParcelableExtra(Intent.EXTRA_STREAM))
    assertTrue(direct.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // The chooser's inner intent names no package, so the user picks the app.
    val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertNull(inner.`package`)
    assertEquals(Uri.parse("content://com.tordevex.fileprovider/shared/b.pdf"), inner.getParcelableExtra(Intent.EXTRA_STREAM))
  }

  @Test
  fun renderAndShareDrawsTheOpsIntoAPng() {
    // A solid blue logo 8 px tall: width 8 gives a square, and width 32 gives 4:1.
    fun bluePng(width: Int) = ByteArrayOutputStream().also {
      Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    val server = Hosts.serve(mapOf("/logo.png" to bluePng(8), "/wide.png" to bluePng(32)))
    val spacer = mapOf("type" to "spacer", "h" to 10)
    // 8 px margin, then 10 px of spacer, then the margin again, all at 2x.
    assertEquals(52, render(listOf(spacer)).height)
    // An op of unknown type draws nothing, even when it has a height.
    assertEquals(52, render(listOf(spacer, mapOf("type" to "unknown", "h" to 99))).height)

    val band = mapOf("type" to "band", "text" to "T", "logoUrl" to "http://127.0.0.1:${server.address.port}/logo.png")
    val wideBand = band + ("logoUrl" to "http://127.0.0.1:${server.address.port}/wide.png")
    val ticket = render(listOf(band, wideBand, mapOf("type" to "text", "text" to "HHHH")))
    // The server is stopped only after rendering, because the logos are fetched while drawing.
    server.stop(0)
    assertEquals(760, ticket.width)
    // This pixel lies inside the first band's square logo.
    assertEquals(Color.BLUE, ticket.getPixel(60, 90))
    // The second band's 4:1 logo is scaled down to end at 110 px, before the band's text.
    assertEquals(Color.BLUE, ticket.getPixel(100, 195))
    // Past the scaled logo, the band's #f5f5f5 background shows.
    assertEquals(Color.parseColor("#f5f5f5"), ticket.getPixel(120, 195))
    // Some black pixel of the HHHH text lies below both bands.
    assertTrue((154 until ticket.height).any { y -> (16 until 200).any { x -> ticket.getPixel(x, y) == Color.BLACK } })
    Hosts.startedIntents().forEach {
      assertEquals("image/png", it.type)
      assertEquals("com.whatsapp", it.`package`)
    }
  }

  /**
   * Each render shares t.png to com.whatsapp, overwriting the previous file, then reads the PNG
   * back from the shared folder.
   */
  private fun render(ops: List<Map<String, Any>>): Bitmap {
    assertEquals(true, js.call("TicketImage", "renderAndShare", ops, "t.png", "com.whatsapp").value)
    return BitmapFactory.decodeFile(File(shared, "t.png").path)
  }
}
