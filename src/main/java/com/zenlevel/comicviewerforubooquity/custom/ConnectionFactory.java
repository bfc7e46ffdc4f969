package com.zenlevel.comicviewerforubooquity.custom;

import android.util.Base64;

import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections to a server, with HTTP Basic authentication when the server has both a user
 * name and a password.
 */
public class ConnectionFactory {

    private ServerCredentials server;

    public ConnectionFactory(ServerCredentials server) {
        this.server = server;
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);

        if (server != null && server.getUserName() != null && server.getPassWord() != null
                && !server.getUserName().isEmpty() && !server.getPassWord().isEmpty()) {
            String login = server.getUserName() + ":" + server.getPassWord();
            String encoded = Base64.encodeToString(login.getBytes("UTF-8"), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + encoded);
        }

        return connection;
    }
}
