/*
 * Holds one user report about a fuel station as a plain data object: who sent it, which station it
 * concerns, the station details it proposes, and creation, update and processing dates with a
 * processing note. Gson can fill it from JSON, with the "_id" key mapped to id. The copy
 * constructor and the all-fields constructor build instances outside parsing. getImage turns the
 * reported trademark into one of eight drawable resource ids, and toString pairs the station name
 * with the creation date.
 */
package com.dorbelio.estacionesdeservicio.model;

import com.google.gson.annotations.SerializedName;
import com.dorbelio.estacionesdeservicio.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Report {


  /**
   * Gson reads this field from the JSON key "_id"; the other fields carry no annotation and go by
   * their own names.
   */
  @SerializedName("_id")
  private String id;
  private String userId;
  private String stationId;
  private int stationStatus;
  private String stationName;
  private String stationTrademark;
  private String stationDescription;
  private String stationAddress;
  /**
   * Coordinates are two plain doubles with no range check, so the setters store any value given.
   */
  private double stationLongitude;
  private double stationLatitude;
  /**
   * The four service flags start as false when the no-argument constructor is used or the JSON
   * leaves them out.
   */
  private boolean stationPetrol;
  private boolean stationGnc;
  private boolean stationShop;
  private boolean stationToilets;
  /**
   * These are mutable Date objects, and getters and setters pass the same reference in and out, so
   * changing a returned Date changes this report.
   */
  private Date creationDate;
  private Date updateDate;
  private Date processDate;
  private String processDescription;


  /**
   * Gson uses this constructor when present before setting fields by reflection; every field
   * starts as null, zero or false.
   */
  public Report() {
  }

  /**
   * Copies each field one to one. Strings cannot change, but the three Date fields are shared with
   * the source, so mutating one through either object shows in both. A null argument throws
   * NullPointerException.
   */
  public Report(Report report) {
    this.id = report.id;
    this.userId = report.userId;
    this.stationId = report.stationId;
    this.stationStatus = report.stationStatus;
    this.stationName = report.stationName;
    this.stationTrademark = report.stationTrademark;
    this.stationDescription = report.stationDescription;
    this.stationAddress = report.stationAddress;
    this.stationLongitude = report.stationLongitude;
    this.stationLatitude = report.stationLatitude;
    this.stationPetrol = report.stationPetrol;
    this.stationGnc = report.stationGnc;
    this.stationShop = report.stationShop;
    this.stationToilets = report.stationToilets;
    this.creationDate = report.creationDate;
    this.updateDate = report.updateDate;
    this.processDate = report.processDate;
    this.processDescription = report.processDescription;
  }

  /**
   * Stores every argument as given with no checks, so nulls and out-of-range numbers are kept
   * unchanged.
   */
  public Report(String id, String userId, String stationId, int stationStatus, String stationName,
                String stationTrademark, String stationDescription, String stationAddress,
                double stationLongitude, double stationLatitude, boolean stationPetrol,
                boolean stationGnc, boolean stationShop, boolean stationToilets,
                Date creationDate, Date updateDate, Date processDate, String processDescription) {
    this.id = id;
    this.userId = userId;
    this.stationId = stationId;
    this.stationStatus = stationStatus;
    this.stationName = stationName;
    this.stationTrademark = stationTrademark;
    this.stationDescription = stationDescription;
    this.stationAddress = stationAddress;
    this.stationLongitude = stationLongitude;
    this.stationLatitude = stationLatitude;
    this.stationPetrol = stationPetrol;
    this.stationGnc = stationGnc;
    this.stationShop = stationShop;
    this.stationToilets = stationToilets;
    this.creationDate = creationDate;
    this.processDate = processDate;
    this.updateDate = updateDate;
    this.processDescription = processDescription;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getStationId() {
    return stationId;
  }

  public void setStationId(String stationId) {
    this.stationId = stationId;
  }

  public int getStationStatus() {
    return stationStatus;
  }

  public void setStationStatus(int stationStatus) {
    this.stationStatus = stationStatus;
  }

  public String getStationName() {
    return stationName;
  }

  public void setStationName(String stationName) {
    this.stationName = stationName;
  }

  public String getStationTrademark() {
    return stationTrademark;
  }

  public void setStationTrademark(String stationTrademark) {
    this.stationTrademark = stationTrademark;
  }

  public String getStationDescription() {
    return stationDescription;
  }

  public void setStationDescription(String stationDescription) {
    this.stationDescription = stationDescription;
  }

  public String getStationAddress() {
    return stationAddress;
  }

  public void setStationAddress(String stationAddress) {
    this.stationAddress = stationAddress;
  }

  public double getStationLongitude() {
    return stationLongitude;
  }

  public void setStationLongitude(double stationLongitude) {
    this.stationLongitude = stationLongitude;
  }

  public double getStationLatitude() {
    return stationLatitude;
  }

  public void setStationLatitude(double stationLatitude) {
    this.stationLatitude = stationLatitude;
  }

  public boolean isStationPetrol() {
    return stationPetrol;
  }

  public void setStationPetrol(boolean stationPetrol) {
    this.stationPetrol = stationPetrol;
  }

  public boolean isStationGnc() {
    return stationGnc;
  }

  public void setStationGnc(boolean stationGnc) {
    this.stationGnc = stationGnc;
  }

  public boolean isStationShop() {
    return stationShop;
  }

  public void setStationShop(boolean stationShop) {
    this.stationShop = stationShop;
  }

  public boolean isStationToilets() {
    return stationToilets;
  }

  public void setStationToilets(boolean stationToilets) {
    this.stationToilets = stationToilets;
  }

  public Date getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(Date creationDate) {
    this.creationDate = creationDate;
  }

  public Date getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(Date updateDate) {
    this.updateDate = updateDate;
  }

  public Date getProcessDate() {
    return processDate;
  }

  public void setProcessDate(Date processDate) {
    this.processDate = processDate;
  }

  public String getProcessDescription() {
    return processDescription;
  }

  public void setProcessDescription(String processDescription) {
    this.processDescription = processDescription;
  }

  /**
   * Delegates to getImagen with this report's trademark, so a null trademark makes this call throw
   * NullPointerException.
   */
  public int getImage() {
    return getImagen(stationTrademark);
  }

  /**
   * Obtiene el Icono según la marca (si esta la contiene)
   *
   * @param marca La marca a buscar
   * @return El ID del ícono a mostrar
   */
  static int getImagen(String marca) {
    // Uppercases the name in the default locale and compares it with seven names in turn, so
    // matching ignores case; for example "abc" becomes "ABC", matches none and returns
    // point_generico. A null name throws NullPointerException at the first toUpperCase.
    return (marca.toUpperCase().equals("AGIRA")) ? R.drawable.point_agira :
        (marca.toUpperCase().equals("ESSO")) ? R.drawable.point_esso :
            (marca.toUpperCase().equals("OIL")) ? R.drawable.point_oil :
                (marca.toUpperCase().equals("PDVSA")) ? R.drawable.point_pdv :
                    (marca.toUpperCase().equals("PETROBRAS")) ? R.drawable.point_petrobras :
                        (marca.toUpperCase().equals("SHELL")) ? R.drawable.point_shell :
                            (marca.toUpperCase().equals("YPF")) ? R.drawable.point_ypf :
                                R.drawable.point_generico;
  }

  @Override
  public String toString() {
    // A new formatter is built on every call and renders the date in the default time zone as
    // two-digit day, two-digit month and four-digit year; a null creationDate throws
    // NullPointerException.
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    String creationDateStr = sdf.format(creationDate);
    // A null station name appears as the text "null" before the dash.
    return stationName + " - " + creationDateStr;
  }
}
