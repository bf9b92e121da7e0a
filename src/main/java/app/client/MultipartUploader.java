/*
 * Builds and sends a multipart/form-data POST with text fields and files, then returns the
 * response body. upload first turns every field into a part header held in memory. It then adds up
 * the exact body size from those headers, the file sizes and the closing boundary. Finally it
 * streams the body in fixed-length mode: the text parts, then each file header with its raw bytes
 * and a line break, then the closing boundary. statusCode and errorMessage are reset at the start
 * of each call and hold the outcome afterwards, and a reply other than 200 sets errorMessage and
 * throws.
 */
package app.client;

import android.content.ContentValues;

import app.util.text.StringHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 *
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 *
 */
public class MultipartUploader
{
    public String errorMessage;
    public int statusCode;
    /**
     * The boundary comes from the current time in milliseconds and is fixed when the object is
     * built, so every call on one instance shares it; it must not appear inside any part's
     * content.
     */
    public final String boundary = StringHelper.newBuilder("===").append(System.currentTimeMillis()).append("===").toString();
    /**
     * Starts with the line break that ends the last part's content, and closes the whole body.
     */
    public final String closingBoundary = StringHelper.newBuilder("\r\n--").append(boundary).append("--").append("\r\n").toString();

    /**
     * Sends the text fields and files as a multipart request and returns the response body.
     *
     * @param url      URL file to upload to
     * @param textMap  타입=text  : 일반 변수
     * @param fileMap  타입=binary: 파일
     *
     * @throws IOException
     */
    public String upload(String url, ContentValues textMap, ContentValues fileMap) throws IOException
    {
        errorMessage = "";
        statusCode   = HttpURLConnection.HTTP_OK;

        URL requestUrl = new URL(url);
        HttpURLConnection httpConn = (HttpURLConnection)requestUrl.openConnection();
        httpConn.setConnectTimeout(10*1000);
        httpConn.setReadTimeout(15*1000);
        httpConn.setDoOutput(true); // indicates POST method
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        final String charset = "UTF-8";
        StringBuilder sbText = new StringBuilder();
        StringBuilder sbFile  = new StringBuilder();
        long lengthBin = 0;
        PrintWriter writer;

        // 일반 변수값 텍스트 Body 구성
        ArrayList<String> listTextBody = new ArrayList<>();
        if (textMap != null)
        {
            for (Map.Entry<String, Object> entry : textMap.valueSet())
            {
                String fieldName = entry.getKey();
                // A null value is sent as an empty text part.
                String fieldValue = entry.getValue() != null ? entry.getValue().toString() : "";

                String entryFormat = StringHelper.newBuilder("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"").append("\r\n")
                        .append("Content-Type: text/plain; charset=").append(charset).append("\r\n")
                        .append("\r\n")
                        .append(fieldValue).append("\r\n")
                        .toString()
                        ;

                sbText.append(entryFormat);
                listTextBody.add(entryFormat);
            }
        }

        // 파일 Body 구성
        ArrayList<File> listFiles = new ArrayList<>();
        ArrayList<String> listFileBody = new ArrayList<>();
        if (fileMap != null)
        {
            for (Map.Entry<String, Object> entry : fileMap.valueSet())
            {
                String fieldName = entry.getKey();
                // Null file entries are skipped, so they add no part and no length.
                if (entry.getValue() != null)
                {
                    String fileName = entry.getValue().toString();
                    File uploadFile = new File(fileName);
                    // The content type is guessed from the file name's extension and falls back to
                    // application/octet-stream, and only the file's name, not its path, goes into
                    // filename.
                    String contentType = URLConnection.guessContentTypeFromName(uploadFile.getAbsolutePath());
                    if (contentType == null) contentType = "application/octet-stream";

                    String fileEntryFormat = StringHelper.newBuilder("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(uploadFile.getName()).append("\"").append("\r\n")
                            .append("Content-Type: ").append(contentType).append("\r\n")
                            .append("Content-Transfer-Encoding: binary").append("\r\n")
                            .append("\r\n")
                            .toString()
                            ;

                    // Each file adds its byte size plus 2 for the line break written after it, so
                    // a 1000-byte file adds 1002; a missing file counts 0 here and then throws
                    // when it is opened below.
                    lengthBin += uploadFile.length();
                    lengthBin += "\r\n".getBytes(charset).length;

                    sbFile.append(fileEntryFormat);
                    listFiles.add(uploadFile);
                    listFileBody.add(fileEntryFormat);
                }
            }
        }

        // Body 길이 구한 후 헤더에 적용.
        long length = lengthBin + sbText.toString().getBytes(charset).length + sbFile.toString().getBytes(charset).length;
        length += closingBoundary.getBytes(charset).length;

        httpConn.setRequestProperty("Content-length", "" + length);
        httpConn.setFixedLengthStreamingMode((int)length);
        httpConn.connect();

        OutputStream outputStream = new BufferedOutputStream(httpConn.getOutputStream());
        // Text goes through this writer while file bytes go straight to outputStream, so the
        // writer is flushed before every raw write to keep the parts in order.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

        // Body 송신: 일반 텍스트 데이터
        for (int k=0; k < listTextBody.size(); k++)
        {
            writer.append(listTextBody.get(k));
            writer.flush();
        }

        // Body 송신: 파일 데이터
        int read;
        byte[] bytes = new byte[1024];

        for (int k=0; k < listFiles.size(); k++)
        {
            writer.append(listFileBody.get(k));
            writer.flush();

            // A failure to open or read the file throws IOException out of upload after the
            // request has already started.
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(listFiles.get(k))))
            {
                while ((read = inputStream.read(bytes)) != -1)
                {
                    outputStream.write(bytes, 0, read);
                    writer.flush();
                }
            }
            outputStream.write("\r\n".getBytes());
            outputStream.flush();
        }
        writer.append(closingBoundary);
        writer.flush();
        // Closing the writer also closes the output stream, which ends the request body before the
        // response is read.
        writer.close();

        // checks server's status code first
        StringBuilder response = new StringBuilder();
        statusCode = httpConn.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK)
        {
            // Each line is stored with a newline after it, so even a one-line reply ends in a
            // newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8), 8);

            String line;
            while ((line = reader.readLine()) != null)
            {
                response.append(line);
                response.append("\n");
            }
            reader.close();
            httpConn.disconnect();
        }
        else
        {
            // errorMessage is set before the throw, so a caller that keeps the instance can still
            // read it along with statusCode.
            errorMessage = StringHelper.newBuilder("서버 요청 오류[").append(statusCode).append("]").toString();
            throw new IOException(
                    StringHelper.newBuilder("Server returned non-OK status: ")
                            .append(statusCode)
                            .append(" ")
                            .append(httpConn.getResponseMessage())
                            .toString());
        }
        return response.toString();
    }
}
