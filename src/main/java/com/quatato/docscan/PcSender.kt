/*
 * Sends files or text from the phone to a computer. A chooser offers three ways to get a PcLink
 * target: scan a QR code, reuse the last remembered computer, or paste a URL; any of them that
 * yields a target calls send. send shows a progress dialog while a background thread connects,
 * remembers the target, puts any text on the computer's clipboard and uploads each item in order,
 * collecting successes and per-file failures. The volatile cancel flag is set by the dialog's
 * button and read by the upload thread. result then turns the outcome into a message, and tell
 * either ends the flow through onEnd or restarts start for a retry.
 */
package com.quatato.docscan

import android.app.Activity
import android.content.ClipboardManager
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 「掃電腦上的 QR Code」與「貼上電腦的網址」共用這整串流程（連線 → 逐一上傳 →
 * 進度 → 結果訊息 → 記住這台電腦），兩者只差在「怎麼拿到網址」這一步。
 *
 * 接受兩種來源：
 * - [items]：要上傳的檔案（各自有大小與輸入流來源）
 * - [text]：要直接放進電腦剪貼簿的文字
 *
 * 流程結束（或取消）時呼叫 [onEnd]。
 */
class PcSender(
    val a: Activity,
    val items: List<PcItem>,
    val text: String?,
    val onEnd: () -> Unit
) {
    /**
     * Written on the UI thread by the progress dialog's cancel button and read on the upload
     * thread, hence volatile. send resets it to false, so a cancelled earlier run does not stop a
     * new one.
     */
    @Volatile
    private var cancel = false

    /** 要傳出去的東西，給選單標題用 */
    private val what: String = when {
        // Text wins over items for the title, even when items is not empty. For example, one item
        // named a.pdf gives 「a.pdf」 and three items give "3 個檔案".
        text != null -> "文字"
        items.size == 1 -> "「${items[0].name}」"
        else -> "${items.size} 個檔案"
    }

    /**
     * Labels are paired with their actions so the clicked index maps straight back to a lambda.
     * The last-computer entry is only added when PcLink.last returns a target, so the paste
     * option's index shifts by one.
     */
    fun start() {
        val last = PcLink.last(a)
        val ways = ArrayList<Pair<String, () -> Unit>>()
        ways.add("📷 掃電腦上的 QR Code" to { scan() })
        if (last != null) ways.add("🕘 上次的電腦　${last.where}" to { send(last) })
        ways.add("📋 貼上電腦的網址" to { paste() })

        // The negative button and a back or outside cancel both end the flow with onEnd.
        MaterialAlertDialogBuilder(a)
            .setTitle("傳$what 到電腦")
            .setItems(ways.map { it.first }.toTypedArray()) { _, w -> ways[w].second() }
            .setNegativeButton("取消") { _, _ -> onEnd() }
            .setOnCancelListener { onEnd() }
            .show()
    }

    // ---------- 拿網址：掃 QR Code ----------

    private fun scan() {
        // Limits the Play-services scanner to QR codes.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        val scanner = GmsBarcodeScanning.getClient(a, options)
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val t = PcLink.parse(barcode.rawValue)
                // Only a value that PcLink.parse accepts goes on to send. Otherwise the message
                // shows at most the first 200 characters of the raw value, or nothing if it is
                // null.
                if (t != null) send(t) else tell(
                    "這不是「掃碼進電腦」的 QR Code",
                    "掃到的內容：\n${(barcode.rawValue ?: "").take(200)}\n\n" +
                        "請掃電腦上「晨光-掃碼進電腦」分享頁面裡的 QR Code。",
                    retry = true
                )
            }
            .addOnCanceledListener { onEnd() }
            .addOnFailureListener { e ->
                tell(
                    "無法開啟掃描器",
                    "第一次使用要先從 Google Play 服務下載掃描元件" +
                        "（需要網路），請稍候再試；\n" +
                        "或改用「貼上電腦的網址」：" +
                        "在電腦按「複製網址」，用 LINE 等方式傳到手機再貼上。\n\n" +
                        (e.localizedMessage ?: ""),
                    retry = true
                )
            }
    }

    // ---------- 拿網址：貼上 ----------

    private fun paste() {
        // Any failure reading the clipboard yields null rather than an exception. Only the first
        // clip item is coerced to text.
        val clip = runCatching {
            val cm = a.getSystemService(ClipboardManager::class.java)
            cm.primaryClip?.getItemAt(0)?.coerceToText(a)?.toString()
        }.getOrNull()

        // Converts dp to pixels. At density 2.0, for example, the 24dp side padding becomes 48px.
        val d = a.resources.displayMetrics.density
        // The field is prefilled with the trimmed clipboard text only when PcLink.parse accepts
        // it, so the user can just press send.
        val edit = EditText(a).apply {
            hint = "http://192.168.1.5:8765/?k=…"
            inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_URI
            // 剪貼簿有類網址就先填進去，直接按「傳送」就好
            if (PcLink.parse(clip) != null) setText(clip!!.trim())
        }
        val box = LinearLayout(a).apply {
            setPadding((24 * d).toInt(), (8 * d).toInt(), (24 * d).toInt(), 0)
            addView(
                edit,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
        MaterialAlertDialogBuilder(a)
            .setTitle("貼上電腦的網址")
            .setMessage("電腦「掃碼進電腦」分享頁面按「複製網址」，整串貼到這裡。")
            .setView(box)
            .setNegativeButton("取消") { _, _ -> onEnd() }
            .setOnCancelListener { onEnd() }
            .setPositiveButton("傳送") { _, _ ->
                val t = PcLink.parse(edit.text.toString())
                // Unparseable input gets a message with a retry button, which reopens the chooser
                // through start.
                if (t != null) send(t)
                else tell("網址看不懂", "要像 http://192.168.1.5:8765/?k=xxxx 這樣的完整網址。", retry = true)
            }
            .show()
    }

    // ---------- 上傳 ----------

    private fun send(t: PcLink.Target) {
        val d = a.resources.displayMetrics.density
        val status = TextView(a).apply {
            textSize = 15f
            text = "連線到 ${t.where}…"
        }
        val bar = LinearProgressIndicator(a).apply { isIndeterminate = true }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * d).toInt(), (12 * d).toInt(), (24 * d).toInt(), (4 * d).toInt())
            addView(status)
            addView(
                bar,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (14 * d).toInt() }
            )
        }
        cancel = false
        // Not cancelable, so back cannot dismiss it mid-upload. The cancel button only raises the
        // flag, and the thread keeps running until its next check.
        val dialog = MaterialAlertDialogBuilder(a)
            .setTitle("傳到電腦")
            .setView(box)
            .setCancelable(false)
            .setNegativeButton("取消") { _, _ -> cancel = true }
            .show()

        // 進度回報跑在上傳執行緒，別每個網路區塊都去戳一次 UI
        var lastUi = 0L
        // Runs on the upload thread. A non-forced update within 150 ms of the last one is dropped:
        // progress callbacks at 0, 100 and 200 ms show only the 0 and 200 updates. Forced updates
        // always post, and the block is skipped once the activity is finishing or destroyed.
        fun ui(force: Boolean = false, block: () -> Unit) {
            val now = System.currentTimeMillis()
            if (!force && now - lastUi < 150) return
            lastUi = now
            a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) block() }
        }

        Thread {
            val landed = mutableListOf<String>()
            val stuck = mutableListOf<String>()
            var fatal: Throwable? = null
            try {
                // The cookie from connect is used by both clip and upload. The target is
                // remembered only after connect returns, so a failed connection does not replace
                // the saved computer.
                val cookie = PcLink.connect(t)
                PcLink.remember(a, t)

                // 文字直接放進電腦剪貼簿
                if (text != null) {
                    ui(force = true) { status.text = "把文字放進電腦的剪貼簿…" }
                    // Text is sent before any file.
                    PcLink.clip(t, cookie, text)
                    landed += "（文字 ${text.length} 字）"
                }

                for ((i, item) in items.withIndex()) {
                    // Checked before each item. The thrown InterruptedException skips the
                    // remaining items, and result reports it as a cancel that lists whatever
                    // already landed.
                    if (cancel) throw InterruptedException()
                    val n = if (items.size > 1) "${i + 1} / ${items.size}　" else ""
                    ui(force = true) {
                        status.text = n + item.name
                        bar.isIndeterminate = true
                    }
                    // 知道大小就直接串流；不知道就先寫進暫存檔量出大小，上傳完刪掉
                    var tmp: File? = null
                    try {
                        // A negative size means unknown. The stream is copied into
                        // cache/pcsend/up.tmp to learn its length, and the same file name is
                        // reused for every such item.
                        if (item.size < 0) {
                            val dir = File(a.cacheDir, "pcsend").apply { mkdirs() }
                            tmp = File(dir, "up.tmp").also { f -> item.open().use { f.outputStream().use { o -> it.copyTo(o) } } }
                        }
                        val size = item.size.takeIf { it >= 0 } ?: tmp!!.length()
                        val openTmp = tmp?.let { f -> { f.inputStream() } }
                        // Reads from the temp copy when there is one, and from the item's own
                        // opener otherwise.
                        val openStream: () -> InputStream = openTmp ?: item.open

                        // The stream is closed by use after upload returns the name the computer
                        // stored the file under.
                        val name = openStream().use { stream ->
                            PcLink.upload(
                                t, cookie, item.name, size,
                                input = stream,
                                onProgress = { sent ->
                                    ui {
                                        bar.isIndeterminate = false
                                        // For example, 512 of 2048 bytes sent gives 25. A size of
                                        // 0 shows 100 and avoids dividing by zero.
                                        bar.progress = if (size > 0) (sent * 100 / size).toInt() else 100
                                        status.text = n + item.name + "\n" +
                                                Info.size(sent) + " / " + Info.size(size)
                                    }
                                },
                                isCanceled = { cancel }
                            )
                        }
                        // A returned name that differs from the sent one is noted as a rename on
                        // the computer.
                        landed += if (name == item.name) name else "$name（電腦已有同名檔，自動改名）"
                    } catch (e: PcLink.Denied) {
                        // Denied, InterruptedException and ConnectException are rethrown to abort
                        // the whole run. Their catches must come before the generic Exception
                        // catch, which records the file in stuck and moves on to the next item.
                        throw e
                    } catch (e: InterruptedException) {
                        throw e
                    } catch (e: ConnectException) {
                        throw e   // 整串都連不上，直接回報
                    } catch (e: Exception) {
                        // 個別檔案出問題（權限、磁碟…）先記著，其他照傳
                        stuck += item.name + "：" + (e.localizedMessage ?: e.javaClass.simpleName)
                    } finally {
                        // The temp file is deleted whether the upload succeeded or failed.
                        tmp?.delete()
                    }
                }
            } catch (e: Throwable) {
                // Any Throwable ends the loop. landed still holds everything sent before it.
                fatal = e
            }
            // Results are delivered on the UI thread and skipped if the activity is already
            // finishing or destroyed.
            a.runOnUiThread {
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                dialog.dismiss()
                result(t, landed, stuck, fatal)
            }
        }.start()
    }

    /** 上傳結束，把結果說清楚（成功哪些、失敗哪些） */
    private fun result(t: PcLink.Target, landed: List<String>, stuck: List<String>, fatal: Throwable?) {
        // The checks run in order: cancel, then denial, then other fatal errors, and finally a
        // normal summary.
        if (fatal is InterruptedException) {
            tell(
                "已取消",
                if (landed.isEmpty()) "沒有傳出任何檔案。"
                else "取消前已傳到電腦：\n" + landed.joinToString("\n") { "• $it" }
            )
            return
        }
        if (fatal is PcLink.Denied) {
            // 網址作廢了（電腦停掉分享、或換了 QR Code）
            PcLink.forget(a)
            tell(
                "電腦不讓進",
                "${t.where} 可能已停止分享、換了 QR Code，或分享頁已鎖定。\n" +
                    "請在電腦按「開始分享」後重新掃一次。",
                retry = true
            )
            return
        }
        if (fatal != null) {
            // Timeouts, refused connections and unknown hosts read as an unreachable computer. Any
            // other error shows its message, or its class name if it has none.
            val why = when (fatal) {
                is SocketTimeoutException,
                is ConnectException,
                is UnknownHostException ->
                    "連不到電腦 ${t.where}。"
                else -> "傳送中斷：" + (fatal.localizedMessage ?: fatal.javaClass.simpleName)
            }
            tell(
                "沒有傳成功",
                "$why\n\n" +
                    "請確認：\n" +
                    "• 電腦的「掃碼進電腦」正在分享中\n" +
                    "• 手機和電腦連同一個 Wi-Fi（不同網路要用電腦上的外網／分享器轉發通道的 QR Code）\n" +
                    "• 電腦第一次跳出防火牆視窗時有按「允許」" +
                    (if (landed.isNotEmpty())
                        "\n\n已傳成功的：\n" + landed.joinToString("\n") { "• $it" } else ""),
                retry = true
            )
            return
        }
        // Reached only without a fatal error. The title depends only on whether stuck is empty, so
        // a run with nothing sent and nothing failed still gets "已傳到電腦" with an empty message.
        val sb = StringBuilder()
        if (landed.isNotEmpty()) {
            sb.append("已放進 ${t.where} 的分享池：\n")
                .append(landed.joinToString("\n") { "• $it" })
        }
        if (stuck.isNotEmpty()) {
            if (sb.isNotEmpty()) sb.append("\n\n")
            sb.append("沒傳成功：\n").append(stuck.joinToString("\n") { "• $it" })
        }
        val title = if (stuck.isEmpty()) "已傳到電腦" else "部分沒傳成功"
        tell(title, sb.toString())
    }

    private fun tell(title: String, msg: String, retry: Boolean = false) {
        // If the activity is gone, no dialog is shown, but the flow still ends.
        if (a.isFinishing || a.isDestroyed) return onEnd()
        // The retry button dismisses the dialog, which fires the dismiss listener. This flag keeps
        // that listener from calling onEnd while start reopens the chooser.
        var retried = false
        val b = MaterialAlertDialogBuilder(a)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("知道了", null)
            .setOnDismissListener { if (!retried) onEnd() }
        if (retry) b.setNeutralButton("重新選電腦") { _, _ -> retried = true; start() }
        b.show()
    }
}
