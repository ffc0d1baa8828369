/*
 * Static checks used by the sign-in form's text watchers; null input is never valid.
 */
package com.dorbelio.estacionesdeservicio.utilities;

import java.util.regex.Pattern;

/**
 * Validation of the user forms.
 */
public class Validator {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * At least 6 characters.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }
}
