/*
 * Gson model for a user reply: the JSON code, message and success fields plus a nested user
 * object, each exposed by a getter and null when missing.
 */
package com.dorbelio.estacionesdeservicio.api.response;

import com.google.gson.annotations.SerializedName;
import com.dorbelio.estacionesdeservicio.model.User;

public class UserResponse {
	
	@SerializedName("code")
	Integer code;
	
	@SerializedName("message")
	String message;
	
	@SerializedName("success")
	String success;
	
	@SerializedName("user")
	User user;
	
	public Integer getCode(){
		return code;
	}
	
	public String getSuccess(){
		return success;
	}
	
	public String getMessage(){
		return message;
	}
	
	public User getUser(){
		return user;
	}
}
