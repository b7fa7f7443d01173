/*
 * Downloads one URL into a local file in fixed-size chunks. fetch first checks the status and the
 * content type, then tells the listener the expected length. It then repeats readChunk, write and
 * onProgress until the stream ends or the listener returns true. A failure or a stop deletes the
 * partial file, and the connection is disconnected on every path.
 */
package com.nordeto.ushermusicofalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one file with an HTTP(S) GET, writing it in chunks and reporting the progress to a
 * listener that may stop it.
 */
final class FileFetcher {

    interface FetchListener {
        int getBufferSize();

        void setTotalBytes(long bytes);

        /** Called after each chunk with the bytes written so far; true stops the fetch. */
        boolean onProgress(long bytes);
    }

    private FileFetcher() {
    }

    /**
     * An HTTP error status or a content type among unacceptableMimeTypes fails with an
     * IOException. A fetch that fails or is stopped leaves no file behind.
     */
    static void fetch(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);

            String type = connection.getContentType();
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
            // compared as "audio/mpeg".
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);

            // HttpURLConnection reports -1 here when the length is unknown.
            listener.setTotalBytes(connection.getContentLengthLong());
            // The listener's buffer size sets the chunk size. With 8192 and a 20000-byte body,
            // onProgress sees 8192, 16384 and 20000, then a zero-length chunk ends the loop.
            byte[] buffer = new byte[listener.getBufferSize()];
            long written = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                for (int chunk; !stopped && (chunk = readChunk(in, buffer)) > 0; ) {
                    out.write(buffer, 0, chunk);
                    written += chunk;
                    stopped = listener.onProgress(written);
                }
            } catch (IOException e) {
                // The partly written file is removed before the error reaches the caller.
                toFile.delete();
                throw e;
            }
            // This runs after try-with-resources has closed both streams, so the file is no longer
            // open when it is deleted.
            if (stopped)
                toFile.delete();
        } finally {
            connection.disconnect();
        }
    }

    /** Fills the buffer unless the stream ends first; returns the bytes read. */
    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        // A single read may return fewer bytes than asked, so this loops until the buffer is full
        // or read returns -1; a short count therefore means the stream ended.
        for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; )
            filled += n;
        return filled;
    }
}
