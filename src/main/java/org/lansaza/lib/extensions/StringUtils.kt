package org.lansaza.lib.extensions

import java.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.lansaza.lib.KLog
import org.lansaza.lib.utils.isNumber

/**
 * Appends the [whenTrue] text when [condition] is true, and appends [whenFalse] otherwise if any.
 */
fun StringBuilder.appendIf(condition: Boolean, whenTrue: String?, whenFalse: String? = null): StringBuilder {
    // A null whenTrue appends nothing, and the builder is still returned for chaining.
    if (condition) {
        append(whenTrue ?: "")
    } else if (whenFalse != null) {
        append(whenFalse)
    }
    return this
}

/**
 * Appends the [value] text if it is not null and not empty. Do nothing otherwise.
 */
fun StringBuilder.appendIfNotEmpty(value: String?) {
    if (value?.isNotEmpty() == true) {
        append(value)
    }
}

/**
 * Decode a string assuming is Base64 encoded.
 */
fun String.decodeBase64(): String {
    return try {
        val bytes: ByteArray = Base64.getDecoder().decode(this)
        String(bytes)
    } catch (e: Exception) {
        // Invalid Base64 is logged and yields an empty string instead of throwing.
        KLog.errorWithException(TAG, "Failed to decode base64 string", e)
        ""
    }
}

/**
 * Encode a string to Base64 format.
 */
fun String.encodeBase64(): String {
    return Base64.getEncoder().encodeToString(toByteArray())
}

/**
 * Capitalize the first letter of a [String].
 */
fun String.capitalizeFirst(): String {
    if (isEmpty()) return this
    val first = get(0)
    // Titlecase differs from uppercase for some characters and may return more than one character,
    // e.g. "ß" becomes "Ss".
    return if (first.isLowerCase()) first.titlecase(Locale.getDefault()) + substring(1) else first.toString() + substring(1)
}

/**
 * Capitalize the first letter on each word of a string.
 */
fun CharSequence.toTitleCase(): String {
    // Only single spaces separate words, so runs of spaces survive as empty tokens and tabs or
    // newlines do not start a new word.
    return split(" ").map { str -> if (str.isNotEmpty()) str.capitalizeFirst() else str }.joinToString(" ")
}

/**
 * Returns the hex MD5 digest of this text, or its hash code if MD5 is not available.
 */
fun CharSequence.md5Hash(): String {
    return try {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(this.toString().toByteArray())
        val messageDigest = digest.digest()
        val hexString = StringBuffer()
        messageDigest.forEach { hexString.append(String.format("%02x", 0xFF and it.toInt())) }
        hexString.toString()
    } catch (e: NoSuchAlgorithmException) {
        this.toString().hashCode().toString()
    }
}

/**
 * Return a substring using safe values of [start] and [end] to ensure there is no out of bounds.
 */
fun CharSequence?.safeSubSequence(start: Int, end: Int): CharSequence? {
    if (this == null) return null
    return if (start.coerceAtLeast(0) < end && isNotEmpty()) {
        val l = start.coerceIn(0, length - 1)
        val r = end.coerceIn(0, length)
        subSequence(l, r)
    } else {
        null
    }
}

/**
 * Returns Null if the string is Null, Empty or Blank.
 */
fun String?.nullIfBlank(): String? {
    if (this == null || this.isBlank()) {
        return null
    }
    return this
}

/**
 * Remove any non-ASCII from a string, as well as trimming any leading or trailing spaces
 */
fun String?.stripNonAscii(toLowerCase: Boolean = false): String {
    if (isNullOrBlank()) {
        // Null becomes an empty string, while a blank string is returned as it is, not trimmed.
        return this ?: ""
    }
    val asciiBuilder = StringBuilder()
    for (c in this) {
        // Keeps codes 32 through 127 and drops control characters and everything beyond ASCII.
        // Trimming happens after filtering, so spaces left next to removed characters are trimmed
        // too.
        if (c.code in 32..127) {
            val newChar = if (toLowerCase) c.lowercaseChar() else c
            asciiBuilder.append(newChar)
        }
    }
    return asciiBuilder.toString().trim()
}

/**
 * Get the flag, if any, for a given Locale
 */
fun Locale.countryFlagEmoji(): String {
    return try {
        val flagOffset = 0x1F1E6
        val asciiOffset = 0x41
        // Each country letter maps to a regional indicator, e.g. for "US" 0x55 - 0x41 + 0x1F1E6 =
        // 0x1F1FA and 0x53 gives 0x1F1F8; the pair renders as a flag. An empty or one-letter
        // country throws and returns "".
        val firstChar = Character.codePointAt(country, 0) - asciiOffset + flagOffset
        val secondChar = Character.codePointAt(country, 1) - asciiOffset + flagOffset
        String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
    } catch (e: Exception) {
        ""
    }
}


/**
 * Returns the script of the first character found in a recognized Unicode block, otherwise
 * [UnicodeTextType.NUMBER] for numeric text or [UnicodeTextType.LATIN].
 */
fun String.detectUnicodeTextType(): UnicodeTextType {
    var type = UnicodeTextType.LATIN
    // The first character in a listed block decides the result, so "abc日本" is CJK; Latin
    // characters never stop the scan.
    for (c in this) {
        val unicodeBlock = Character.UnicodeBlock.of(c)
        when (unicodeBlock) {
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS -> {
                return UnicodeTextType.CJK
            }
            Character.UnicodeBlock.CYRILLIC,
            Character.UnicodeBlock.CYRILLIC_EXTENDED_A,
            Character.UnicodeBlock.CYRILLIC_EXTENDED_B,
            Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY -> {
                return UnicodeTextType.CYRILLIC
            }
            Character.UnicodeBlock.ARABIC -> {
                return UnicodeTextType.ARABIC
            }
            Character.UnicodeBlock.HIRAGANA -> {
                return UnicodeTextType.HIRAGANA
            }
            Character.UnicodeBlock.KATAKANA -> {
                return UnicodeTextType.KATAKANA
            }
            Character.UnicodeBlock.GREEK,
            Character.UnicodeBlock.GREEK_EXTENDED -> {
                return UnicodeTextType.GREEK
            }
        }
    }
    // Numeric text is checked only after no listed script was found.
    if (this.isNumber()) {
        type = UnicodeTextType.NUMBER
    }
    return type
}

private const val TAG = "Acme"
