/*
 * Gson model for a report list reply: the JSON keys code, message, success and reports fill the
 * fields of the same names. success is a string, not a boolean, and any missing key stays null.
 */
package com.dorbelio.estacionesdeservicio.api.response;

import com.google.gson.annotations.SerializedName;
import com.dorbelio.estacionesdeservicio.model.Report;

import java.util.ArrayList;

public class ReportsResponse {
	
	@SerializedName("code")
	Integer code;
	
	@SerializedName("message")
	String message;
	
	@SerializedName("success")
	String success;
	
	@SerializedName("reports")
	ArrayList<Report> reports;
	
	public Integer getCode(){
		return code;
	}
	
	public String getSuccess(){
		return success;
	}
	
	public String getMessage(){
		return message;
	}
	
	public ArrayList<Report> getReports(){
		return reports;
	}
}
