package org.lansaza.lib.utils

import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompressionTest {

    @Test
    fun compressedTextInflatesBackWithEitherHelper() {
        // random letters: the packed form spans more than one 1 KB buffer
        val text = Random(1).let { r -> (1..4000).map { 'a' + r.nextInt(26) }.joinToString("") } + " é"
        val packed = Compression.compress(text)
        assertEquals(text, Compression.decompress(packed))
        assertEquals(text, CompressionHelper.inflate(packed))
    }
}
