package com.dorbelio.estacionesdeservicio.model;

/**
 * A Spinner's text with the id that it stands for.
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
