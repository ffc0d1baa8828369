package com.dorbelio.estacionesdeservicio.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Helper para contruir un wrapper de las preferencias comunes de la aplicación
 */

public class PreferencesCommon {

  /**
   * Every value lives in the default SharedPreferences under a fixed key. Renaming a key makes the
   * value saved under the old name unreachable.
   */
  private Context context;
  private SharedPreferences preferenciasComunes;
  /**
   * This editor is created once in the constructor. Some setters reuse it, and others replace it
   * with a fresh one first. Every setter calls commit(), which writes synchronously.
   */
  private SharedPreferences.Editor editor;

  public PreferencesCommon(Context context) {
    this.context = context;
    preferenciasComunes = PreferenceManager.getDefaultSharedPreferences(this.context);
    editor = preferenciasComunes.edit();
  }


  /**
   * Guarda la fecha de última actualización
   *
   * @param lastUpdateDate La fecha de última actualización
   */
  public void setLastUpdate(Date lastUpdateDate) {
    // Stored as epoch milliseconds, so lastUpdateDate must be non-null.
    Long lastUpdateDateLong = lastUpdateDate.getTime();
    editor.putLong("lastUpdate", lastUpdateDateLong);
    editor.commit();
  }

  /**
   * Obtiene la fecha de última actualización
   *
   * @return La fecha de última actualización
   */
  public Date getLastUpdate() {

    Long lastUpdateDateLong = preferenciasComunes.getLong("lastUpdate",
        631936800000L); // Fecha por defecto: una fecha antigua
    return new Date(lastUpdateDateLong);
  }

  /**
   * Guarda un indicador de si hay actualización
   *
   * @param update Hay actualización (disponible)
   */
  public void setUpdateAvailable(boolean update) {
    editor.putBoolean("updateAvailable", update);
    editor.commit();
  }

  /**
   * Obtiene el indicador de si hay actualización disponible
   *
   * @return Hay actualización (disponible)
   */
  public boolean isUpdateAvailable() {
    return preferenciasComunes.getBoolean("updateAvailable", false);
  }


  /**
   * Guarda un booleano si el usuario seleccionò "No volver a mostrar"
   */
  public void setCalificatorNoShow(Boolean noShow) {
    editor = preferenciasComunes.edit();
    // The Boolean is unboxed, so passing null throws a NullPointerException.
    editor.putBoolean("rateNoShow", noShow);
    editor.commit();
  }

  /**
   * Obtener el booleano del "No volver a mostrar"
   *
   * @return Si el usuario seleccionó "No volver a mostrar"
   */
  public boolean getCalificatorNoShow() {
    return preferenciasComunes.getBoolean("rateNoShow", false);
  }

  /**
   * Guarda un el nro de veces que se abrió la aplicación
   */
  public void setCalificatorLaunchCount(Long launchCount) {
    editor = preferenciasComunes.edit();
    // The Long is unboxed, so passing null throws a NullPointerException.
    editor.putLong("rateLunchCount", launchCount);
    editor.commit();
  }

  /**
   * Obtener el nro de veces que se ha abierto la aplicación
   *
   * @return El nro actual de veces contadas
   */
  public long getCalificatorLaunchCount() {
    // Reads 0 until a count has been saved.
    return preferenciasComunes.getLong("rateLunchCount", 0);
  }

  /**
   * Guarda la última fecha que se verificó la calificación
   */
  public void setCalificatorLastDate(Long lastDate) {
    editor = preferenciasComunes.edit();
    // The Long is unboxed, so null is rejected. Reads back as 0 if it was never saved.
    editor.putLong("rateLastDate", lastDate);
    editor.commit();
  }

  /**
   * Obtener la última fecha que se verificó la calificación
   *
   * @return La última fecha de verificación
   */
  public long getCalificatorLastDate() {
    return preferenciasComunes.getLong("rateLastDate", 0);
  }

  /**
   * Guarda el token del usuario
   */
  public void setUserToken(String userToken) {
    editor = preferenciasComunes.edit();
    editor.putString("userToken", userToken);
    editor.commit();
  }

  /**
   * Obtener el token del usuario
   *
   * @return El token del usuario
   */
  public String getUserToken() {
    // When nothing has been saved, this reads as an empty string, not null.
    return preferenciasComunes.getString("userToken", "");
  }

  /**
   * Guarda el ID del usuario
   */
  public void setUserId(String userId) {
    editor = preferenciasComunes.edit();
    editor.putString("userId", userId);
    editor.commit();
  }

  /**
   * Obtener el userId del usuario
   *
   * @return El userId del usuario
   */
  public String getUserId() {
    return preferenciasComunes.getString("userId", "");
  }

  /**
   * Guarda un indicador de si el usuario es administrador
   */
  public void setAdmin(boolean isAdmin) {
    editor.putBoolean("userAdmin", isAdmin);
    editor.commit();
  }

  /**
   * Obtiene el indicador de si el usuario es administrador
   */
  public boolean isAdmin() {
    return preferenciasComunes.getBoolean("userAdmin", false);
  }

  /**
   * Guarda un indicador de si es la primera actualización
   */
  public void setFirstUpdate(boolean isFirstUpdate) {
    editor.putBoolean("firstUpdate", isFirstUpdate);
    editor.commit();
  }

  /**
   * Obtiene el indicador de si es la primera actualización
   */
  public boolean isFirstUpdate() {
    // Defaults to true, so it stays true until setFirstUpdate(false) is stored.
    return preferenciasComunes.getBoolean("firstUpdate", true);
  }

  /**
   * Guarda un indicador de si es la primera vez que se abre el app
   */
  public void setFirstStart(boolean isFirstStart) {
    editor.putBoolean("firstStart", isFirstStart);
    editor.commit();
  }

  /**
   * Obtiene el indicador de si es la primera vez que se abre el app
   */
  public boolean isFirstStart() {
    // Defaults to true until setFirstStart(false) is stored.
    return preferenciasComunes.getBoolean("firstStart", true);
  }
}
