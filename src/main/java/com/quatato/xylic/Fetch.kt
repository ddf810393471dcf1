/*
 * Holds one server reply; Gate.apply consumes it, and serverUtc stays null when server time is
 * unknown.
 */
package com.quatato.xylic

import java.time.Instant

/** 拉/回報的結果；不知道時間就別填 */
class Fetch {
    var reached: Boolean = false
    var serverUtc: Instant? = null
    var status: String = ""
    var blob: String = ""
    var error: String = ""
    var shopUrl: String = ""
    var shopText: String = ""
}
