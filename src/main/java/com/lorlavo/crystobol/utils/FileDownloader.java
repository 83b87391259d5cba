/*
 * Copies the body of a URL into a local file by reading the HTTP response stream in one-megabyte
 * chunks. Errors are printed and not rethrown, so a caller cannot tell a finished download from a
 * failed one.
 */
package com.lorlavo.crystobol.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    /**
     * 1024 × 1024 = 1,048,576 bytes, used as the size of the read buffer.
     */
    public static final int MEGABYTE = 1024 * 1024;

    /**
     * The File argument is opened as the output file itself, so it must name a file, not a
     * directory, and an existing file at that path is truncated.
     */
    public static void downloadFile(String fileUrl, File directoryToSaveToFile) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            // Both streams and the connection are closed however the transfer ends.
            try (InputStream inputStream = urlConnection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(directoryToSaveToFile)) {

                urlConnection.getContentLength();
                byte[] buffer = new byte[MEGABYTE];
                int bufferLength;

                // read returns -1 at end of stream, which ends the loop. A pass may fill less than
                // the whole buffer, so only the first bufferLength bytes are written each time.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
            } finally {
                urlConnection.disconnect();
            }

        } catch (final FileNotFoundException e) {
            // If a failure happens after the output stream was opened, a partial file stays on
            // disk.
            e.printStackTrace();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
