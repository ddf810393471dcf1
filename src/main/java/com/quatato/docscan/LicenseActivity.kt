/*
 * Shows the license detail screen: the request code with a copy button, the locked-mode note, the
 * current headline and body, and buttons that open the shop, contact and rebind pages. The check
 * button goes through LicHook.check, and when the message arrives it redraws the status through
 * show().
 */
package com.quatato.docscan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.quatato.xylic.LicRules

/** 授權詳情與操作。 */
class LicenseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)
        applyInsets(findViewById(R.id.root))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val g = LicHook.gate(this)

        findViewById<TextView>(R.id.code).text = g.identity.code
        findViewById<TextView>(R.id.note).text = LicHook.LOCKED_NOTE
        findViewById<View>(R.id.btnCopy).setOnClickListener {
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("申請碼", g.identity.code))
            toast("已複製申請碼")
        }
        findViewById<TextView>(R.id.btnCheck).run {
            setOnClickListener {
                // The button disables itself and shows a busy label until the callback returns, so
                // it cannot queue more waiters meanwhile.
                isEnabled = false; text = "檢查中…"
                LicHook.check(this@LicenseActivity) { msg ->
                    if (!isDestroyed) {
                        isEnabled = true; text = "重新檢查"
                        this@LicenseActivity.findViewById<TextView>(R.id.msg).text = msg
                        show()
                    }
                }
            }
        }
        findViewById<View>(R.id.btnShop).setOnClickListener { web(g.shopUrl) }
        findViewById<View>(R.id.btnLine).setOnClickListener { web(LicRules.LINE_URL) }
        findViewById<View>(R.id.btnRebind).setOnClickListener { web(LicRules.REBIND_URL) }

        show()
    }

    /**
     * Re-evaluates the gate before reading the headline, body and shop text, so the screen
     * reflects the state after any check.
     */
    private fun show() {
        val g = LicHook.gate(this)
        g.evaluate()
        findViewById<TextView>(R.id.headline).apply {
            text = g.headline()
            // A locked gate uses a fixed colour, and any other state uses the brand colour.
            setTextColor(if (g.locked) 0xFFD32F2F.toInt() else getColor(R.color.brand))
        }
        findViewById<TextView>(R.id.body).text = g.body()
        findViewById<TextView>(R.id.btnShop).text = g.shopText
    }

    /**
     * Any exception from startActivity, such as no app handling ACTION_VIEW, becomes a toast
     * instead of a crash.
     */
    private fun web(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast("手機上找不到可以開啟網頁的 App")
        }
    }
}
