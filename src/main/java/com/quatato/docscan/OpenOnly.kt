/*
 * Activity-result contract that asks the system document picker for one openable file of the given
 * MIME type and returns its Uri.
 */
package com.quatato.docscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * 用系統檔案選取器選「一個」檔案；取消時回傳 null。
 */
class OpenOnly(private val mime: String) : ActivityResultContract<Unit, Uri?>() {

    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime)

    /**
     * Any result other than RESULT_OK, or a reply without data, yields null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}
