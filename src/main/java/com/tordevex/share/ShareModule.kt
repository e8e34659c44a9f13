/*
 * Decodes a base64 PDF into the app cache, exposes it through a FileProvider content URI, and
 * starts an ACTION_SEND with read permission granted. If a target package is given but cannot
 * handle the intent, it falls back to the system chooser. Every failure is reported through a
 * single promise rejection.
 */
package com.tordevex.share

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File

// Comparte un PDF vía Intent ACTION_SEND, opcionalmente dirigido a un paquete concreto.
@ReactModule(name = ShareModule.NAME)
class ShareModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = NAME

    @ReactMethod
    fun sharePdf(base64: String, fileName: String, targetPackage: String?, promise: Promise) {
        try {
            val dir = File(ctx.cacheDir, "shared").apply { mkdirs() }
            // Replaces every character outside letters, digits, dot, underscore and hyphen, so "my
            // report (1).pdf" becomes "my_report__1_.pdf"; equal names overwrite the earlier file.
            val safe = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
            val file = File(dir, safe)
            file.writeBytes(Base64.decode(base64, Base64.DEFAULT))

            // Throws IllegalArgumentException when no FileProvider with this authority covers the
            // file, which ends up in the rejection below.
            val uri: Uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.fileprovider", file
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Needed because the start comes from an application context, not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (!targetPackage.isNullOrEmpty()) {
                    setPackage(targetPackage)
                }
            }

            try {
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Clears the target so the chooser lists every app that accepts PDFs.
                intent.setPackage(null)
                val chooser = Intent.createChooser(intent, safe)
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(chooser)
            }
            // Resolves once an activity is launched, not when the share itself completes.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message ?: "No se pudo compartir", e)
        }
    }

    companion object {
        const val NAME = "SharePdf"
    }
}
