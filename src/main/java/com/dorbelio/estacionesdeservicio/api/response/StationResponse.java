package com.dorbelio.estacionesdeservicio.api.response;

import com.google.gson.annotations.SerializedName;
import com.dorbelio.estacionesdeservicio.model.Station;

/**
 * Gson model wrapping one Station found under the JSON key "station", read back with getStation.
 */
public class StationResponse {
	
	@SerializedName("station")
	Station station;
	
	public Station getStation(){
		return station;
	}
}
