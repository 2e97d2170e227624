/*
 * Converts between strings and zlib-compressed bytes with java.util.zip; decompress is the last
 * step of RemoteConfigHelper's seeded decode. Both directions use the platform default charset, so
 * the two sides must share that default for text to survive the round trip.
 */
package org.lansaza.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Compression {
    private Compression() {
    }

    public static byte[] compress(String str) throws IOException {
        Deflater deflater = new Deflater();
        byte[] input = str.getBytes();
        deflater.setInput(input);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);

        // finish() tells the Deflater no more input is coming, so deflate keeps emitting until
        // finished() turns true; without it the loop would not end.
        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();

        // Frees the Deflater's native memory; the object cannot be used afterwards.
        deflater.end();

        return outputStream.toByteArray();
    }

    public static String decompress(byte[] input) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(input);

        ByteArrayOutputStream outputStream =new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            // Zero output while the Inflater still wants input means the stream ended early;
            // throwing here stops an endless loop.
            if (count == 0 && inflater.needsInput()) {
                throw new DataFormatException("Truncated input");
            }
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();

        inflater.end();

        return outputStream.toString();
    }
}
