/*
 * Shows one form that either logs in or registers, depending on a mode flag flipped by a toggle
 * link, and runs the chosen request off the main thread through Async. A stored session token
 * skips the form entirely. A successful request saves the returned token together with the
 * username and then routes onward. Routing opens the home screen when keys exist and the key setup
 * screen otherwise, then finishes this activity so Back does not return to the form.
 */
package org.velvevex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONObject;

/** Single screen handling both register and login against the backend. */
public class LoginActivity extends AppCompatActivity {

    private EditText userInput, passInput;
    private Button action;
    private TextView toggle;
    private boolean registerMode = false;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Returns before setContentView, so the view fields stay null on this path; route()
        // finishes the activity, so nothing below uses them.
        if (Session.token(this) != null) { route(); return; }
        setContentView(R.layout.activity_login);
        EdgeToEdge.apply(this);
        userInput = findViewById(R.id.username);
        passInput = findViewById(R.id.password);
        action = findViewById(R.id.actionButton);
        toggle = findViewById(R.id.toggleMode);

        action.setOnClickListener(v -> submit());
        toggle.setOnClickListener(this::onToggleClick);
        render();
    }

    /**
     * Flips the mode and redraws both labels; the fields keep whatever the user typed.
     */
    private void onToggleClick(View v) { registerMode = !registerMode; render(); }
    static void onToggleClick(LoginActivity a, View v) { a.onToggleClick(v); }

    private void render() {
        action.setText(registerMode ? "Create account" : "Log in");
        toggle.setText(registerMode ? "Already have an account? Log in" : "New here? Create an account");
    }

    private void route() {
        boolean hasKeys = Session.hasKeys(this);
        startActivity(new Intent(this, hasKeys ? HomeActivity.class : SetupKeysActivity.class));
        finish();
    }

    private void submit() {
        // The username is normalised before validation and saving, so " Alice_1 " becomes
        // "alice_1" and passes the 3 to 24 character pattern.
        String user = userInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String pass = passInput.getText().toString();
        if (!user.matches("[a-z0-9_]{3,24}")) {
            Toast.makeText(this, "Username: 3-24 characters, a-z, 0-9, underscore", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked, counted in UTF-16 chars, and the password is not trimmed.
        if (pass.length() < 8) {
            Toast.makeText(this, "Password must be at least 8 characters", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays disabled until the callback runs, so repeated taps cannot start overlapping
        // requests; both the error and success paths enable it again.
        action.setEnabled(false);
        // Captured now so flipping the mode while the request runs does not change which call is
        // made.
        boolean register = registerMode;
        Context appContext = getApplicationContext();
        Async.run(
                () -> authRequest(register, user, pass),
                (r, e) -> {
                    action.setEnabled(true);
                    if (e != null) {
                        Toast.makeText(LoginActivity.this, Async.message(e), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A response without a token field saves an empty string, because optString
                    // returns that instead of null.
                    Session.saveLogin(appContext, r.optString("token"), user);
                    route();
                });
    }

    static void onSubmitClick(LoginActivity a, View v) { a.submit(); }

    private static JSONObject authRequest(boolean register, String user, String pass) throws Exception {
        return register ? Api.register(user, pass) : Api.login(user, pass);
    }
}
