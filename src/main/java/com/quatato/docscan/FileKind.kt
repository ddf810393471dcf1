/*
 * Browsing categories, each with a label and a lowercase extension set; matches lowercases the
 * file's extension, and ALL's null set matches everything.
 */
package com.quatato.docscan

import java.io.File

// 檔案瀏覽用的分類：依副檔名區分，ALL 不限副檔名
enum class FileKind(val label: String, val exts: Set<String>?) {
    ALL("全部", null),
    IMAGE("🖼 圖片", FilesActivity.IMAGE_EXT),
    PDF("📕 PDF", setOf("pdf")),
    DOC("📄 文件", setOf("txt", "md", "log") + FilesActivity.WORD_EXT + FilesActivity.SHEET_EXT + FilesActivity.SLIDE_EXT),
    VIDEO("🎬 影片", FilesActivity.VIDEO_EXT),
    AUDIO("🎵 音樂錄音", FilesActivity.AUDIO_EXT),
    ZIP("📦 壓縮檔", FilesActivity.ZIP_EXT),
    APK("🤖 APK", setOf("apk", "apks", "xapk"));

    fun matches(f: File) = exts == null || f.extension.lowercase() in exts
    /**
     * "🖼 圖片" gives "圖片"; "全部" has no space, so the whole label is returned.
     */
    val word: String get() = label.substringAfter(' ')
}
