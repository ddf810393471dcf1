/*
 * Describes one file to send to a computer: its display name, byte size and a stream opened only
 * on demand.
 */
package com.quatato.docscan

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** 要傳送到電腦的一個檔案（名稱可與實體檔名不同，例如「文件名_頁名」）。 */
class PcItem(val name: String, val size: Long, val open: () -> InputStream) {
    companion object {
        fun of(f: File, name: String = f.name) =
            PcItem(name, f.length()) { FileInputStream(f) }
    }
}
