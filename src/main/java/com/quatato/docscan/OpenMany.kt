/*
 * Defines a result contract that opens the system document picker with multiple selection allowed
 * and returns every picked uri, or an empty list when cancelled.
 */
package com.quatato.docscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * 用系統檔案選取器「一次選多個」，回傳所有 Uri。
 */
class OpenMany(private vararg val mimes: String) :
    ActivityResultContract<Unit, List<Uri>>() {

    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mimes.size == 1) mimes[0] else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimes)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        // Multiple picks arrive in clipData; a single pick may come only as data, so data is used
        // as the fallback.
        intent.clipData?.let { clip ->
            return buildList {
                for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(::add)
            }
        }
        return listOfNotNull(intent.data)
    }
}
