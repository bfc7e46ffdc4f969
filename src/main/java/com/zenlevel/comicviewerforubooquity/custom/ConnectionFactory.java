package com.zenlevel.comicviewerforubooquity.custom;

import android.util.Base64;

import com.zenlevel.comicviewerforubooquity.model.ServerCredentials;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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

        String authorization = getAuthorization(server);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }

        return connection;
    }

    /**
     * The Basic authorization header, or null unless the server has both a user name and a
     * password.
     */
    public static String getAuthorization(ServerCredentials server) {
        if (server == null || server.getUserName() == null || server.getPassWord() == null
                || server.getUserName().isEmpty() || server.getPassWord().isEmpty()) {
            return null;
        }
        String login = server.getUserName() + ":" + server.getPassWord();
        return "Basic " + Base64.encodeToString(login.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
