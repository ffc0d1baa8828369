package com.dorbelio.estacionesdeservicio.model;

/**
 * Texto de un Spinner con el id que representa.
 */
public class StringWithId {

  public String string;
  public int id;

  public StringWithId(String string, int id) {
    this.string = string;
    this.id = id;
  }

  @Override
  public String toString() {
    return string;
  }
}
