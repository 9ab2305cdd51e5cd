/*
 * Builds a multipart/form-data POST on one HttpURLConnection and streams each part as it is added.
 * The constructor opens the connection and its output stream at once, so addFormField and
 * addFilePart write straight to the request body, each part opened by "--" and the boundary.
 * finish writes the closing boundary and reads the reply. The order of calls is the constructor,
 * then any parts, then finish once, because finish closes the writer and disconnects.
 */
package com.seldatix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * HttpURLConnection 으로 multipart/form-data POST 를 보낸다. 필드와 파일을 차례로 쓰고, finish 에서 응답 줄들을 돌려준다.
 */
public class MultipartUtility {

    /**
     * Multipart headers and part ends need CRLF, whatever the platform line separator is.
     */
    private static final String LINE_FEED = "\r\n";

    /**
     * Fixed for the whole request: every part line and the closing line must carry the same value
     * that the Content-Type header names.
     */
    private final String mBoundary;
    private HttpURLConnection mConnection;
    private String mCharset;
    private OutputStream mOutputStream;
    /**
     * Headers and field values go through this writer in mCharset, but file bytes bypass it and go
     * to mOutputStream. The writer is flushed around each file so the two streams never land out
     * of order.
     */
    private PrintWriter mWriter;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.mCharset = charset;
        mBoundary = "----MultipartBoundary" + System.currentTimeMillis();

        mConnection = (HttpURLConnection) new URL(requestURL).openConnection();
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        // getOutputStream connects, so every request property has to be set before this line.
        mOutputStream = mConnection.getOutputStream();
        // Autoflush acts only on println, printf and format, not on append, which is why each
        // method flushes by hand.
        mWriter = new PrintWriter(new OutputStreamWriter(mOutputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        mWriter.append("Content-Type: text/plain; charset=").append(mCharset).append(LINE_FEED);
        mWriter.append(LINE_FEED);
        // The value is appended as is, so a null value is written as the text "null".
        mWriter.append(value).append(LINE_FEED);
        mWriter.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        mWriter.append("--").append(mBoundary).append(LINE_FEED);
        mWriter.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        mWriter.append("Content-Type: application/octet-stream").append(LINE_FEED);
        mWriter.append(LINE_FEED);
        // The part headers must reach the stream before the raw file bytes that follow them.
        mWriter.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Copies in 4096-byte chunks until read returns -1 at the end of the file.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            mOutputStream.write(buffer, 0, bytesRead);
        }
        mOutputStream.flush();
        inputStream.close();

        // This CRLF ends the file content before the next boundary line.
        mWriter.append(LINE_FEED);
        mWriter.flush();
    }

    /**
     * 요청을 마치고 응답 본문을 줄 단위로 돌려준다. 200 이 아니면 IOException.
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<>();

        // A trailing "--" marks the last boundary. Closing the writer also closes mOutputStream
        // and ends the body.
        mWriter.append("--").append(mBoundary).append("--").append(LINE_FEED);
        mWriter.close();

        // Blocks until the server answers the request.
        int status = mConnection.getResponseCode();
        // Only exactly 200 counts as success, so a 201 or 204 also throws.
        if (status != HttpURLConnection.HTTP_OK) {
            mConnection.disconnect();
            throw new IOException("Server returned non-OK status: " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), mCharset));
        String line;
        // Lines come back without their terminators. AppHost.post joins them with "".
        while ((line = reader.readLine()) != null) {
            response.add(line);
        }
        reader.close();
        mConnection.disconnect();
        return response;
    }
}
