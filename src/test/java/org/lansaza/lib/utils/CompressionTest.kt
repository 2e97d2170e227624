package org.lansaza.lib.utils

import java.util.Random
import java.util.zip.DataFormatException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CompressionTest {

    @Test
    fun compressedTextInflatesBackWithEitherHelper() {
        // random letters: the packed form spans more than one 1 KB buffer
        val text = Random(1).let { r -> (1..4000).map { 'a' + r.nextInt(26) }.joinToString("") } + " é"
        val packed = Compression.compress(text)
        assertEquals(text, Compression.decompress(packed))
        assertEquals(text, CompressionHelper.inflate(packed))
    }

    // plain JUnit runner, so that the timeout ends a hang
    @Test(timeout = 20000)
    fun truncatedDataFailsInsteadOfHanging() {
        val packed = Compression.compress("some text to pack ".repeat(50))
        val truncated = packed.copyOf(packed.size / 2)
        assertThrows(DataFormatException::class.java) { Compression.decompress(truncated) }
        assertThrows(DataFormatException::class.java) { CompressionHelper.inflate(truncated) }
    }
}
