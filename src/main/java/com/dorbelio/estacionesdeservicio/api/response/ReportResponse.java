package com.dorbelio.estacionesdeservicio.api.response;

/**
 * Empty class with no fields, so deserializing into it keeps nothing.
 */
public class ReportResponse {
	
}
