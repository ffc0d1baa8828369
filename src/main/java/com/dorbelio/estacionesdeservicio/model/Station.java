/*
 * Plain bean for one station. Gson fills it from server JSON through the no-argument constructor,
 * and the getters and setters let callers read and change each field one by one. The copy
 * constructor gives a second Station whose fields can be set without touching the source. The map
 * icon is never stored: getImage derives it from trademark on each call.
 */
package com.dorbelio.estacionesdeservicio.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A gas station as the server sends it and as the local database stores it.
 * Gson reads the JSON key "_id" into id; the other fields use their own names.
 */
public class Station {

  @SerializedName("_id")
  private String id;
  private String name;
  private String trademark;
  private String description;
  private String address;
  /**
   * Coordinates are doubles and pass through the setters, getters and copy constructor unchanged.
   */
  private double longitude;
  private double latitude;
  /**
   * 2 = closed.
   */
  private int status;
  /**
   * Four independent service flags; each is false until set.
   */
  private boolean petrol;
  private boolean gnc;
  private boolean shop;
  private boolean toilets;
  private float rate;
  private Date creationDate;
  private Date updateDate;

  /**
   * Leaves every field at its default: status and rate 0, the service flags false, the strings and
   * dates null.
   */
  public Station() {
  }

  /**
   * Copies field by field; the dates are shared by reference, as in Report.
   */
  public Station(Station station) {
    // Each field is copied in declaration order; a field added to the class must also be added
    // here, or copies will carry its default value.
    this.id = station.id;
    this.name = station.name;
    this.trademark = station.trademark;
    this.description = station.description;
    this.address = station.address;
    this.longitude = station.longitude;
    this.latitude = station.latitude;
    this.status = station.status;
    this.petrol = station.petrol;
    this.gnc = station.gnc;
    this.shop = station.shop;
    this.toilets = station.toilets;
    this.rate = station.rate;
    this.creationDate = station.creationDate;
    this.updateDate = station.updateDate;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTrademark() {
    return trademark;
  }

  public void setTrademark(String trademark) {
    this.trademark = trademark;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public boolean isPetrol() {
    return petrol;
  }

  public void setPetrol(boolean petrol) {
    this.petrol = petrol;
  }

  public boolean isGnc() {
    return gnc;
  }

  public void setGnc(boolean gnc) {
    this.gnc = gnc;
  }

  public boolean isShop() {
    return shop;
  }

  public void setShop(boolean shop) {
    this.shop = shop;
  }

  public boolean isToilets() {
    return toilets;
  }

  public void setToilets(boolean toilets) {
    this.toilets = toilets;
  }

  public float getRate() {
    return rate;
  }

  public void setRate(float rate) {
    this.rate = rate;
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

  /**
   * The map icon for the trademark, by Report's rules. trademark must not be null.
   */
  public int getImage() {
    // Worked out on every call, so a changed trademark gives its new icon at once.
    return Report.getImagen(trademark);
  }
}
