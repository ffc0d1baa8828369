package com.dorbelio.estacionesdeservicio.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ApiAdapterEstacionesDeServicio {
    /**
     * Built on the first getApiService call and returned unchanged after that.
     */
    private static ApiServiceEstacionesDeServicio API_SERVICE;
    public static ApiServiceEstacionesDeServicio getApiService() {

        if (API_SERVICE == null) {

            final GsonBuilder builder = new GsonBuilder();
            // The pattern has no zone, so server dates are read and written in the device's
            // default time zone.
            builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            final Gson gson = builder.create();
            /*
            Creamos una instancia del RestAdapter y con el creamos una referencia al servicio
             */
            RestAdapter retrofit = new RestAdapter.Builder()
                    .setConverter(new GsonConverter(gson))
                    .setEndpoint(System.getProperty("estacionesdeservicio.endpoint", "https://api.gasstations.example"))
                    // Only request line and status are logged so credential headers stay out of the log
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .build();

            API_SERVICE = retrofit.create(ApiServiceEstacionesDeServicio.class);
        }
        return API_SERVICE;
    }
}
