/*
 * Collects email and password and signs in to every known domain session at once, one
 * UserLoginTask per session, each given this fragment. showProgress(true) shows the spinner and
 * disables the button before the tasks start; showProgress is public so it can be called again to
 * restore the form.
 */
package com.bribevia.zunalert.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bribevia.zunalert.R;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.api.SessionManager;
import com.bribevia.zunalert.async.UserLoginTask;

/**
 * Email and password form. Signing in starts one UserLoginTask per domain.
 */
public class LoginFragment extends Fragment {
    public EditText mPasswordView;
    private EditText mEmailView;
    private View mProgressView;
    private View mSignInButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mEmailView = view.findViewById(R.id.email);
        mPasswordView = view.findViewById(R.id.password);
        mProgressView = view.findViewById(R.id.login_progress);
        mSignInButton = view.findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        return view;
    }

    private void attemptLogin() {
        // One attempt at a time.
        if (TaskManager.count(UserLoginTask.TASK_TYPE) > 0)
            return;

        // Clears the error of an earlier attempt before the new one.
        mPasswordView.setError(null);
        showProgress(true);
        // The email is trimmed, while the password is taken as typed, so its spaces count.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // Each domain session gets its own task with the same credentials.
        for (SessionManager session : SessionManager.getAllInstances())
            new UserLoginTask(session, this).execute(email, password);
    }

    public void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The button stays disabled while progress shows, which blocks taps alongside the task
        // count check.
        mSignInButton.setEnabled(!show);
    }
}
