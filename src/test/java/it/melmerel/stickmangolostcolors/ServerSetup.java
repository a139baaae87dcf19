package it.melmerel.stickmangolostcolors;

import gameserver.GameServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the game server stand-in on a free port and points the game at it through the JVM proxy
 * setting, as the README's command does; sends it what other players' games would have sent.
 */
public class ServerSetup {
    public static GameServer start() throws IOException {
        GameServer server = GameServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** POSTs the body to the endpoint (with its query) and returns the answer. */
    public static String post(GameServer server, String endpoint, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/stickman/" + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Signs the player up and uploads the levels (name, text, name, text, ...). */
    public static void player(GameServer server, String name, String... levels) throws IOException, JSONException {
        String user = URLEncoder.encode(name, "UTF-8");
        post(server, "register.php?argument1=" + user + "&argument2=pw&argument3=" + user + "@example.org", "");
        for (int i = 0; i < levels.length; i += 2) {
            post(server, "upload_level.php", new JSONObject().put("level", levels[i + 1]).put("level_name", levels[i])
                    .put("username", name).put("overwrite", false).toString());
        }
    }

    public static void vote(GameServer server, String voter, String maker, String level, int vote)
            throws IOException, JSONException {
        post(server, "vote.php", new JSONObject().put("my_username", voter).put("maker_username", maker)
                .put("level_name", level).put("vote", vote).toString());
    }
}
