/*
 * Shows the sign-in form and, when the button is tapped, sends the typed login and password to
 * WebServiceManager.login. A successful answer is written to VKPreferenceManager, which must be
 * initialised first, and this screen is then replaced by MusicActivity. A failed answer only shows
 * an error toast and leaves the form as it was.
 */
package com.miveria.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.miveria.app.data.WebServiceManager;
import com.miveria.app.data.model.AuthResponse;
import com.miveria.app.utils.VKPreferenceManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs in with a login and password, saves the session and opens the music screen.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before the layout so that the saves in signIn's callback find the manager ready.
        VKPreferenceManager.init(getApplicationContext());
        setContentView(R.layout.activity_login);
        final EditText login = (EditText) findViewById(R.id.login);
        final EditText password = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the button is tapped, not when the screen is created, so
                // edits made up to the tap are the ones sent.
                signIn(login.getText().toString(), password.getText().toString());
            }
        });
    }

    private void signIn(final String login, final String password) {
        WebServiceManager.login(login, password, new Callback<AuthResponse>() {
            @Override
            public void success(AuthResponse auth, Response response) {
                // The token and owner id saved here are what MusicActivity checks on launch and
                // what WebServiceManager attaches to every audio call. The user id is stored as
                // text, so 1 becomes "1".
                VKPreferenceManager.saveCurrentToken(auth.getAccessToken());
                VKPreferenceManager.saveOwnerId(String.valueOf(auth.getUserId()));
                VKPreferenceManager.saveLogin(login);
                VKPreferenceManager.savePassword(password);
                VKPreferenceManager.setFirstLogin(true);
                startActivity(new Intent(LoginActivity.this, MusicActivity.class));
                finish();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(LoginActivity.this, R.string.operation_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
