package com.tordevex.stubs

import android.graphics.Bitmap
import recieptservice.com.recieptservice.PrinterInterface

/**
 * Stand-in for the terminal's printer service (another app on the device, package
 * recieptservice.com.recieptservice): it prints nothing and logs each call in order with its
 * arguments, a bitmap as its width x height.
 */
class PrinterServiceStandIn : PrinterInterface.Stub() {

  val log = mutableListOf<String>()
  var scanner = false

  private fun log(call: String) { log += call }

  override fun beginWork() = log("beginWork()")
  override fun endWork() = log("endWork()")
  override fun nextLine(lines: Int) = log("nextLine($lines)")
  override fun setAlignment(alignment: Int) = log("setAlignment($alignment)")
  override fun setTextSize(size: Float) = log("setTextSize($size)")
  override fun setTextBold(bold: Boolean) = log("setTextBold($bold)")
  override fun printText(text: String) = log("printText(${text.replace("\n", "\\n")})")
  override fun printTableText(cols: Array<String>, weights: IntArray, aligns: IntArray) =
    log("printTableText(${cols.toList()}, ${weights.toList()}, ${aligns.toList()})")
  override fun printQRCode(data: String, size: Int, level: Int) = log("printQRCode($data, $size, $level)")
  override fun printBarCode(data: String, symbology: Int, height: Int, width: Int) =
    log("printBarCode($data, $symbology, $height, $width)")
  override fun print128BarCode(data: String, type: Int, height: Int, width: Int) =
    log("print128BarCode($data, $type, $height, $width)")
  override fun printBitmap(bitmap: Bitmap) = log("printBitmap(${bitmap.width}x${bitmap.height})")

  override fun getServiceVersion(): String {
    log("getServiceVersion()")
    return "stand-in 1.0"
  }

  override fun getScannerStatus(): Boolean {
    log("getScannerStatus()")
    return scanner
  }
}
