/*
 * Keeps the local station table in step with the server through asynchronous Retrofit calls.
 * checkStations asks for stations changed since the stored last-update time and only raises the
 * update-available flag and broadcasts "api-last-update-finish". updateStations sends the same
 * request, writes the changes into the database, moves the last-update time to now and broadcasts
 * "db-update-finish". downloadStations fetches the whole list and replaces the table. These
 * methods share state through PreferencesCommon, and their results reach other screens through
 * local broadcasts.
 */
package com.dorbelio.estacionesdeservicio.database;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.api.ApiAdapterEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.ApiMessage;
import com.dorbelio.estacionesdeservicio.api.response.ErrorResponse;
import com.dorbelio.estacionesdeservicio.api.response.StationsResponse;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DataBaseUpdater {
	
	/**
	 * Serves as the context for preferences, the database, toasts, strings and broadcasts;
	 * callbacks use it after the reply arrives, so it must still be usable then.
	 */
	private Activity activity;
	
	public DataBaseUpdater(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Only detects changes: nothing is written to the database and the last-update time is
	 * unchanged, so a later updateStations sends the same since-time and receives the same
	 * changes.
	 */
	public void checkStations(){
		
		PreferencesCommon preferencesCommon = new PreferencesCommon(activity);
		String lastUpdate = preferencesCommon.getLastUpdate().toString();
		String token = preferencesCommon.getUserToken();
		
		// With no stored token no request goes out, and the user is told to log in.
		if(!token.equals("")){
			ApiAdapterEstacionesDeServicio.getApiService().getLastStations("myOWNapiKEY", token, lastUpdate, new Callback<StationsResponse>() {
				@Override
				public void success(StationsResponse stationResponse, Response response) {
					int code = stationResponse.getCode();
					String success = stationResponse.getSuccess();
					String message = stationResponse.getMessage();
					
					ArrayList<Station> stations = stationResponse.getStations();
					
					PreferencesCommon preferencesCommon = new PreferencesCommon(activity);
					
					// An empty list changes nothing and sends no broadcast, so listeners hear only
					// when something is new.
					if(stations.size() > 0){
						preferencesCommon.setUpdateAvailable(true);
						Intent intent = new Intent("api-last-update-finish");
						LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
					}
				}
				
				@Override
				public void failure(RetrofitError error) {
					// Failures are handled in this order: transport errors, then errors with no
					// HTTP response, then a server reply whose body is read as ErrorResponse.
					if (error.getKind() == RetrofitError.Kind.NETWORK) {
						Toast.makeText(activity, activity.getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
					} else if (error.getResponse() == null) {
						Toast.makeText(activity, activity.getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
					} else {
						try {
							ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
							// Code 1002 stays silent here, while updateStations shows a fixed
							// message for it; ApiMessage turns other codes into text.
							if (errorResponse.getCode() != 1002) {
								Toast.makeText(activity, "Actualizacion: " + ApiMessage.getMessage(activity, errorResponse.getCode()), Toast.LENGTH_LONG).show();
							}
						} catch (Exception ex) {
							// A body that cannot be read as ErrorResponse is dropped without any
							// message.
							return;
						}
					}
				}
			});
		} else {
			Toast.makeText(activity, activity.getString(R.string.update_need_login), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Applies incremental changes: it sends the same request as checkStations, but the returned
	 * stations replace the local rows that have matching ids.
	 */
	public void updateStations(){
		
		PreferencesCommon common = new PreferencesCommon(activity);
		String lastUpdate = common.getLastUpdate().toString();
		String token = common.getUserToken();
		
		if(!token.equals("")){
			
			Callback<StationsResponse> callback = new Callback<StationsResponse>() {
				@Override
				public void success(StationsResponse stationResponse, Response response) {
					
					int code = stationResponse.getCode();
					String success = stationResponse.getSuccess();
					String message = stationResponse.getMessage();
					
					ArrayList<Station> stations = stationResponse.getStations();
					
					PreferencesCommon preferencesCommon = new PreferencesCommon(activity);
					
					// The write, the flag clear and the time move happen only for a non-empty
					// list; with zero changes the last-update time stays put and no broadcast is
					// sent.
					if(stations.size() > 0) {
						DatabaseStations stationsDatabase = new DatabaseStations(activity);
						stationsDatabase.open();
						// Deletes by id and then inserts, so each returned station replaces its
						// old row instead of doubling it.
						stationsDatabase.updateStations(stations);
						stationsDatabase.close();
						preferencesCommon.setUpdateAvailable(false);
						// The new since-time comes from the device clock, not from the server
						// reply.
						preferencesCommon.setLastUpdate(new Date());
						if(preferencesCommon.isFirstUpdate()) {
							preferencesCommon.setFirstUpdate(false);
						}
						
						// Sent only after the database is closed, so receivers that reopen it see
						// the new rows.
						Intent intent = new Intent("db-update-finish");
						LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
					}
				}
				
				@Override
				public void failure(RetrofitError error) {
					if (error.getKind() == RetrofitError.Kind.NETWORK) {
						Toast.makeText(activity, activity.getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
					} else if (error.getResponse() == null) {
						Toast.makeText(activity, activity.getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
					} else {
						try {
							ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
							if (errorResponse.getCode() != 1002) {
								Toast.makeText(activity, "Actualizacion: " + ApiMessage.getMessage(activity, errorResponse.getCode()), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(activity, "Actualizacion: No es necesario actualizar.", Toast.LENGTH_LONG).show();
							}
						} catch (Exception ex) {
							return;
						}
					}
				}
			};
			// The call returns at once, and the result arrives later in success or failure.
			ApiAdapterEstacionesDeServicio.getApiService().getLastStations("myOWNapiKEY", token, lastUpdate, callback);
		} else {
			Toast.makeText(activity, activity.getString(R.string.update_need_login), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Full download that needs no token. When showDialog is true, a non-cancelable progress dialog
	 * covers the screen until one of the callbacks dismisses it.
	 */
	public void downloadStations(final boolean showDialog){
		
		LayoutInflater inflater = activity.getLayoutInflater();
		//inflate the layout
		View view = inflater.inflate(R.layout.progress, null);
		TextView message = view.findViewById(R.id.textview_message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		
		final AlertDialog progressDialog = builder.create();
		
		message.setText(activity.getResources().getString(R.string.progress_dialog_descargando_base_datos));
		
		progressDialog.setCancelable(false);
		
		if(showDialog){progressDialog.show();}
		
		ApiAdapterEstacionesDeServicio.getApiService().getStations("myOWNapiKEY", new Callback<StationsResponse>() {
			@Override
			public void success(StationsResponse stationResponse, Response response) {
				int code = stationResponse.getCode();
				String success = stationResponse.getSuccess();
				String message = stationResponse.getMessage();
				
				ArrayList<Station> stations = stationResponse.getStations();
				
				// Unlike updateStations, an empty list keeps the old table but still clears the
				// flag, sets the last-update time to now and broadcasts, so a reply with zero
				// stations counts as a finished download.
				if(stations.size() > 0){
					DatabaseStations stationsDatabase = new DatabaseStations(activity);
					stationsDatabase.open();
					// Empties the table before inserting, so rows missing from the server list
					// disappear.
					stationsDatabase.resetStations(stations);
					stationsDatabase.close();
				}
				
				PreferencesCommon preferencesCommon = new PreferencesCommon(activity);
				preferencesCommon.setUpdateAvailable(false);
				preferencesCommon.setLastUpdate(new Date());
				if(preferencesCommon.isFirstUpdate()) {
					preferencesCommon.setFirstUpdate(false);
				}
				
				Intent intent = new Intent("db-update-finish");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				
				if(showDialog){
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				
				if (error.getKind() == RetrofitError.Kind.NETWORK) {
					Toast.makeText(activity, activity.getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
				} else if (error.getResponse() == null) {
					Toast.makeText(activity, activity.getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
				} else {
					try {
						ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
						// Every code is shown here, 1002 included; an unparsable body only skips
						// the toast, and the dialog is still dismissed below.
						Toast.makeText(activity, "Actualizacion: " + ApiMessage.getMessage(activity, errorResponse.getCode()), Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
					}
				}
				
				if(showDialog){
					progressDialog.dismiss();
				}
			}
		});
	}
}
