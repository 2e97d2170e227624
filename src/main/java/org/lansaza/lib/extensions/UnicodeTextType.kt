package org.lansaza.lib.extensions

/**
 * Script of a text, as told by [detectUnicodeTextType].
 */
enum class UnicodeTextType {
    LATIN,
    NUMBER,
    CJK,
    CYRILLIC,
    ARABIC,
    HIRAGANA,
    KATAKANA,
    GREEK
}
