/*
 * Checks how PcLink.parse turns a pairing URL into Target(host, port, key) or null. Also checks
 * that remember, last and forget round-trip the last Target through app storage.
 */
package com.quatato.docscan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PcLinkTest {
    @Test fun parseAcceptsOnlyHttpWithValidKey() {
        // Surrounding spaces are trimmed, and a URL without a scheme is read as http.
        assertEquals(PcLink.Target("pc.local", 8765, "abcd1234"), PcLink.parse(" pc.local:8765/?k=abcd1234 "))
        // The scheme is matched regardless of case, k may follow other parameters, and its value
        // is percent-decoded.
        assertEquals(PcLink.Target("pc.local", 8765, "ab+c/d=12"), PcLink.parse("HTTP://pc.local:8765/?x=1&k=ab%2Bc%2Fd%3D12"))
        // Each of these is refused: null, blank, https, no k parameter, a seven-character key, a
        // key that decodes to contain a space, and an empty host.
        for (bad in listOf(null, " ", "https://pc.local:8765/?k=abcd1234", "pc.local:8765/?x=abcd1234",
                "pc.local/?k=abc1234", "pc.local/?k=abcd%201234", "http:///?k=abcd1234"))
            assertNull("$bad", PcLink.parse(bad))
        // host drops the IPv6 brackets, and base puts them back.
        val v6 = PcLink.parse("http://[fe80::1]:8765/?k=abcd1234")!!
        assertEquals("fe80::1" to "http://[fe80::1]:8765", v6.host to v6.base)
        // Without a port, 80 is used and where leaves the port out.
        val p80 = PcLink.parse("pc.local/?k=abcd1234")!!
        assertEquals(80 to "pc.local", p80.port to p80.where)
    }

    @Test fun rememberedTargetReadsBack() {
        val c = RuntimeEnvironment.getApplication()
        assertNull(PcLink.last(c))
        // The second remember replaces the first. Both keep an IPv6 host and a key containing +, /
        // and =.
        for (t in listOf(PcLink.Target("fe80::1", 8765, "ab+c/d=12"), PcLink.Target("pc.local", 80, "abcd1234"))) {
            PcLink.remember(c, t)
            assertEquals(t, PcLink.last(c))
        }
        PcLink.forget(c)
        assertNull(PcLink.last(c))
    }
}
