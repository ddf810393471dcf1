/*
 * Keeps one shared license gate for the whole app and connects screens to it. Toolbars get a
 * license button and a status subtitle, feature entry points call allow() before running, and
 * check() asks the server on a single background thread. The gate is built on the first gate()
 * call and reused afterwards. While a request is in flight, check() collects callbacks in waiters
 * and hands the result message to all of them on the UI thread.
 */
package com.quatato.docscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quatato.xylic.Gate
import com.quatato.xylic.LicRules
import com.quatato.xylic.XyHttp
import com.quatato.xylic.XyMachine
import java.io.File
import java.util.concurrent.Executors

/**
 * 授權檢查與授權頁入口。
 */
object LicHook {
    const val PRODUCT = "docscan"
    const val NAME = "星宇-文件掃描"
    const val LOCKED_NOTE =
        "受限期間不能掃描新文件、不能開啟新的圖片、PDF 或 TXT、不能使用檔案總管與拍照翻譯，也不能從其他 App 分享檔案進來收藏或傳到電腦。\n" +
        "已經在 App 裡的文件與「我的收藏」照常可以檢視、辨識文字、存到相簿、存成 PDF、分享與傳到電腦。"

    // 用 applicationContext 建立，只建立一次。
    private var gate: Gate? = null
    /**
     * The first call builds and starts the gate, and later calls return the cached instance. Using
     * applicationContext keeps the singleton from holding an Activity. The version name becomes
     * empty when the package lookup throws or returns null.
     */
    fun gate(c: Context): Gate = gate ?: run {
        val app = c.applicationContext
        val dir = File(app.filesDir, "license")
        val ver = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull() ?: ""
        Gate(PRODUCT, ver, dir, XyMachine.identity(app, PRODUCT, dir)).also {
            it.start()
            gate = it
        }
    }

    /**
     * One worker thread, so server requests run off the UI thread and one after another.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private val waiters = ArrayList<(String) -> Unit>()
    /**
     * Set when a request starts and cleared inside runOnUiThread, just before the waiters are
     * drained.
     */
    private var checking = false

    /** 任一頁的 MaterialToolbar 加「授權」鈕，點開授權詳情頁。 */
    fun attach(act: Activity, toolbar: MaterialToolbar) {
        toolbar.menu.add("授權").apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setOnMenuItemClickListener { open(act); true }
        }
    }

    /** 立刻顯示目前授權狀態，需要時再背景重新檢查。 */
    fun refresh(act: Activity, toolbar: MaterialToolbar) {
        val g = gate(act)
        g.evaluate()
        toolbar.subtitle = g.shortStatus()
        // After the background check, the subtitle is redrawn only if the activity has not been
        // destroyed meanwhile.
        if (g.dueForCheck()) check(act) {
            if (!act.isDestroyed) toolbar.subtitle = g.shortStatus()
        }
    }

    /** 與伺服器核對一次；檢查中再呼叫只排入等待，結果會通知所有等待者。 */
    fun check(act: Activity, done: (String) -> Unit) {
        val g = gate(act)
        // The callback is queued before the in-flight test, so a call made during a check waits
        // for the same result instead of sending a second request.
        waiters.add(done)
        if (checking) return
        checking = true
        bg.execute {
            // When the lic.url system property is set, it replaces LicRules.URL as the endpoint.
            val r = XyHttp.fetch(g.identity, PRODUCT, g.appVer, System.getProperty("lic.url") ?: LicRules.URL)
            act.runOnUiThread {
                val msg = g.apply(r)
                checking = false
                // The list is copied and cleared before the callbacks run, and checking is already
                // false. A callback that calls check() again therefore lands in a fresh list and
                // starts a new request.
                val w = ArrayList(waiters); waiters.clear()
                w.forEach { it(msg) }
            }
        }
    }

    /** 打開需要授權的主功能前呼叫；受限就擋下並引導去授權。 */
    fun allow(act: Activity): Boolean {
        val g = gate(act)
        g.evaluate()
        // When the gate is not locked, the method returns true with no dialog. When it is locked,
        // it shows the dialog and returns false so the caller skips the feature.
        if (!g.locked) return true
        MaterialAlertDialogBuilder(act)
            .setTitle(g.headline())
            .setMessage(g.body() + "\n\n" + LOCKED_NOTE)
            .setNegativeButton("關閉", null)
            .setPositiveButton("授權資訊") { _, _ -> open(act) }
            .show()
        return false
    }

    /** 授權詳情頁（顯示申請碼、選購、重新檢查…）。 */
    fun open(act: Activity) =
        act.startActivity(Intent(act, LicenseActivity::class.java))
}
