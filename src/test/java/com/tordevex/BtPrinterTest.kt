/*
 * Drives BtPrinter against Robolectric's Bluetooth. It lists paired devices under each adapter
 * state, and it checks the exact ESC/POS bytes that printReceipt writes to the RFCOMM socket at
 * 384 and 576 dots of paper.
 */
package com.tordevex

import com.facebook.react.bridge.ReadableArray
import com.tordevex.JsBridge.Companion.pngBase64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BtPrinterTest {

  private val address = "00:11:22:33:44:55"
  private val js = JsBridge()

  @Test
  fun listPairedGivesEachDeviceOrRejects() {
    Hosts.bluetooth("on", true, mapOf("PT-210" to address))
    val paired = js.call("BtPrinter", "listPaired").value as ReadableArray
    assertEquals(1, paired.size())
    assertEquals("PT-210", paired.getMap(0)!!.getString("name"))
    assertEquals(address, paired.getMap(0)!!.getString("address"))
    Hosts.bluetooth("on", false, mapOf())
    // A denied BLUETOOTH_CONNECT rejects with BT_PERMISSION even when the adapter is on; an
    // adapter that is off rejects with BT_OFF even when the permission is granted.
    assertEquals("BT_PERMISSION", js.call("BtPrinter", "listPaired").code)
    Hosts.bluetooth("off", true, mapOf())
    assertEquals("BT_OFF", js.call("BtPrinter", "listPaired").code)
  }

  @Test
  fun printReceiptSendsEscPosOverTheSocket() {
    Hosts.bluetooth("on", true, mapOf("PT-210" to address))
    val table = mapOf("op" to "tableText", "cols" to listOf("A", "B"), "weights" to listOf(1, 3), "aligns" to listOf(0, 2))
    // Ink in rows 2-3, left half: only those rows go out, under the raster header.
    val image = pngBase64(16, 6) { x, y -> y in 2..3 && x < 8 }
    val sent = print(384,
      mapOf("op" to "text", "value" to "Año ¿sí?"),
      mapOf("op" to "bold", "value" to true),
      mapOf("op" to "align", "value" to 2),
      mapOf("op" to "size", "value" to 26),
      mapOf("op" to "feed", "value" to 14),
      mapOf("op" to "divider", "ch" to "*"),
      table,
      mapOf("op" to "size", "value" to 30),
      table,
      mapOf("op" to "barcode128", "data" to "T1", "height" to 50),
      mapOf("op" to "bitmapBase64", "data" to image),
    )
    // Every job opens with ESC @ and ends with one line feed. Size 26 gives GS ! 0x01, tall only,
    // so the divider keeps 32 columns. Size 30 gives 0x11, tall and wide, so the second table has
    // 16 columns, split 1:3 into 4 and 12. A feed of 14 gives ten line feeds. GS k 73 has length
    // 4: the {B prefix plus T1. GS v 0 gives 2 bytes per row (16 px) and only the 2 inked rows, FF
    // then 00.
    assertArrayEquals(bytes(
      0x1B, 0x40, "Ano ?si?\n", 0x1B, 0x45, 0x01, 0x1B, 0x61, 0x02, 0x1D, 0x21, 0x01, "\n".repeat(10),
      "*".repeat(32) + "\n", " A      " + " ".repeat(22) + "B\n",
      0x1D, 0x21, 0x11, "A   " + " ".repeat(11) + "B\n",
      0x1D, 0x68, 50, 0x1D, 0x6B, 0x49, 4, 0x7B, 0x42, "T1\n",
      0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, 0xFF, 0x00, 0xFF, 0x00, "\n", "\n"
    ), sent)

    val wide = print(576, mapOf("op" to "divider"))
    // At 576 dots a divider with no ch is 48 dashes, against 32 at 384.
    assertArrayEquals(bytes(0x1B, 0x40, "-".repeat(48) + "\n", "\n"), wide)

    Hosts.bluetooth("off", true, mapOf())
    assertEquals("BT_OFF", js.call("BtPrinter", "printReceipt", address, 384, listOf<Any>()).code)
  }

  /**
   * The socket is prepared before the call, because the module writes to the next socket
   * Robolectric hands out; the promise must resolve true.
   */
  private fun print(paperDots: Int, vararg commands: Map<String, Any>): ByteArray {
    val socket = Hosts.socketTo(address)
    val promise = js.call("BtPrinter", "printReceipt", address, paperDots, commands.toList())
    assertEquals("resolve true", promise.toString())
    return socket.toByteArray()
  }

  /**
   * A string becomes its UTF-8 bytes and an Int becomes one byte, so 0xFF gives -1.
   */
  private fun bytes(vararg parts: Any): ByteArray = parts.flatMap {
    if (it is String) it.toByteArray().toList() else listOf((it as Int).toByte())
  }.toByteArray()
}
