/*
 * Gson model for a station list reply: code, message, success and the stations array map to fields
 * of the same names. DataBaseUpdater reads getStations to decide whether to flag or store changes.
 */
package com.dorbelio.estacionesdeservicio.api.response;

import com.google.gson.annotations.SerializedName;
import com.dorbelio.estacionesdeservicio.model.Station;

import java.util.ArrayList;

public class StationsResponse {
	
	@SerializedName("code")
	Integer code;
	
	@SerializedName("message")
	String message;
	
	@SerializedName("success")
	String success;
	
	@SerializedName("stations")
	ArrayList<Station> stations;
	
	public Integer getCode(){
		return code;
	}
	
	public String getSuccess(){
		return success;
	}
	
	public String getMessage(){
		return message;
	}
	
	public ArrayList<Station> getStations(){
		return stations;
	}
}
