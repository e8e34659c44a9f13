/*
 * Each createNativeModules call makes both printer modules anew, bound to the same context passed
 * in, and no view managers. The terminal printer and the Bluetooth printer are separate modules,
 * so JS picks one by module name.
 */
package com.tordevex.printer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The printers: the terminal's built-in one (PosPrinter) and Bluetooth ones (BtPrinter). */
class PosPrinterPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PosPrinterModule(reactContext), BtPrinterModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
