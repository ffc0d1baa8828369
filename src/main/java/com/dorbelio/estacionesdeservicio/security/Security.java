package com.dorbelio.estacionesdeservicio.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Clase Helper para manejar la seguridad de la BD
 */

public class Security {

  /**
   * Método para obtener la clave de la BD codificada
   *
   * @return La clave de la BD Codificada
   */
  public static String getDatabaseKey() {

    byte[] passwordBytes = null;
    try {
      String databasePassword = "DATABASE_KEY_PLACEHOLDER";
      passwordBytes = databasePassword.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // NO_WRAP keeps the Base64 output on a single line, with no line breaks added.
    return Base64.encodeToString(passwordBytes, Base64.NO_WRAP);
  }

}
