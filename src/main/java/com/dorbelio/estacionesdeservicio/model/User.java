package com.dorbelio.estacionesdeservicio.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user that the server returns on registering or signing in.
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
