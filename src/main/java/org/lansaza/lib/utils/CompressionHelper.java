/*
 * Inflates zlib-compressed bytes and returns them as a String in the platform default charset.
 */
package org.lansaza.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Utility class to decompress messages
 */
public class CompressionHelper {

    private CompressionHelper() {
    }

    public static String inflate(byte[] bytes) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        ByteArrayOutputStream decompressedBytes = new ByteArrayOutputStream(bytes.length);
        byte[] buffer = new byte[1024];
        // Reads up to 1024 bytes per pass until the stream ends. A zero count while more input is
        // needed means the data ended early; without this check the loop would never end.
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            if (count == 0 && inflater.needsInput()) {
                throw new DataFormatException("Truncated input");
            }
            decompressedBytes.write(buffer, 0, count);
        }
        decompressedBytes.close();
        // Frees the inflater's native memory once the output is complete.
        inflater.end();
        return decompressedBytes.toString();
    }

}
