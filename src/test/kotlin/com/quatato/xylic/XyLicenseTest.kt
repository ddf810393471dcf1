/*
 * Tests XyLicense.check. A token is base64url body.signature without padding. check verifies the
 * signature with the public key named in the body and then checks the JSON fields. why is empty on
 * success and otherwise a fixed reason. The companion makes two fresh Ed25519 key pairs and a
 * token builder, which GateTest also uses. p adds the fixed v, key, product and hw fields.
 */
package com.quatato.xylic

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class XyLicenseTest {
    companion object {
        private val gen = KeyPairGenerator.getInstance("Ed25519")
        val main: KeyPair = gen.generateKeyPair()
        val trial: KeyPair = gen.generateKeyPair()
        // X.509 編碼的最後 32 位元組就是原始公鑰
        fun raw(k: KeyPair) = k.public.encoded.takeLast(32).toByteArray()

        fun token(json: String, k: KeyPair): String = token(json.toByteArray(), k)
        fun token(body: ByteArray, k: KeyPair): String {
            // The signature covers the raw body bytes, so changing any byte of the body breaks it.
            val s = Signature.getInstance("Ed25519").apply { initSign(k.private); update(body) }.sign()
            val b = Base64.getUrlEncoder().withoutPadding()
            return b.encodeToString(body) + "." + b.encodeToString(s)
        }
    }

    /**
     * check receives the keys by name, and the token's key field picks which one to use.
     */
    private val keys = mapOf("main" to raw(main), "trial" to raw(trial))
    private fun whyOf(tok: String) = XyLicense.check(tok, keys, "docscan", "HW", "SYS").why
    private fun p(fields: String, key: String = "main") =
        """{"v":1,"key":"$key","product":"docscan","hw":"HW",$fields}"""
    private fun why(fields: String, key: String = "main", signer: KeyPair = main) =
        whyOf(token(p(fields, key), signer))

    @Test fun goodTokensPass() {
        // A trailing newline is tolerated, and full accepts a null expiry.
        val r = XyLicense.check(token(p(""""kind":"full","expires":null"""), main) + "\n", keys, "docscan", "HW", "SYS")
        assertEquals("", r.why); assertNotNull(r.payload)
        // gift passes when its sys matches the device.
        assertEquals("", why(""""kind":"gift","sys":"SYS""""))
        assertEquals("", why(""""kind":"trial","issued":"2024-01-01","expires":"2024-02-01"""", "trial", trial))
    }

    @Test fun formatErrors() {
        val good = token(p(""""kind":"full""""), main)
        val sig = good.substringAfter('.')
        // The bad tokens are: no dot, three parts, invalid base64, a non-JSON body, JSON missing
        // fields, and bytes that are not valid UTF-8 (0xC3 without its continuation byte).
        for (t in listOf("abc", "$good.x", "@@.$sig", token("not json", main), token("""{"v":1}""", main),
                token(byteArrayOf('{'.code.toByte(), 0xC3.toByte(), '}'.code.toByte()), main)))
            assertEquals(t, "格式錯誤", whyOf(t))
    }

    @Test fun keyAndSignature() {
        assertEquals("不認得的簽章鑰", why(""""kind":"full"""", "other"))
        // A key field that is not a string counts as an unknown key, not as a format error.
        assertEquals("不認得的簽章鑰", whyOf(token("""{"v":1,"key":7}""", main)))
        // 用試用鑰簽、卻自稱 main
        assertEquals("簽章不符", why(""""kind":"full"""", "main", trial))
        val t = token(p(""""kind":"full""""), main)
        // One letter of the body is changed while the original signature is kept, and check must
        // refuse it.
        val body = Base64.getUrlDecoder().decode(t.substringBefore('.')).toString(Charsets.UTF_8).replace("full", "fulL")
        assertEquals("簽章不符", whyOf(Base64.getUrlEncoder().withoutPadding().encodeToString(body.toByteArray()) + "." + t.substringAfter('.')))
    }

    @Test fun versionAndProduct() {
        // v must be the integer 1. The number 1.0, the string "1" and 2 are all refused.
        for (v in listOf("1.0", "\"1\"", "2")) {
            val tok = token(p(""""kind":"full"""").replace("\"v\":1", "\"v\":$v"), main)
            assertEquals(v, "版本不符", whyOf(tok))
        }
        assertEquals("產品不符", whyOf(token(p(""""kind":"full"""").replace("docscan", "other"), main)))
    }

    @Test fun keyKindRules() {
        fun trialWhy(f: String) = why(f, "trial", trial)
        // The trial key signs only the trial kind. It allows at most 31 days from issued to
        // expires: 31 passes and 32 fails. Expiry may not come before issue, and dates must be
        // zero-padded year-month-day.
        assertEquals("試用鑰只能簽試用", trialWhy(""""kind":"full","issued":"2024-01-01","expires":"2024-01-02""""))
        assertEquals("試用天數超過上限", trialWhy(""""kind":"trial","issued":"2024-01-01","expires":"2024-02-02""""))
        assertEquals("試用天數超過上限", trialWhy(""""kind":"trial","issued":"2024-01-02","expires":"2024-01-01""""))
        assertEquals("日期格式錯誤", trialWhy(""""kind":"trial","issued":"2024-1-01","expires":"2024-01-05""""))
        // The main key refuses trial, an empty kind and a missing kind.
        for (k in listOf(""""kind":"trial"""", """"kind":""""", """"x":0"""))
            assertEquals(k, "正式鑰不能簽這種種類", why(k))
        assertEquals("日期格式錯誤", why(""""kind":"full","expires":"2024-13-01""""))
    }

    @Test fun hardwareAndSystem() {
        // hw must match exactly.
        assertEquals("硬體碼不符", whyOf(token(p(""""kind":"full"""").replace("\"HW\"", "\"HX\""), main)))
        // gift without sys fails. full passes with sys null or absent but fails with a different
        // sys.
        assertEquals("系統碼不符", why(""""kind":"gift""""))
        assertEquals("系統碼不符", why(""""kind":"full","sys":"OTHER""""))
        assertEquals("", why(""""kind":"full","sys":null"""))
    }
}
