package com.quatato.docscan

import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

/** 改名對話框：確定時名稱去掉空白後不為空才存檔。 */
fun renameDoc(act: AppCompatActivity, doc: File, after: () -> Unit) {
    // The current title is preselected, so typing replaces it.
    val et = EditText(act).apply { setText(Store.title(doc)); setSingleLine(); selectAll() }
    // 20 dp on the sides and half that on top. At density 3.0 that is 60 px and 30 px.
    val p = (20 * act.resources.displayMetrics.density).toInt()
    MaterialAlertDialogBuilder(act)
        .setTitle("重新命名")
        .setView(FrameLayout(act).apply { setPadding(p, p / 2, p, 0); addView(et) })
        .setNegativeButton("取消", null)
        .setPositiveButton("確定") { _, _ ->
            val name = et.text.toString().trim()
            // Blank or whitespace-only input keeps the old title and skips after().
            if (name.isNotEmpty()) {
                Store.setTitle(doc, name)
                after()
            }
        }
        .show()
}
