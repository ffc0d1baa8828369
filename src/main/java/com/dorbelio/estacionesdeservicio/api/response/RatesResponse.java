package com.dorbelio.estacionesdeservicio.api.response;

import com.google.gson.annotations.SerializedName;
import com.dorbelio.estacionesdeservicio.model.Rate;

import java.util.ArrayList;

/**
 * Gson maps the JSON "rates" array into a Rate list; a missing key leaves it null.
 */
public class RatesResponse {
	
	@SerializedName("rates")
	ArrayList<Rate> rates;
	
	public ArrayList<Rate> getRates(){
		return rates;
	}
}
