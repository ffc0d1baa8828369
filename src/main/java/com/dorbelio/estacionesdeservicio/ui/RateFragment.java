/*
 * Shows a fuel station's ratings screen: the average of all reviews, the list of other users'
 * reviews, and the signed-in user's own rating, which they can create or edit. On each resume it
 * binds the views and starts two independent requests, one for the user's ratings and one for the
 * station's ratings. These answers may arrive in either order, so each redraws only what its data
 * allows. Saving sends a create or an update and then reloads both lists. A shared key list keeps
 * one blocking progress dialog open while any request is pending.
 */
package com.dorbelio.estacionesdeservicio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dorbelio.estacionesdeservicio.R;
import com.dorbelio.estacionesdeservicio.api.ApiAdapterEstacionesDeServicio;
import com.dorbelio.estacionesdeservicio.api.ApiMessage;
import com.dorbelio.estacionesdeservicio.api.response.ErrorResponse;
import com.dorbelio.estacionesdeservicio.api.response.RateResponse;
import com.dorbelio.estacionesdeservicio.api.response.RatesResponse;
import com.dorbelio.estacionesdeservicio.database.DataBaseUpdater;
import com.dorbelio.estacionesdeservicio.model.Rate;
import com.dorbelio.estacionesdeservicio.model.Station;
import com.dorbelio.estacionesdeservicio.preference.PreferencesCommon;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RateFragment extends Fragment{

    /**
     * Static, so every instance shares it; each newInstance call replaces the station for all of
     * them.
     */
    private static Station station;

    private RatingBar ratingbarUser, ratingbarGeneral;
    private ListView listViewReviews;
    private AppCompatTextView textViewRateGeneral, textViewUserReview;
    private AppCompatEditText editTextUserReview;
    private ImageView imageViewUserRate;

    /**
     * Null until the user's rating for this station is found on the server or the first save
     * builds one; an empty id means it has not been created on the server yet.
     */
    private Rate userRate;

    /**
     * True while the rating bar and review box accept input; the icon click flips it.
     */
    private boolean editando;

    /**
     * Null until the first station-ratings answer arrives; loadUserRate checks this to decide
     * whether it may redraw the station list.
     */
    private ArrayList<Rate> stationRatesList;

    /**
     * One entry per pending request, duplicates allowed; the dialog stays open while the list is
     * non-empty.
     */
    private ArrayList<String> progresKeysArray = new ArrayList<>();
    private AlertDialog progressDialog;

    /**
     * The station goes into the static field rather than into fragment arguments, so a fragment
     * the system recreates gets whatever station was last set.
     */
    public static RateFragment newInstance(Station mStation){
        station = mStation;
        return new RateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Toolbar mToolbar;

    // The progress dialog goes with the screen; answers that come later find it detached.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate,container,false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar_rate);
        // The cast requires the host activity to be an AppCompatActivity.
        if(mToolbar != null){
            //Cargamos la barra de accion, donde aparece el nombre de la app
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Views must be bound before the two loads start, because their callbacks write to these
        // fields.
        super.onResume();
        loadViews();
        loadUserRate();
        loadStationRates();
    }

    /**
     * Runs on every resume and re-registers the click listener each time; the icon acts as a
     * two-state toggle between view mode and edit mode.
     */
    private void loadViews(){
        mToolbar.setTitle(getString(R.string.title_rate));
        // Lookups go through the activity, which works because the fragment's view is attached to
        // the activity's hierarchy by the time onResume runs.
        ratingbarUser = (RatingBar)getActivity().findViewById(R.id.ratingBar_user);
        ratingbarGeneral = (RatingBar)getActivity().findViewById(R.id.ratingBar_general);
        listViewReviews = (ListView)getActivity().findViewById(R.id.listView_reviews);
        textViewRateGeneral = (AppCompatTextView) getActivity().findViewById(R.id.textView_rate_general);
        textViewUserReview = (AppCompatTextView) getActivity().findViewById(R.id.textView_user_review);
        editTextUserReview = (AppCompatEditText) getActivity().findViewById(R.id.editText_user_review);
        imageViewUserRate = (ImageView) getActivity().findViewById(R.id.imageView_user_rate);

        imageViewUserRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The screen stays in edit mode unless saveUserRate accepts the input. A true
                // result means the request was sent, not that the server stored it.
                if(editando){
                    if(saveUserRate(ratingbarUser.getRating(), editTextUserReview.getText().toString())){
                        textViewUserReview.setVisibility(View.VISIBLE);
                        editTextUserReview.setVisibility(View.GONE);
                        ratingbarUser.setIsIndicator(true);
                        imageViewUserRate.setImageDrawable(getResources().getDrawable(R.drawable.edit_icon));
                        editando = false;
                    }

                }else {
                    // Entering edit mode pre-fills the box with the stored review, if any, and
                    // unlocks the rating bar.
                    textViewUserReview.setVisibility(View.GONE);
                    editTextUserReview.setVisibility(View.VISIBLE);
                    if(userRate != null){
                        editTextUserReview.setText(userRate.getReview());
                    }
                    ratingbarUser.setIsIndicator(false);
                    imageViewUserRate.setImageDrawable(getResources().getDrawable(R.drawable.save_icon));
                    editando = true;
                }
            }
        });

    }

    /**
     * Writes the rating and review into userRate before validating, so an empty review still
     * changes the local object. It returns false only for an empty review. For example, 4 stars
     * with "" shows a toast and keeps edit mode open.
     */
    private boolean saveUserRate(float rate, String review){
        boolean save = true;
        // A new Rate gets an empty id, which is what routes it to createUserRate below.
        if(userRate == null){
            userRate = new Rate();
            userRate.setId("");
        }

        userRate.setRate(rate);
        userRate.setReview(review);

        if(review.equals("")){
            save = false;
            Toast.makeText(getActivity(), getString(R.string.rate_need_review), Toast.LENGTH_LONG).show();
        }else {
            // After a create, the id stays empty until loadUserRate's answer replaces userRate
            // with the server's record. From then on, saves use the update call.
            if(userRate.getId().equals("")){
                createUserRate();
            }else {
                updateUserRate();
            }
        }

        return save;
    }

    /**
     * Averages all ratings, including the user's own, but lists only the others. Entries are
     * matched by id and shown through each Rate's toString(). For example, ratings 4, 5 and 3 give
     * 12 / 3 = 4.0, displayed as "4.00".
     */
    private void showStationRate(){
        ArrayList<Rate> listWithoutUserRate = new ArrayList<>();
        float rateStation = 0;
        for(int i = 0; i < stationRatesList.size(); i++){
            rateStation += stationRatesList.get(i).getRate();
            // With no user rating known yet, nothing is filtered, so the user's own review can
            // appear in the list until loadUserRate redraws it.
            if(userRate != null) {
                if (!stationRatesList.get(i).getId().equals(userRate.getId())) {
                    listWithoutUserRate.add(stationRatesList.get(i));
                }
            }else {
                listWithoutUserRate.add(stationRatesList.get(i));
            }
        }
        rateStation = rateStation / stationRatesList.size();
        ratingbarGeneral.setRating(rateStation);
        textViewRateGeneral.setText(String.format("%.02f", rateStation));

        ArrayAdapter<Rate> arrayAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_1, listWithoutUserRate);

        listViewReviews.setAdapter(arrayAdapter);
    }

    /**
     * Both the editable box and the read-only text get the review, so either mode shows it.
     */
    private void showUserRate(){
        ratingbarUser.setRating(userRate.getRate());
        editTextUserReview.setText(userRate.getReview());
        textViewUserReview.setText(userRate.getReview());
    }

    /**
     * Only the first pending key builds and shows the dialog. Later keys just increase the count.
     */
    private void showProgressMessage(String key){
        // The dialog cannot be cancelled, so it blocks the screen until every pending key has been
        // removed.
        if(progresKeysArray.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View dialogLayout = inflater.inflate(R.layout.progress, null);
            AppCompatTextView textviewMessage = (AppCompatTextView) dialogLayout.findViewById(R.id.textview_message);

            builder.setView(dialogLayout);
            progressDialog = builder.create();

            textviewMessage.setText(getActivity().getResources().getString(R.string.progress_dialog_espere));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        progresKeysArray.add(key);
    }

    /**
     * ArrayList.remove(Object) drops one matching entry. For example, after onResume adds
     * "userRate" and "loadStationRates", the dialog closes only when the second answer arrives.
     */
    private void hideProgressMessage(String key){
        progresKeysArray.remove(key);
        if(progresKeysArray.size() == 0) {
            progressDialog.dismiss();
        }
    }

    private void loadStationRates(){
        PreferencesCommon prefs = new PreferencesCommon(getActivity());
        String authToken = prefs.getUserToken();
        // With no stored token, no request is made and no dialog is shown; the ratings stay as
        // they were.
        if (!authToken.equals("")) {
            showProgressMessage("loadStationRates");
            ApiAdapterEstacionesDeServicio.getApiService().getRatesByStationId("myOWNapiKEY",authToken, station.getId(), new Callback<RatesResponse>() {
                @Override
                public void success(RatesResponse ratesResponse, Response response) {
                    // The key is removed before the isAdded check so the count stays balanced even
                    // when the answer arrives after the fragment has left.
                    hideProgressMessage("loadStationRates");
                    if (!isAdded()) return;
                    stationRatesList = ratesResponse.getRates();
                    // An empty or missing list leaves the average and the list untouched.
                    if(stationRatesList != null && stationRatesList.size() > 0){
                        showStationRate();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressMessage("loadStationRates");
                    if (!isAdded()) return;
                    // Failures fall into three cases: no network, no HTTP response, or an error
                    // body. The code maps the error body to a message with ApiMessage. If that
                    // body cannot be parsed, the failure is dropped without a toast.
                    if(error.getKind() == RetrofitError.Kind.NETWORK){ //problema de conexion
                        Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                    }else {
                        if(error.getResponse() == null){
                            Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                        }else {
                            try{
                                ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                                Toast.makeText(getActivity(), "Calificaciones: "+ApiMessage.getMessage(getActivity(),errorResponse.getCode()), Toast.LENGTH_LONG).show();
                            }catch (Exception err){

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for all of this user's ratings and keeps the first one whose station id matches. It
     * needs the user id from preferences as well as the token.
     */
    private void loadUserRate(){
        PreferencesCommon prefs = new PreferencesCommon(getActivity());
        String authToken = prefs.getUserToken();
        String userId = prefs.getUserId();
        if (!authToken.equals("")) {
            showProgressMessage("userRate");
            ApiAdapterEstacionesDeServicio.getApiService().getRatesByUserId("myOWNapiKEY",authToken, userId, new Callback<RatesResponse>() {
                @Override
                public void success(RatesResponse ratesResponse, Response response) {
                    hideProgressMessage("userRate");
                    if (!isAdded()) return;
                    ArrayList<Rate> ratesList = ratesResponse.getRates();
                    if(ratesList != null && ratesList.size() > 0){
                        //si encontramos la calificacion del usuario para esta estacion, mostrarla
                        for(int i = 0; i < ratesList.size(); i++){
                            if(ratesList.get(i).getStationId().equals(station.getId())){
                                userRate = ratesList.get(i);
                                showUserRate();
                                // If the station list arrived first, it is redrawn so the user's
                                // own review is removed from it. Otherwise loadStationRates will
                                // filter it when its answer comes.
                                if(stationRatesList != null){
                                    showStationRate();
                                }
                                break;
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressMessage("userRate");
                    if (!isAdded()) return;
                    if(error.getKind() == RetrofitError.Kind.NETWORK){ //problema de conexion
                        Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                    }else {
                        if(error.getResponse() == null){
                            Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                        }else {
                            try{
                                ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                                // Error code 4002 is skipped silently here; every other code is
                                // shown.
                                if(errorResponse.getCode() != 4002){
                                    Toast.makeText(getActivity(), "Calificaciones: "+ApiMessage.getMessage(getActivity(),errorResponse.getCode()), Toast.LENGTH_LONG).show();
                                }
                            }catch (Exception err){

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends a PUT keyed by the rating's own id; the station id is not sent.
     */
    private void updateUserRate(){
        PreferencesCommon prefs = new PreferencesCommon(getActivity());
        String authToken = prefs.getUserToken();
        if (!authToken.equals("")) {
            showProgressMessage("updateUserRate");
            ApiAdapterEstacionesDeServicio.getApiService().putRate("myOWNapiKEY",authToken,userRate.getId(),userRate.getRate(), userRate.getReview(), new Callback<RateResponse>() {
                @Override
                public void success(RateResponse rateResponse, Response response) {
                    hideProgressMessage("updateUserRate");
                    if (!isAdded()) return;
                    Toast.makeText(getActivity(), getString(R.string.rate_update_ok), Toast.LENGTH_LONG).show();
                    // After a change, both lists are reloaded so the average and userRate reflect
                    // the server. updateStations is then called on a fresh DataBaseUpdater.
                    loadUserRate();
                    loadStationRates();
                    DataBaseUpdater dataBaseUpdater = new DataBaseUpdater(getActivity());
                    dataBaseUpdater.updateStations();
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressMessage("updateUserRate");
                    if (!isAdded()) return;
                    if(error.getKind() == RetrofitError.Kind.NETWORK){ //problema de conexion
                        Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                    }else {
                        if(error.getResponse() == null){
                            Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                        }else {
                            try{
                                ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                                if(errorResponse.getCode() != 4002){
                                    Toast.makeText(getActivity(), "Calificaciones: "+ApiMessage.getMessage(getActivity(),errorResponse.getCode()), Toast.LENGTH_LONG).show();
                                }
                            }catch (Exception err){

                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends a POST keyed by the station id. The success path is the same as for updateUserRate,
     * and that reload is what gives userRate its server id.
     */
    private void createUserRate(){
        PreferencesCommon prefs = new PreferencesCommon(getActivity());
        String authToken = prefs.getUserToken();
        if (!authToken.equals("")) {
            showProgressMessage("createUserRate");
            ApiAdapterEstacionesDeServicio.getApiService().postRate("myOWNapiKEY", authToken, station.getId(), userRate.getRate(), userRate.getReview(), new Callback<RateResponse>() {
                @Override
                public void success(RateResponse rateResponse, Response response) {
                    hideProgressMessage("createUserRate");
                    if (!isAdded()) return;
                    Toast.makeText(getActivity(), getString(R.string.rate_create_ok), Toast.LENGTH_LONG).show();
                    loadUserRate();
                    loadStationRates();
                    DataBaseUpdater dataBaseUpdater = new DataBaseUpdater(getActivity());
                    dataBaseUpdater.updateStations();
                }

                @Override
                public void failure(RetrofitError error) {
                    hideProgressMessage("createUserRate");
                    if (!isAdded()) return;
                    if(error.getKind() == RetrofitError.Kind.NETWORK){ //problema de conexion
                        Toast.makeText(getActivity(), getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
                    }else {
                        if(error.getResponse() == null){
                            Toast.makeText(getActivity(), getString(R.string.no_server_response), Toast.LENGTH_LONG).show();
                        }else {
                            try{
                                ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                                if(errorResponse.getCode() != 4002){
                                    Toast.makeText(getActivity(), "Calificaciones: "+ApiMessage.getMessage(getActivity(),errorResponse.getCode()), Toast.LENGTH_LONG).show();
                                }
                            }catch (Exception err){

                            }
                        }
                    }
                }
            });
        }
    }

}
