// Stand-in (stubs/) for ML Kit's document scanner (com.google.mlkit.vision.documentscanner). A camera
// stand-in: its intent opens the system picker for JPEG images (several at once); they become the pages.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor() {
    // 頁面一律是 JPEG（呼叫端只要這種）
    class Builder {
        fun setResultFormats(format: Int, vararg more: Int) = this
        fun build() = GmsDocumentScannerOptions()
    }

    companion object { const val RESULT_FORMAT_JPEG = 101 }
}

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner()
}

class GmsDocumentScanner internal constructor() {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> = Tasks.forResult(PendingIntent.getActivity(activity, 0,
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/jpeg")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page internal constructor(val imageUri: Uri)

    companion object {
        /** The picked images (clipData, else data) as pages; null when there are none. */
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            val clip = intent?.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(intent?.data)
            return if (uris.isEmpty()) null else GmsDocumentScanningResult(uris.map(::Page))
        }
    }
}
