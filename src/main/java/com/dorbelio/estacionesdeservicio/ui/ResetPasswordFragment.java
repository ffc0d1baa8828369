/*
 * Form for resetting an account password from an email and a new password typed twice. Text
 * watchers keep two validity flags in step with the Validator checks, and the button reads those
 * flags and compares the two password fields before calling resetPassword. resetPassword shows a
 * blocking progress dialog and posts the email and first password to the API; success returns to
 * the previous screen and failure shows a toast chosen by the kind of error.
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

import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.api.ApiAdapterEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.ApiMessage;
import com.dorbelio.estacionesdeservicio.api.response.ErrorResponse;
import com.dorbelio.estacionesdeservicio.api.response.UserResponse;
import com.dorbelio.estacionesdeservicio.utilities.Validator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordFragment extends Fragment {

    private Toolbar mToolbar;

    private Button buttonResetPassword;
    private EditText editTextEmail, editTextPassword,
            editTextPasswordConfirmation;

    /**
     * False until the email field is first edited, so an untouched form is rejected at the button
     * with invalid_email.
     */
    boolean emailValid = false;
    /**
     * Written by both password watchers, so it reflects whichever field changed last; the equality
     * check at the button covers the other field.
     */
    boolean passwordValid = false;

    private AlertDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_reset_password,
                container, false);

        mToolbar = (Toolbar) inflatedView.findViewById(R.id.toolbar_reset_password);
        // The layout may lack the toolbar; only when found does it become the activity's action
        // bar.
        if (mToolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }

        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up through the activity, so binding waits until onResume, when the
        // fragment view is attached.
        loadResetPasswordButton();
        loadEmailTextbox();
        loadPasswordTextbox();
        loadPasswordConfirmationTextbox();

        mToolbar.setTitle(getString(R.string.title_reset_password));

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // The progress dialog goes with the screen; answers that come later find it detached.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
    }


    /**
     * Re-validates the whole text on every change, so emailValid always describes the current
     * content.
     */
    private void loadEmailTextbox() {
        editTextEmail = (EditText) getActivity().findViewById(R.id.editText_email);
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setEmailValid(Validator.isValidEmail(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Re-validates on each change, so passwordValid matches this field's latest text until the
     * confirmation field is edited.
     */
    private void loadPasswordTextbox() {
        editTextPassword = (EditText) getActivity().findViewById(R.id.editText_password);
        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setPasswordValid(Validator.isValidPassword(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Writes the same flag as the password field, so passwordValid follows whichever of the two
     * fields was edited last. The button also asks both fields to be equal, and only the first
     * password field is sent.
     */
    private void loadPasswordConfirmationTextbox() {
        editTextPasswordConfirmation = (EditText) getActivity()
                .findViewById(R.id.editText_password_confirmation);
        editTextPasswordConfirmation
                .addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        setPasswordValid(Validator.isValidPassword(s.toString()));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
    }

    private void setEmailValid(boolean valid) {
        emailValid = valid;
    }

    private void setPasswordValid(boolean valid) {
        passwordValid = valid;
    }

    /**
     * Checks run in order: email first, then equality of the two password fields, then the
     * password flag. Example: with a valid email, passwordValid true and fields that differ by one
     * character, the user sees password_mismatch; once both fields are equal, resetPassword is
     * called.
     */
    private void loadResetPasswordButton() {
        buttonResetPassword = (Button) getActivity().findViewById(R.id.button_reset_password);
        buttonResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emailValid) {
                    // Equality is tested only when the flag is true; with the flag false the
                    // invalid_password branch is reached whether or not the fields match.
                    if (passwordValid && !editTextPassword.getText().toString()
                            .equals(editTextPasswordConfirmation.getText().toString())) {
                        Toast.makeText(getActivity(), getString(R.string.password_mismatch),
                                Toast.LENGTH_LONG).show();
                    } else if (passwordValid) {
                        resetPassword(editTextEmail.getText().toString(),
                                editTextPassword.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.invalid_password),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.invalid_email),
                            Toast.LENGTH_LONG).show();
                }

                // Runs after every click, whichever message or request resulted.
                hideKeybord(v);

            }
        });
    }



    /**
     * The progress dialog cannot be cancelled, so the screen stays blocked until a callback
     * dismisses it; both success and failure do so, and onDestroy when the screen goes first.
     */
    private void resetPassword(String email, String password) {

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.progress, null);
        AppCompatTextView textViewMessage = (AppCompatTextView)
                dialogView.findViewById(R.id.textview_message);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Kept in a field so the callbacks and onDestroy can dismiss it.
        progressDialog = builder.create();
        textViewMessage.setText(getActivity().getResources().getString(R.string.progress_dialog_espere));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Sends the email and only the first password field; the callback fires later, possibly
        // after the screen has gone.
        ApiAdapterEstacionesDeServicio.getApiService().postResetPassword(
                "myOWNapiKEY",
                email,
                password,
                new Callback<UserResponse>() {
                    @Override
                    public void success(UserResponse userResponse, Response response) {
                        // Dismissed before the isAdded check so the dialog does not stay up after
                        // the request ends.
                        progressDialog.dismiss();
                        if (!isAdded()) return;

                        // return to previous screen; in the background (state saved) a pop would throw
                        if (!isStateSaved()) getFragmentManager().popBackStack();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (!isAdded()) return;

                        // A NETWORK error means no connection, a null response means the server
                        // sent nothing, and otherwise the body is parsed as ErrorResponse and its
                        // code turned into text by ApiMessage; a parse failure shows no message.
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.connection_problem),
                                    Toast.LENGTH_LONG).show();
                        } else if (error.getResponse() == null) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.no_server_response),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // some other retrofit error
                            try {
                                ErrorResponse errorResponse = (ErrorResponse)
                                        error.getBodyAs(ErrorResponse.class);
                                Toast.makeText(getActivity(),
                                        ApiMessage.getMessage(getActivity(), errorResponse.getCode()),
                                        Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                // if it cannot process error response, can do nothing
                            }
                        }
                        // Dismissed only after the toast, so the screen stays blocked until the
                        // outcome has been shown.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Uses the window token of the clicked view; flag 0 hides the keyboard however it was opened.
     */
    public void hideKeybord (View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
