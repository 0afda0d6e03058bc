/*
 * Writes parts of a multipart/form-data body to outputStream. Each part opens with "--" plus a
 * boundary built from the current time in milliseconds between two "SwA" markers. File parts carry
 * their bytes unchanged as octet-stream, and form fields carry plain text.
 */
package de.zenrotec.smarttv.notifications;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Class for multipart upload
 */
public final class MultipartUploader

{
    String boundaryPrefix = "--";
    OutputStream outputStream;
    /**
     * Fixed when the instance is created, so every part written by one uploader shares it.
     */
    String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
    HttpURLConnection connection;

    public MultipartUploader(HttpURLConnection connection) {
        this.connection = connection;

    }

    public void writeFilePart(String fieldName, String fileName, byte[] fileContents) throws IOException {
        outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());

        outputStream.write(("Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
        outputStream.write(("Content-Type: application/octet-stream\r\n").getBytes());
        outputStream.write(("Content-Transfer-Encoding: binary\r\n").getBytes());

        // The empty line separates the part's headers from its content; the trailing CRLF ends the
        // part before the next boundary.
        outputStream.write("\r\n".getBytes());
        outputStream.write(fileContents);

        outputStream.write("\r\n".getBytes());
    }

    public void writeFormField(String fieldName, String value) throws IOException

    {

        outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
        outputStream.write(("Content-Type: text/plain\r\n").getBytes());

        outputStream.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n").getBytes());
        outputStream.write(("\r\n" + value + "\r\n").getBytes());

    }

}
