package com.quatato.docscan

import android.app.Activity

// 把檔案或文字交給 PcSender 送到 PC,結束時呼叫 onEnd。
fun Activity.sendToPc(items: List<PcItem>, text: String? = null, onEnd: () -> Unit = {}) {
    // The default onEnd does nothing; PcSendActivity passes finish so it closes afterwards.
    PcSender(this, items, text, onEnd).start()
}
