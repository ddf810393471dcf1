/*
 * Builds the identity used for license matching from a seed: a valid ANDROID_ID, or else a random
 * id kept in dir/install.id. The seed and product are hashed into hw, which also includes the
 * basis letter, and into sys. A request code is then derived from both.
 */
package com.quatato.xylic

import android.content.Context
import android.provider.Settings
import java.io.File
import java.util.UUID

/**
 * 設備識別：優先 ANDROID_ID(A)；取不到或無效時退用 dir/install.id 隨機(R)。
 */
object XyMachine {

    private const val BAD_ANDROID_ID = "9774d56d682e549c"

    private fun androidId(c: Context): String =
        try {
            (Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
                .trim().lowercase()
        } catch (e: Exception) { "" }

    /**
     * 回 Identity（basis: A/R）。
     */
    fun identity(c: Context, product: String, dir: File): Identity {
        val basis: String; val anchored: Int; val seed: String
        val aid = androidId(c)
        // Trim and lowercase run first, so an uppercase id still passes this 8–32 hex check.
        if (aid.isNotEmpty() && aid != BAD_ANDROID_ID && aid.matches(Regex("^[0-9a-f]{8,32}$"))) {
            seed = aid; anchored = 0; basis = "A"
        } else {
            // 退隨機
            seed = randomId(dir); anchored = 1; basis = "R"
        }

        val hw = XyLicense.sha256Hex("xingyu-lic-v1|$product|$basis|$seed")
        val sys = XyLicense.sha256Hex("xingyu-sys-v2|$product|$seed|")
        return Identity(hw, sys, XyLicense.requestCode(hw, sys), anchored, basis)
    }

    private fun randomId(dataDir: File): String {
        dataDir.mkdirs()
        val f = File(dataDir, "install.id")
        // A missing, unreadable or wrong-length file gets a new 32-character id. Write failures
        // are ignored, so the next call may create another.
        var id = runCatching { f.readText().trim() }.getOrNull()?.takeIf { it.length == 32 }
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "")
            runCatching { f.writeText(id) }
        }
        return id
    }
}
