/*
 * Lets a player log in or sign up from three text fields and sends each request through the
 * ServerApi singleton. Answers come back through the ServerListener callbacks once onResume has
 * registered this activity. A login stores the name in the default shared preferences, rebuilds
 * the menu through SceneManager and closes the activity. Sign-up and errors only show a toast, and
 * the list, download, upload, statistic and vote callbacks do nothing here.
 */
package it.melmerel.stickmangolostcolors;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.melmerel.stickmangolostcolors.manager.GameContext;
import it.melmerel.stickmangolostcolors.manager.SceneManager;
import it.melmerel.stickmangolostcolors.network.ServerApi;
import it.melmerel.stickmangolostcolors.network.ServerListener;
import it.melmerel.stickmangolostcolors.network.model.ResponseListener;

import java.util.ArrayList;

/**
 * Log in and sign up. While it is shown it is the ServerListener: login success arrives as
 * onLoggedIn and sign-up success as onRegistered.
 */
public class LoginActivity extends Activity implements ServerListener {
    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The fields are read again on each click, so whatever is typed at click time is what gets
        // sent.
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        emailField = findViewById(R.id.email);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values pass through text(), so surrounding spaces are dropped and an empty
                // field is sent as an empty string.
                ServerApi.getInstance().logIn(text(usernameField), text(passwordField));
            }
        });
        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up also sends the e-mail field, which login never reads.
                ServerApi.getInstance().register(text(usernameField), text(passwordField), text(emailField));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume, not only in onCreate, wins the listener back if another
        // screen took it while this one was behind.
        ServerApi.getInstance().setListener(this);
    }

    /**
     * Leading and trailing whitespace is removed, so "  bob " becomes "bob".
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Login success: the menu is rebuilt, as logout does, so it shows the name and the upload item.
     */
    @Override
    public void onLoggedIn(String username) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // made right after this already sees "username" and "logged".
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("username", username)
                .putBoolean("logged", true)
                .apply();
        SceneManager.getInstance().returnToMenu(GameContext.getInstance().engine);
        // Closing this screen brings GameActivity back, and its onResume takes the listener again.
        finish();
    }

    /**
     * Sign-up success.
     */
    @Override
    public void onRegistered() {
        // The player stays on this screen and can log in with the same fields.
        Toast.makeText(this, R.string.account_created, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String errorMessage) {
        // The fields keep their text for another try.
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Answers meant for the game screens are ignored while this activity holds the listener.
     */
    @Override
    public void onLevelsListed(String maker, ArrayList<String> levelNames) {
    }

    @Override
    public void onLevelDownloaded(String levelXml) {
    }

    @Override
    public void onPlayersListed(ArrayList<String> usernames) {
    }

    @Override
    public void onUploadComplete() {
    }

    @Override
    public void onLevelStatistic(ResponseListener response) {
    }

    @Override
    public void onVoteComplete() {
    }
}
