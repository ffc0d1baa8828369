package com.dorbelio.estacionesdeservicio.utilities;

import java.util.regex.Pattern;

/**
 * Validaciones de los formularios de usuario.
 */
public class Validator {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * Al menos 6 caracteres, sin espacios.
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6 && !password.contains(" ");
    }
}
