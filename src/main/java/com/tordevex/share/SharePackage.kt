/*
 * Each createNativeModules call makes the PDF-sharing module and the ticket-image module anew,
 * bound to the same context passed in. The package adds no views, so createViewManagers is always
 * empty.
 */
package com.tordevex.share

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Sharing: a PDF (SharePdf) and a receipt drawn as an image (TicketImage). */
class SharePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ShareModule(reactContext), TicketImageModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
