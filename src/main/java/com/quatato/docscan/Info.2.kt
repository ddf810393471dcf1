package com.quatato.docscan

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Menu
import android.view.MenuItem
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 資訊對話框：逐列顯示標題與內容，並可一鍵複製全部。
 */
fun Activity.showInfoDialog(title: String, rows: List<Pair<String, String>>) {
    // Showing a dialog on a finishing or destroyed activity would fail, so return without building
    // anything.
    if (isFinishing || isDestroyed) return

    val d = resources.displayMetrics.density
    val labelColor = MaterialColors.getColor(
        window.decorView,
        android.R.attr.textColorSecondary
    )

    val spannable = SpannableStringBuilder()

    // Each row is a label line, then a value line, with a blank line between rows and none before
    // the first. For example, two rows give "A\nx\n\nB\ny".
    rows.forEachIndexed { index, (label, value) ->
        if (index > 0) spannable.append("\n\n")
        val labelStart = spannable.length
        spannable.append(label)
        // EXCLUSIVE_EXCLUSIVE keeps text appended after the label from taking on its colour.
        spannable.setSpan(
            ForegroundColorSpan(labelColor),
            labelStart,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.append("\n")
        val valueStart = spannable.length
        spannable.append(value)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            valueStart,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    val body = TextView(this).apply {
        text = spannable
        textSize = 16f
        setTextIsSelectable(true)
        setLineSpacing(0f, 1.15f)
        // Padding is in dp. At density 2.0, 24 dp is 48 px and 8 dp is 16 px.
        val h = (24 * d).toInt()
        val v = (8 * d).toInt()
        setPadding(h, v, h, v)
    }

    MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setView(
            ScrollView(this).apply {
                // The ScrollView keeps long row lists reachable inside the dialog.
                addView(body)
            }
        )
        .setNegativeButton("複製") { _, _ ->
            val copied = rows.joinToString(separator = "\n") { (label, value) ->
                "$label：$value"
            }
            // The copied text has one line per row, with label and value joined by a full-width
            // colon, and no blank lines.
            val clipboard = getSystemService(ClipboardManager::class.java)
            clipboard.setPrimaryClip(ClipData.newPlainText(title, copied))
            toast("已複製詳細資訊")
        }
        .setPositiveButton("關閉", null)
        .show()
}

fun Menu.addInfo(onClick: () -> Unit): MenuItem {
    return add("ⓘ 資訊").apply {
        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        setOnMenuItemClickListener {
            onClick()
            // Returning true marks the click as handled.
            true
        }
    }
}
