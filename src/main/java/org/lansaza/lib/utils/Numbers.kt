package org.lansaza.lib.utils

private val numberPattern = Regex("[+-]?\\d+([.,]\\d+)?")

/**
 * True for plain decimal numbers such as "42", "-7" or "3.14" (either '.' or ',' as the mark).
 */
fun String.isNumber(): Boolean {
    return numberPattern.matches(this)
}
