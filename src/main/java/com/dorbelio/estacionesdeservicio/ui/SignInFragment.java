/*
 * Signs a user in, or registers one and then signs in, and then moves on to the map. Text watchers
 * keep two validity flags current, and each button first runs formValid, which blocks the request
 * and toasts the first problem. register posts the new user and, on success, calls signIn with the
 * same field text; signIn gets a token and writes the token, user id, admin flag and a cleared
 * first-start flag to preferences. Both requests show one non-cancelable progress dialog, and each
 * callback checks isAdded before it touches the activity, so an answer that arrives after the
 * screen is gone stores nothing.
 */
package com.dorbelio.estacionesdeservicio.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.api.ApiAdapterEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.ApiMessage;
import com.dorbelio.estacionesdeservicio.api.response.ErrorResponse;
import com.dorbelio.estacionesdeservicio.api.response.TokenResponse;
import com.dorbelio.estacionesdeservicio.api.response.UserResponse;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;
import com.dorbelio.estacionesdeservicio.utilities.Validator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen that signs a user in, or registers one and then signs in, and stores the token, the user
 * id and the admin flag. Opened from the map it goes back to it; on first start it opens the map.
 */
public class SignInFragment extends Fragment {

    private Toolbar mToolbar;

    private EditText editTextUserName, editTextEmail, editTextPassword;

    /**
     * Kept current by the text watchers as the user types.
     */
    boolean emailValid = false;
    boolean passwordValid = false;

    /**
     * Holds only the latest dialog: showProgress replaces the reference, so register's dialog is
     * dismissed before its success calls signIn, which creates the next one.
     */
    private AlertDialog progressDialog;

    /**
     * fromMap is read back when sign-in succeeds, to choose between popping back to the map and
     * replacing the container with a new map.
     */
    public static SignInFragment newInstance(boolean fromMap) {
        SignInFragment fragment = new SignInFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("fromMap", fromMap);
        fragment.setArguments(arguments);
        return fragment;
    }

    // The progress dialog goes with the screen; answers that come later find it detached.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // The toolbar becomes the activity's action bar only when the layout has one.
        mToolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar_sign_in);
        if (mToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }
        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fields are found through the activity rather than the inflated view, which works
        // once the view is attached; onResume runs after that and again on every return to this
        // screen.
        editTextUserName = (EditText) getActivity().findViewById(R.id.editText_sign_in_user_name);
        editTextEmail = (EditText) getActivity().findViewById(R.id.editText_sign_in_email);
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every change, so the flag matches the current text; it starts
                // false, so an untouched field fails formValid.
                emailValid = Validator.isValidEmail(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextPassword = (EditText) getActivity().findViewById(R.id.editText_sign_in_password);
        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same for the password: fewer than six characters, or nothing typed yet, leaves
                // the flag false.
                passwordValid = Validator.isValidPassword(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((Button) getActivity().findViewById(R.id.button_sign_in)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes out only when both flags are true; otherwise formValid has
                // already shown its toast.
                if (formValid(v)) {
                    signIn();
                }
            }
        });
        ((Button) getActivity().findViewById(R.id.button_register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValid(v)) {
                    register();
                }
            }
        });
        ((Button) getActivity().findViewById(R.id.button_forgot_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this screen with the reset screen and records the step on the back
                // stack, so Back returns here.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container, new ResetPasswordFragment(), "resetPasswordFragment");
                transaction.addToBackStack("resetPasswordFragment");
                transaction.commit();
            }
        });

        mToolbar.setTitle(getString(R.string.title_sign_in));
    }

    /**
     * Checks the email first, then the password, showing the first failure's toast; the keyboard
     * is hidden either way.
     */
    private boolean formValid(View v) {
        hideKeyboard(v);
        if (!emailValid) {
            Toast.makeText(getActivity(), getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
            return false;
        }
        if (!passwordValid) {
            Toast.makeText(getActivity(), getString(R.string.invalid_password), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void register() {
        showProgress();
        // Creates the account; signIn then reads the same three fields again when it runs, so the
        // new account is the one signed in.
        ApiAdapterEstacionesDeServicio.getApiService().postUser("myOWNapiKEY",
                editTextUserName.getText().toString(),
                editTextEmail.getText().toString(),
                editTextPassword.getText().toString(),
                new Callback<UserResponse>() {
                    @Override
                    public void success(UserResponse userResponse, Response response) {
                        // The dialog is closed before the isAdded check, so it never stays up; a
                        // detached screen then stops without signing in.
                        progressDialog.dismiss();
                        if (!isAdded()) return;
                        signIn();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showFailure(error);
                    }
                });
    }

    private void signIn() {
        showProgress();
        ApiAdapterEstacionesDeServicio.getApiService().getToken("myOWNapiKEY",
                editTextUserName.getText().toString(),
                editTextEmail.getText().toString(),
                editTextPassword.getText().toString(),
                new Callback<TokenResponse>() {
                    @Override
                    public void success(TokenResponse tokenResponse, Response response) {
                        // A detached screen writes nothing, so the first-start flag stays set.
                        if (!isAdded()) return;
                        // Token, user id and admin flag all come from the one response; first
                        // start is cleared in the same step.
                        PreferencesCommon preferencesCommon = new PreferencesCommon(getActivity());
                        preferencesCommon.setUserToken(tokenResponse.getToken());
                        preferencesCommon.setUserId(tokenResponse.getUser().getId());
                        preferencesCommon.setAdmin(tokenResponse.getUser().isAdmin());
                        preferencesCommon.setFirstStart(false);

                        progressDialog.dismiss();

                        // true: this screen was pushed over the map, so popping removes its entry
                        // and the map shows again. false: the container is replaced with a new map
                        // and nothing is pushed, so Back does not return to sign-in.
                        if (getArguments().getBoolean("fromMap")) {
                            getFragmentManager().popBackStack();// return to the map
                        } else {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, new MapFragment(), "mapFragment");
                            transaction.commit();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showFailure(error);
                    }
                });
    }

    private void showProgress() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AppCompatTextView textViewMessage = (AppCompatTextView) dialogView.findViewById(R.id.textview_message);
        // Not cancelable, so Back or a tap outside cannot close it while a request is pending;
        // only the callbacks or onDestroy do.
        progressDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        textViewMessage.setText(getString(R.string.progress_dialog_espere));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Same order as every failure callback of the app: no connection, no reply, then the server's
     * error code through ApiMessage.
     */
    private void showFailure(RetrofitError error) {
        // Dismissed before the isAdded check, as in register's success; the toasts below need an
        // attached activity.
        progressDialog.dismiss();
        if (!isAdded()) return;
        // NETWORK means the request never reached the server; otherwise a null response means no
        // reply at all, and a present one is read for the server's error code.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
        } else if (error.getResponse() == null) {
            Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
        } else {
            try {
                // When the body can't be turned into an ErrorResponse with a code, the exception
                // is caught and no toast is shown.
                ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                Toast.makeText(getActivity(), ApiMessage.getMessage(getActivity(), errorResponse.getCode()), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // if it cannot process error response, can do nothing
            }
        }
    }

    public void hideKeyboard(View view) {
        // Uses the clicked button's window token, which belongs to the same window as the text
        // fields.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
