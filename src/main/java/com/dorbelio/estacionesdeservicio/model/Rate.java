package com.dorbelio.estacionesdeservicio.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A user's rating of a station, as the server sends it.
 */
public class Rate {

  @SerializedName("_id")
  private String id;
  private String userId;
  private String stationId;
  private float rate;
  private String review;
  private Date creationDate;
  private Date updateDate;

  public Rate() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getStationId() {
    return stationId;
  }

  public float getRate() {
    return rate;
  }

  public void setRate(float rate) {
    this.rate = rate;
  }

  public String getReview() {
    return review;
  }

  public void setReview(String review) {
    this.review = review;
  }

  /**
   * The line that the list of reviews shows: the review with its rating.
   */
  @Override
  public String toString() {
    return review + " (" + rate + ")";
  }
}
