/*
 * Wraps the ML Kit document scanner in an activity-result flow. start() asks the scanning client
 * for a start intent and launches it through a launcher registered on the activity, and the result
 * callback turns the scanned pages into image Uris for onPages. If the intent cannot be obtained,
 * a toast shows the error.
 */
package com.quatato.docscan

import android.app.Activity
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

/**
 * 系統文件掃描器：掃完把各頁 JPEG 的 Uri 交給 onPages；取消就什麼都不做。
 * 要在 activity 啟動前建立（屬性初始化），因為 launcher 在建構時註冊。
 */
class Scanner(private val activity: ComponentActivity, private val onPages: (List<Uri>) -> Unit) {

    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { r ->
        if (r.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A missing result or page list becomes an empty list, and an empty scan never reaches
        // onPages.
        val uris = GmsDocumentScanningResult.fromActivityResultIntent(r.data)
            ?.pages?.map { it.imageUri }.orEmpty()
        if (uris.isNotEmpty()) onPages(uris)
    }

    fun start() {
        // Asks only for JPEG output, so each page carries a JPEG imageUri.
        val opts = GmsDocumentScannerOptions.Builder()
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .build()
        GmsDocumentScanning.getClient(opts).getStartScanIntent(activity)
            .addOnSuccessListener { launcher.launch(IntentSenderRequest.Builder(it).build()) }
            .addOnFailureListener { e -> activity.toast("無法開啟掃描器：${e.localizedMessage}") }
    }
}
