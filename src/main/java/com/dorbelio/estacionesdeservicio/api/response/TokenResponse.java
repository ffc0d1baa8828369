package com.dorbelio.estacionesdeservicio.api.response;

import com.google.gson.annotations.SerializedName;
import com.dorbelio.estacionesdeservicio.model.User;

/**
 * Token envelope of GET /tokens: the token and the signed-in user.
 */
public class TokenResponse {
	
	@SerializedName("code")
	Integer code;
	
	@SerializedName("message")
	String message;
	
	@SerializedName("success")
	String success;
	
	@SerializedName("token")
	String token;
	
	@SerializedName("user")
	User user;
	
	public String getToken(){
		return token;
	}
	
	public User getUser(){
		return user;
	}
}
