/*
 * Talks to the game's HTTP server for login, registration, level upload and download, level lists,
 * user lists, level statistics and voting. Each public method starts a fresh AsyncTask whose
 * doInBackground calls the task's request on a worker thread, and whose onPostExecute passes the
 * body to handleResult on the main thread, which parses it and calls the ServerListener. Requests
 * go through three static helpers, fetch for GET, postJson for a JSON POST, and fetchWithArgs for
 * a POST with query arguments, and all of them hand the response to readBody. A null body reaches
 * handleResult as the signal to call onError.
 */
package it.melmerel.stickmangolostcolors.network;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import it.melmerel.stickmangolostcolors.network.model.ResponseListener;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {

    /**
     * Overwritten by each public call, so it refers only to the most recently started task.
     */
    private AsyncTask<String, Void, String> currentTask;

    /**
     * Returns the decoded body only for status 200; any other status, or a read failure (logged),
     * yields null, which every task's handleResult reports through onError.
     */
    private static String readBody(HttpResponse response) {
        if (response.getStatusLine().getStatusCode() == 200) {
            HttpEntity entity = response.getEntity();
            try {
                InputStream is = entity.getContent();
                StringBuilder builder = new StringBuilder();

                appendStream(builder, is);

                is.close();
                return builder.toString();

            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decodes the stream as UTF-8 in chunks of up to 4096 chars, stopping when read returns -1 at
     * end of stream or 0; the caller closes the stream.
     */
    private static void appendStream(StringBuilder builder, InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        char[] buffer = new char[4096];
        int len = 0;
        while ((len = reader.read(buffer, 0, buffer.length)) > 0) {
            builder.append(buffer, 0, len);
        }
    }

    /**
     * Sends a GET to the URL as given; callers must already have encoded any query values. A new
     * client is built per call and its connection manager is shut down in finally, so connections
     * are released even when execute throws.
     */
    private static String fetch(String baseUrl) {
        HttpClient client = new SystemDefaultHttpClient();
        StringBuilder builder = new StringBuilder(baseUrl);

        String result = null;
        try {
            HttpGet request = new HttpGet(builder.toString());
            HttpResponse response = client.execute(request);
            result = readBody(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * POSTs the JSON text unchanged as a UTF-8 body labelled application/json, with the same
     * per-call client, shutdown and null-on-failure rules as fetch.
     */
    private static String postJson(String baseUrl, String json){
        HttpClient client = new SystemDefaultHttpClient();
        HttpPost request = new HttpPost(baseUrl);

        String result = null;
        try {
            StringEntity stringEntity = new StringEntity(json, "UTF-8");
            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");
            request.setEntity(stringEntity);
            HttpResponse response = client.execute(request);
            result = readBody(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    // Arguments are sent URL-encoded as query parameters argument1, argument2, ... of a POST request
    private static String fetchWithArgs(String baseUrl, ArrayList<String> args) {

        HttpClient client = new SystemDefaultHttpClient();
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);

        // With null or empty args the URL is baseUrl alone. For args ["bob", "a b"] the URL
        // becomes baseUrl?argument1=bob&argument2=a%20b, numbering from 1 in list order.
        if (args != null && args.size() > 0) {
            builder.append("?argument" + 1 + "=" + Uri.encode(args.get(0)));
            for (int i = 1; i < args.size(); i++) {
                builder.append("&argument" + (i + 1) + "=" + Uri.encode(args.get(i)));
            }
        }
        String url = builder.toString();
        HttpPost request = new HttpPost(url);
        String result = null;

        try {
            HttpResponse response = client.execute(request);
            result = readBody(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once;
     * execute is meant to be called from the main thread. The level string is the JSON body posted
     * by UploadLevelTask.
     */
    public void uploadLevel(String level, ServerListener listener) {
        currentTask = new UploadLevelTask(listener);
        currentTask.execute(level);
    }

    /**
     * The order matters: username becomes argument1 and password argument2 in LoginTask.
     */
    public void login(String username, String password, ServerListener listener) {
        currentTask = new LoginTask(listener);
        currentTask.execute(username, password);
    }

    /**
     * Sent in this order as argument1, argument2 and argument3.
     */
    public void register(String username, String password, String email, ServerListener listener) {
        currentTask = new RegisterTask(listener);
        currentTask.execute(username, password, email);
    }

    /**
     * The json is expected to hold "username" and "limit" keys, read by LevelNamesTask.
     */
    public void fetchLevelNames(String json, ServerListener listener) {
        currentTask = new LevelNamesTask(listener);
        currentTask.execute(json);
    }

    /**
     * The json is expected to hold "username" and "levelName" keys.
     */
    public void downloadLevel(String json, ServerListener listener) {
        currentTask = new DownloadLevelTask(listener);
        currentTask.execute(json);
    }

    /**
     * The json must contain a "username" key, or the task sends no request.
     */
    public void fetchUserList(String json, ServerListener listener) {
        currentTask = new UserListTask(listener);
        currentTask.execute(json);
    }

    /**
     * The json is expected to hold "username" and "levelName" keys.
     */
    public void fetchLevelStatistic(String json, ServerListener listener) {
        currentTask = new LevelStatisticTask(listener);
        currentTask.execute(json);
    }

    /**
     * The json is forwarded to the server without being parsed or checked.
     */
    public void voteLevel(String json, ServerListener listener) {
        currentTask = new VoteTask(listener);
        currentTask.execute(json);
    }

    /**
     * Requests vote totals for one level and delivers them as a ResponseListener filled with one
     * entry per row returned.
     */
    static class LevelStatisticTask extends AsyncTask<String, Void, String> {
        private ServerListener listener;
        /**
         * Set in request on the worker thread and used only to build the URL.
         */
        private String username;
        private String levelName;

        public LevelStatisticTask(ServerListener listener) {
            this.listener = listener;
        }

        /**
         * A missing "username" or "levelName" key throws JSONException, which is logged and turns
         * into a null result.
         */
        protected String request(String... params) {
            if (isCancelled()) return null;
            String json = params[0];
            JSONObject obj;

            try {
                obj = new JSONObject(json);
                username = obj.getString("username");
                levelName = obj.getString("levelName");

                // Both values are encoded with Uri.encode, so spaces or "&" in a level name stay
                // inside their own argument.
                return fetch("http://game-server.example/stickman/get_level_statistic_opt.php?argument1=" + Uri.encode(username) + "&argument2=" + Uri.encode(levelName));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleResult(String result) {
            if (isCancelled()) return;

            if (result == null) {
                // Unlike the other tasks, a failed request here reports an empty error message.
                listener.onError("");
                return;
            }

            try {
                // Expects a JSON array of objects, each with integer "votes" and "vote_sum"; a
                // missing key or a non-array body ends in the parse-error callback, and an empty
                // array still calls onLevelStatistic with no entries added.
                JSONArray array = new JSONArray(result);
                ResponseListener statistic = new ResponseListener();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject table = array.getJSONObject(i);

                    int votes = table.getInt("votes");
                    int vote_sum = table.getInt("vote_sum");
                    statistic.addStatistic(votes, vote_sum);
                }
                listener.onLevelStatistic(statistic);

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError("Unable to parse level statistic answer");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(String string) {
            handleResult(string);
        }
    }

    /**
     * Fetches the list of user names from the server and passes them to onPlayersListed.
     */
    static class UserListTask extends AsyncTask<String, Void, String> {
        private ServerListener listener;

        public UserListTask(ServerListener listener) {
            this.listener = listener;
        }

        protected String request(String... params) {
            if (isCancelled()) return null;
            String json = params[0];
            JSONObject obj;

            try {
                obj = new JSONObject(json);
                // The value is discarded; reading it only makes a missing "username" key throw,
                // which skips the request and yields null.
                obj.getString("username");

                return fetch("http://game-server.example/stickman/get_user_list.php?argument1=");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleResult(String result) {
            if (isCancelled()) return;

            if (result == null) {
                listener.onError("Unable to process the request");
                return;
            }

            try {
                // The body must be a JSON array; each element is read with getString, which turns
                // numbers into their text form.
                JSONArray array = new JSONArray(result);
                ArrayList<String> usernames = new ArrayList<String>();

                for (int i = 0; i < array.length(); i++) {
                    String curr = array.getString(i);
                    usernames.add(curr);
                }
                listener.onPlayersListed(usernames);

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError("Unable to parse download level answer");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(String string) {
            handleResult(string);
        }
    }

    /**
     * Downloads one level's data and hands it to onLevelDownloaded as a string.
     */
    static class DownloadLevelTask extends AsyncTask<String, Void, String> {
        private ServerListener listener;

        public DownloadLevelTask(ServerListener listener) {
            this.listener = listener;
        }

        protected String request(String... params) {
            if (isCancelled()) return null;
            String json = params[0];
            JSONObject obj;

            try {
                obj = new JSONObject(json);
                String username = obj.getString("username");
                String levelName = obj.getString("levelName");

                return fetch("http://game-server.example/stickman/download_level.php?argument1=" + Uri.encode(username) + "&argument2=" + Uri.encode(levelName));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleResult(String result) {
            if (isCancelled()) return;
            if (result == null) {
                listener.onError("Unable to process the request");
                return;
            }

            JSONObject jsonResponse;
            try {
                jsonResponse = new JSONObject(result);

                // A server-side "error" key takes precedence, so its message is reported even if a
                // "level" key is present too.
                if (jsonResponse.has("error")) {
                    listener.onError(jsonResponse.getString("error"));
                    return;
                }

                // A success body without "level" throws here and is reported as a parse error.
                String level = jsonResponse.getString("level");
                listener.onLevelDownloaded(level);

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError("Unable to parse download level answer");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(String string) {
            handleResult(string);
        }

    }

    /**
     * Lists level names for a user, capped by the limit the caller supplies.
     */
    static class LevelNamesTask extends AsyncTask<String, Void, String> {
        private ServerListener listener;
        /**
         * Written in request on the worker thread and read in handleResult on the main thread;
         * AsyncTask runs doInBackground to completion before onPostExecute, so the value set here
         * is the one reported.
         */
        private String username;
        private String limit;

        public LevelNamesTask(ServerListener listener) {
            this.listener = listener;
        }

        protected String request(String... params) {
            if (isCancelled()) return null;
            String json = params[0];
            JSONObject obj;

            try {
                obj = new JSONObject(json);
                username = obj.getString("username");
                // getString turns a numeric limit such as 10 into "10", so the caller may send it
                // as a number or a string.
                limit = obj.getString("limit");
                return fetch("http://game-server.example/stickman/get_level_names_opt.php?argument1=" + Uri.encode(username) + "&argument2=" + Uri.encode(limit));
            } catch (JSONException e1) {
            }

            return null;
        }

        protected void handleResult(String result) {
            if (isCancelled()) return;

            if (result == null) {
                listener.onError("Unable to process the request");
                return;
            }

            try {
                JSONArray array = new JSONArray(result);
                ArrayList<String> names = new ArrayList<String>();

                for (int i = 0; i < array.length(); i++) {
                    String curr = array.getString(i);
                    names.add(curr);
                }
                // The username echoed back is the one from the request, not a value from the
                // response.
                listener.onLevelsListed(username, names);

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError("Unable to parse download names answer");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }

    /**
     * Posts a vote as JSON and reports completion when the server answers without an error.
     */
    static class VoteTask extends AsyncTask<String, Void, String> {
        private ServerListener listener;

        public VoteTask(ServerListener listener) {
            this.listener = listener;
        }

        protected String request(String... params) {
            if (isCancelled()) return null;
            String json = params[0];
            return postJson("http://game-server.example/stickman/vote.php", json);
        }

        protected void handleResult(String result) {
            if (isCancelled()) return;

            if (result == null) {
                listener.onError("Unable to process the request");
                return;
            }

            JSONObject obj;
            try {
                // Any JSON object counts as success unless it has an "error" key; a body that is
                // not an object, such as an array, is reported as a parse error.
                obj = new JSONObject(result);

                if (obj.has("error")) {
                    listener.onError(obj.getString("error"));
                    return;
                }

                listener.onVoteComplete();

            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError("Unable to parse vote answer");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }

        /**
         * Uploads a level by posting its JSON and reports completion or the server's error
         * message.
         */
        static class UploadLevelTask extends AsyncTask<String, Void, String> {
            private ServerListener listener;

            public UploadLevelTask(ServerListener listener) {
                this.listener = listener;
            }

            protected String request(String... params) {
                if (isCancelled()) return null;
                String json = params[0];
                return postJson("http://game-server.example/stickman/upload_level.php", json);
            }

            protected void handleResult(String result) {
                if (isCancelled()) return;
                if (result == null) {
                    listener.onError("Unable to process the request");
                    return;
                }
                try {
                    // As with voting, any JSON object without an "error" key is treated as a
                    // successful upload.
                    JSONObject obj = new JSONObject(result);

                    if (obj.has("error")) {
                        listener.onError(obj.getString("error"));
                        return;
                    }

                    listener.onUploadComplete();

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("Unable to parse upload answer");
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return request(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }
        }


        /**
         * Registers an account by sending its fields as numbered query arguments and maps the
         * "success" flag to a callback.
         */
        static class RegisterTask extends AsyncTask<String, Void, String> {
            private ServerListener listener;

            public RegisterTask(ServerListener listener) {
                this.listener = listener;
            }

            protected String request(String... params) {
                if (isCancelled()) return null;
                // Copies the varargs in order, so username, password and email become argument1,
                // argument2 and argument3.
                ArrayList<String> args = new ArrayList<String>();
                for (int i = 0; i < params.length; i++) {
                    args.add(params[i]);
                }
                return fetchWithArgs("http://game-server.example/stickman/register.php", args);
            }

            protected void handleResult(String result) {
                if (isCancelled()) return;

                if (result == null) {
                    listener.onError("Unable to process the request");
                    return;
                }

                JSONObject obj;
                try {
                    obj = new JSONObject(result);

                    // Three outcomes: "success" equal to "1" means registered, any other value is
                    // reported as a taken username, and no "success" key at all is reported as a
                    // parse failure.
                    if (obj.has("success")) {
                        String success = obj.getString("success");
                        // getString turns a numeric 1 into "1", so the server may send the flag as
                        // a number or a string.
                        if (success.equals("1")) {
                            listener.onRegistered();
                            return;
                        }
                        listener.onError("Error. Username already in use.");
                        return;
                    }
                    listener.onError("Unable to parse signup answer.");
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError("Unable to parse signup answer.");
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return request(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }
        }

    /**
     * Logs a user in with username and password sent as argument1 and argument2, and reports the
     * account name the server returns.
     */
    static class LoginTask extends AsyncTask<String, Void, String> {
        private ServerListener listener;

        public LoginTask(ServerListener listener) {
            this.listener = listener;
        }

        protected String request(String... params) {
            if (isCancelled()) return null;
            // Copies params so they can be passed to fetchWithArgs, which numbers them from 1 in
            // this order.
            ArrayList<String> args = new ArrayList<String>();
            for (int i = 0; i < params.length; i++) {
                args.add(params[i]);
            }
            return fetchWithArgs("http://game-server.example/stickman/login.php", args);
        }

        protected void handleResult(String result) {
            if (isCancelled()) return;

            if (result == null) {
                listener.onError("Unable to process the request");
                return;
            }

            JSONObject obj;
            try {
                obj = new JSONObject(result);

                // Same flag handling as RegisterTask: "1" is success, any other value is rejected
                // credentials, and a missing key is a parse failure.
                if (obj.has("success")) {
                    String success = obj.getString("success");
                    if (success.equals("1")) {
                        // The name passed on is the one in the response, not the one sent, and a
                        // success body without "username" throws and is reported as a parse
                        // failure.
                        String username = obj.getString("username");
                        listener.onLoggedIn(username);
                        return;
                    }
                    listener.onError("Invalid username and/or password");
                    return;
                }
                listener.onError("Unable to parse login answer.");
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onError("Unable to parse login answer.");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }

}
