package com.dorbelio.estacionesdeservicio.model;

import com.google.gson.annotations.SerializedName;

/**
 * Usuario que devuelve el servidor al registrarse o iniciar sesión.
 */
public class User {

  @SerializedName("_id")
  private String id;
  private boolean admin;

  public String getId() {
    return id;
  }

  public boolean isAdmin() {
    return admin;
  }
}
