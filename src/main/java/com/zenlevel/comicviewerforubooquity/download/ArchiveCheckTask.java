package com.zenlevel.comicviewerforubooquity.download;

import android.os.AsyncTask;

import com.zenlevel.comicviewerforubooquity.archive.ArchiveResult;
import com.zenlevel.comicviewerforubooquity.custom.ConnectionFactory;
import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a server address: the result is successful when the server answers HTTP 200, otherwise
 * it carries the response code and the server's status message (for a wrong password, the 401
 * message). A server that cannot be reached gives null, which the callers report as a failed
 * connection.
 */
public class ArchiveCheckTask extends AsyncTask<URL, Void, ArchiveResult> {

    private ServerCredentials server;

    public ArchiveCheckTask(ServerCredentials server) {
        this.server = server;
    }

    @Override
    protected ArchiveResult doInBackground(URL... urls) {
        if (urls.length == 0 || urls[0] == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = new ConnectionFactory(server).openConnection(urls[0]);
            int responseCode = connection.getResponseCode();
            return new ArchiveResult(responseCode == HttpURLConnection.HTTP_OK, responseCode, connection.getResponseMessage());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
