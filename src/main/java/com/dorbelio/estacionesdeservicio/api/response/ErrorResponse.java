/*
 * Gson target for an error body, exposing only its JSON "code" field.
 */
package com.dorbelio.estacionesdeservicio.api.response;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
	
	@SerializedName("code")
	Integer code;
	
	public Integer getCode(){
		return code;
	}
}
