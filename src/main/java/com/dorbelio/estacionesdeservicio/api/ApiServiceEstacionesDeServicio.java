/*
 * Declares the REST calls of the stations service for Retrofit, which builds an implementation of
 * this interface at run time through RestAdapter.create. Each method returns void and takes a
 * Callback as its last parameter, so the call runs asynchronously and the parsed response or the
 * failure is delivered to that callback. Every request sends the x-access-apikey header, and all
 * of them except the token request, the station list, user creation and password reset also send
 * x-access-token. Methods marked @FormUrlEncoded send their @Field values as a form body, and each
 * {name} in a path is filled from the matching @Path argument.
 */
package com.dorbelio.estacionesdeservicio.api;

import com.dorbelio.estacionesdeservicio.api.response.RateResponse;
import com.dorbelio.estacionesdeservicio.api.response.RatesResponse;
import com.dorbelio.estacionesdeservicio.api.response.ReportResponse;
import com.dorbelio.estacionesdeservicio.api.response.ReportsResponse;
import com.dorbelio.estacionesdeservicio.api.response.StationResponse;
import com.dorbelio.estacionesdeservicio.api.response.StationsResponse;
import com.dorbelio.estacionesdeservicio.api.response.TokenResponse;
import com.dorbelio.estacionesdeservicio.api.response.UserResponse;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * Calls are grouped as auth, stations, reports, rates and users. getToken passes username, email
 * and password as request headers rather than in a body, and getStations needs only the API key.
 */
public interface ApiServiceEstacionesDeServicio {

    //Auth
    @GET("/tokens")
    void getToken(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-username") String username,
            @Header("x-access-email") String email,
            @Header("x-access-password") String password,
            Callback<TokenResponse> tokenResponseCallback
    );

    //Stations
    @GET("/stations")
    void getStations(
            @Header("x-access-apikey") String apikey,
            Callback<StationsResponse> stationsResponseCallback
    );
    /**
     * Creates a station from form fields. Values are sent as text, so status 1 goes as "1", true
     * as "true" and a longitude of -58.4 as "-58.4".
     */
    @FormUrlEncoded
    @POST("/stations")
    void postStation(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Field("status") int status,
            @Field("name") String name,
            @Field("trademark") String trademark,
            @Field("description") String description,
            @Field("address") String address,
            @Field("longitude") double longitude,
            @Field("latitude") double latitude,
            @Field("petrol") boolean petrol,
            @Field("gnc") boolean gnc,
            @Field("shop") boolean shop,
            @Field("toilets") boolean toilets,
            Callback<StationResponse> stationResponseCallback
    );
    /**
     * Updates the station whose id fills {stationid}. Here status is a float, unlike the int in
     * postStation, so a status of 1 is sent as "1.0".
     */
    @FormUrlEncoded
    @PUT("/stations/{stationid}")
    void putStation(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Path("stationid") String stationid,
            @Field("status") float status,
            @Field("name") String name,
            @Field("trademark") String trademark,
            @Field("description") String description,
            @Field("address") String address,
            @Field("longitude") double longitude,
            @Field("latitude") double latitude,
            @Field("petrol") boolean petrol,
            @Field("gnc") boolean gnc,
            @Field("shop") boolean shop,
            @Field("toilets") boolean toilets,
            Callback<StationResponse> stationResponseCallback
    );
    /**
     * Fetches stations under /stations/updatedate/ with the datetime argument as the last path
     * segment; its format is set by the caller, while response dates are parsed with the Gson
     * pattern set in ApiAdapterEstacionesDeServicio.
     */
    @GET("/stations/updatedate/{datetime}")
    void getLastStations(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Path("datetime") String datetime,
            Callback<StationsResponse> stationsResponseCallback
    );

    //Reports
    @GET("/reports")
    void getReports(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            Callback<ReportsResponse> reportsResponseCallback
    );
    /**
     * Creates a report with the same fields as postStation plus stationId, which names the station
     * the report is about.
     */
    @FormUrlEncoded
    @POST("/reports")
    void postReport(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Field("stationId") String stationId,
            @Field("status") int status,
            @Field("name") String name,
            @Field("trademark") String trademark,
            @Field("description") String description,
            @Field("address") String address,
            @Field("longitude") double longitude,
            @Field("latitude") double latitude,
            @Field("petrol") boolean petrol,
            @Field("gnc") boolean gnc,
            @Field("shop") boolean shop,
            @Field("toilets") boolean toilets,
            Callback<ReportResponse> reportResponseCallback
    );
    /**
     * Updates the report whose id fills {reportid}; besides the station fields it sends processed
     * and processdescription, and status is again a float, so 2 is sent as "2.0".
     */
    @FormUrlEncoded
    @PUT("/reports/{reportid}")
    void putReport(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Path("reportid") String reportid,
            @Field("status") float status,
            @Field("name") String name,
            @Field("trademark") String trademark,
            @Field("description") String description,
            @Field("address") String address,
            @Field("longitude") double longitude,
            @Field("latitude") double latitude,
            @Field("petrol") boolean petrol,
            @Field("gnc") boolean gnc,
            @Field("shop") boolean shop,
            @Field("toilets") boolean toilets,
            @Field("processed") boolean processed,
            @Field("processdescription") String processdescription,
            Callback<ReportResponse> reportResponseCallback
    );
    /**
     * Deletes the report whose id fills {reportid}; the response body has no dedicated type and is
     * handed to the callback as a plain Object parsed by Gson.
     */
    @DELETE("/reports/{reportid}")
    void deleteReport(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Path("reportid") String reportid,
            Callback<Object> objectCallback
    );

    //Rates
    @GET("/rates")
    void getRates(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            Callback<RatesResponse> ratesResponseCallback
    );
    /**
     * Lists rates for one station, with the station id placed in the path.
     */
    @GET("/rates/stationid/{stationid}")
    void getRatesByStationId(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Path("stationid") String stationid,
            Callback<RatesResponse> ratesResponseCallback
    );
    /**
     * Lists rates for one user, with the user id placed in the path.
     */
    @GET("/rates/userid/{userid}")
    void getRatesByUserId(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Path("userid") String userid,
            Callback<RatesResponse> ratesResponseCallback
    );
    /**
     * Adds a rate for the given station; rate is a float, so 4.5 is sent as "4.5" and 4 as "4.0",
     * and the review travels as a separate field.
     */
    @FormUrlEncoded
    @POST("/rates")
    void postRate(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Field("stationId") String stationId,
            @Field("rate") float rate,
            @Field("review") String review,
            Callback<RateResponse> rateResponseCallback
    );
    /**
     * Changes the rate and review of the rate whose id fills {rateid}.
     */
    @FormUrlEncoded
    @PUT("/rates/{rateid}")
    void putRate(
            @Header("x-access-apikey") String apikey,
            @Header("x-access-token") String token,
            @Path("rateid") String rateid,
            @Field("rate") float rate,
            @Field("review") String review,
            Callback<RateResponse> rateResponseCallback
    );

    //Users
    @FormUrlEncoded
    @POST("/users")
    void postUser(
            @Header("x-access-apikey") String apikey,
            @Field("username") String username,
            @Field("email") String email,
            @Field("password") String password,
            Callback<UserResponse> userResponseCallback
    );
    /**
     * Resets a password by email; the Java parameter is named password but is sent as the form
     * field newpassword, and like postUser it needs no access token.
     */
    @FormUrlEncoded
    @POST("/users/password/reset")
    void postResetPassword(
            @Header("x-access-apikey") String apikey,
            @Field("email") String email,
            @Field("newpassword") String password,
            Callback<UserResponse> userResponseCallback
    );
}
