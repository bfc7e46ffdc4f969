/*
 * Downloads one file over HTTP into a local directory in the background and yields its file name,
 * or null when it can't. doInBackground hands its arguments to download, which opens a connection
 * through ConnectionFactory with the server's credentials. download then names the file after the
 * URL and streams the body to disk through writeStream, which publishes progress as a percentage.
 * The connection is kept in a field so onCancelled can disconnect it.
 */
package com.zenlevel.comicviewerforubooquity.download;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.zenlevel.comicviewerforubooquity.custom.ConnectionFactory;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;
import com.zenlevel.comicviewerforubooquity.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ServerCredentials server;
    private HttpURLConnection connection;

    /**
     * Outside this package the task can only be created through a subclass.
     */
    protected DownloadTask(Context context, ServerCredentials server) {
        this.context = context;
        this.server = server;
    }

    /**
     * length is the server-reported content length and is the divisor for progress. A file that
     * can't be made, or a read or write that fails, throws, so the download gives no file name.
     */
    private void writeStream(InputStream inputStream, String outputFile, int length) throws IOException {
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            inputStream.close();
            throw e;
        }

        // Copies 4 KB at a time; read returns -1 at the end of the stream, which ends the loop.
        byte data[] = new byte[4096];
        long total = 0;

        int count;

        try {
            while ((count = inputStream.read(data)) != -1)
            {
                if (outputStream != null) {
                    if (isCancelled()) {
                        outputStream.close();
                        inputStream.close();
                    }
                    total += count;

                    // total is a long, so total * 100 does not overflow for large files. For
                    // example, 2048 of 8192 bytes gives 25. An unknown length (-1) gives none.
                    if (length > 0) {
                        int progressPercent = (int) (total * 100 / length);

                        publishProgress(progressPercent);
                    }
                    outputStream.write(data, 0, count);
                }
            }
        } catch (IOException e) {
            // A file cut short is not kept, so a later download doesn't take it as complete.
            new File(outputFile).delete();
            throw e;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            inputStream.close();
        }
    }

    /**
     * strings[0] is the link and strings[1] the target directory; fewer than two arguments throws
     * before any request. Returns null when offline, for a link that doesn't parse, for any
     * response other than 200 and on an I/O error.
     */
    protected String download(String... strings) {

        if (AppUtils.isNetworkAvailable(context) == false) {
            return null;
        }

        String linkUrl = strings[0];
        String fileDirPath = strings[1];

        URL url = AppUtils.parseUrl(linkUrl);
        File fileDir = new File(fileDirPath);

        if (url == null) {
            return null;
        }

        try
        {
            connection = new ConnectionFactory(server).openConnection(url);

            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();

                connection.getHeaderField("Content-Disposition");
                connection.getContentType();

                int contentLength = connection.getContentLength();

                // The file name is guessed from the URL alone, with no Content-Disposition header
                // passed in.
                String extension = MimeTypeMap.getFileExtensionFromUrl(String.valueOf(url));
                String fileName = URLUtil.guessFileName(String.valueOf(url), null, extension);

                String outputFile = fileDir + File.separator + fileName;

                File localFile = new File(outputFile);
                // An existing file at least as long as the reported length is taken as already
                // downloaded, and its name is returned without reading the body. When the length
                // is unknown (-1), any existing file passes this check. A shorter file is written
                // again from the start, since FileOutputStream truncates it.
                if (localFile.exists()) {
                    if (localFile.length() >= contentLength) {
                        connection.disconnect();
                        return fileName;
                    } else {
                        writeStream(inputStream, outputFile, contentLength);
                        return fileName;
                    }
                } else {
                    writeStream(inputStream, outputFile, contentLength);
                    return fileName;
                }

            } else {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected String doInBackground(String... strings) {
        return download(strings);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The connection is still null if the task is cancelled before download opened it.
        if (connection != null) {
            connection.disconnect();
        }
    }

}
