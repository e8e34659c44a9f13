package com.tordevex

import com.tordevex.JsBridge.Companion.pngBase64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosPrinterTest {

  private val service = Hosts.printerService(scanner = true)
  private val js = JsBridge()

  @Test
  fun bindsTheServiceAndAnswersFromIt() {
    // Not bound until a call needs the service: getServiceVersion binds it.
    assertEquals(false, js.call("PosPrinter", "isBound").value)
    assertEquals("stand-in 1.0", js.call("PosPrinter", "getServiceVersion").value)
    assertEquals(true, js.call("PosPrinter", "isBound").value)
    assertEquals(true, js.call("PosPrinter", "getScannerStatus").value)
  }

  @Test
  fun rejectsWhenTheServiceCannotBeBound() {
    // When bindService is refused, service calls reject with E_PRINTER.
    shadowOf(js.app).declareComponentUnbindable(Hosts.printerComponent)
    assertEquals("reject E_PRINTER printer service not available", js.call("PosPrinter", "getServiceVersion").toString())
  }

  @Test
  fun printReceiptCallsTheServiceBetweenBeginAndEndWork() {
    val commands = listOf(
      mapOf("op" to "align", "value" to 1),
      mapOf("op" to "size", "value" to 24.5),
      mapOf("op" to "bold", "value" to true),
      mapOf("op" to "text", "value" to "Hola"),
      mapOf("op" to "feed"),
      mapOf("op" to "tableText", "cols" to listOf("A", "B"), "weights" to listOf(1, 2), "aligns" to listOf(0, 2)),
      mapOf("op" to "tableText", "cols" to listOf("A", "B"), "aligns" to listOf(0, 2)),
      mapOf("op" to "divider", "ch" to "="),
      mapOf("op" to "qrcode", "data" to "Q"),
      mapOf("op" to "barcode128", "data" to "C"),
      mapOf("op" to "barcode128", "data" to "S", "symbology" to 8, "height" to 40, "width" to 3),
      mapOf("op" to "unknown", "value" to 1),
      mapOf("op" to "bitmapBase64", "data" to pngBase64(80, 20) { _, _ -> true }, "maxWidth" to 40),
    )
    // A size keeps its fraction, and a feed with no value is 1 line. The table without weights
    // makes no call, and the divider is 32 = signs plus a line feed. qrcode defaults to 4 and 3,
    // and a plain barcode128 to 3, 80 and 2, while a symbology switches to printBarCode. The
    // unknown op is skipped. The 80x20 image, capped at maxWidth 40, keeps its ratio as 40x10. The
    // job closes with two feed lines and endWork.
    assertEquals(true, js.call("PosPrinter", "printReceipt", commands).value)
    assertEquals(listOf(
      "beginWork()", "setAlignment(1)", "setTextSize(24.5)", "setTextBold(true)", "printText(Hola)",
      "nextLine(1)", "printTableText([A, B], [1, 2], [0, 2])", "printText(${"=".repeat(32)}\\n)",
      "printQRCode(Q, 4, 3)", "print128BarCode(C, 3, 80, 2)", "printBarCode(S, 8, 40, 3)",
      "printBitmap(40x10)", "nextLine(2)", "endWork()",
    ), service.log)
  }
}
