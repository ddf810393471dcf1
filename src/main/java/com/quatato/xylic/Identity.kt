package com.quatato.xylic

/** 裝置識別，怎麼拿由產品自己給；code 給人抄。 */
class Identity(
    val hw: String,      // 硬體雜湊
    val sys: String,     // 系統指紋
    val code: String,    // 裝置代碼，給人抄
    val weak: Int,       // 偏弱硬體 id 個數
    val source: String,  // 除錯用：拿到哪一層
)
