package org.lansaza.lib.extensions

import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Lazily walks the entries of this stream, advancing it each time the sequence is consumed.
 */
fun ZipInputStream.scan(): Sequence<ZipEntry> {
    var entry: ZipEntry? = null
    // The sequence ends at the first null entry and can be iterated only once.
    return generateSequence {
        entry = this.nextEntry
        entry
    }
}
