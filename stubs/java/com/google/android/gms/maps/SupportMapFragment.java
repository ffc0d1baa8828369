package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map fragment (see GoogleMap). Its view is the map's area: a tap on it is a map
 * click and a long press a long click, both at the camera target. It lists the shown markers as
 * small views with the marker's icon and title; a tap on one is a click on that marker. The map
 * reaches the callbacks once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private LinearLayout markerViews;
    private final List<Runnable> pending = new ArrayList<>();

    protected GoogleMap createMap() {
        return new GoogleMap();
    }

    protected GoogleMap map() {
        if (map == null) {
            map = createMap();
            map.onChange = new Runnable() {
                @Override
                public void run() {
                    render();
                }
            };
        }
        return map;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        whenViewExists(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map());
            }
        });
    }

    protected void whenViewExists(Runnable delivery) {
        if (getView() != null) {
            delivery.run();
        } else {
            pending.add(delivery);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout area = new FrameLayout(inflater.getContext());
        area.setBackgroundColor(Color.rgb(232, 245, 233));
        // Any tap on the area reports the camera target, because no map is drawn to locate the
        // touch. Google Maps passes its click listeners the point touched.
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map().mapClicked(false);
            }
        });
        area.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                map().mapClicked(true);
                return true;
            }
        });
        markerViews = new LinearLayout(inflater.getContext());
        markerViews.setOrientation(LinearLayout.VERTICAL);
        area.addView(markerViews);
        render();
        return area;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Runnable> deliveries = new ArrayList<>(pending);
        pending.clear();
        for (Runnable delivery : deliveries) {
            delivery.run();
        }
    }

    private void render() {
        if (markerViews == null) {
            return;
        }
        markerViews.removeAllViews();
        for (final Marker marker : map().shownMarkers()) {
            TextView markerView = new TextView(markerViews.getContext());
            markerView.setText(marker.getTitle());
            markerView.setTextColor(Color.BLACK);
            if (marker.getIcon() != null) {
                markerView.setCompoundDrawablesWithIntrinsicBounds(
                        new BitmapDrawable(getResources(), marker.getIcon().bitmap), null, null, null);
            }
            markerView.setTag(marker);
            markerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    map().markerClicked(marker);
                }
            });
            markerViews.addView(markerView);
        }
    }
}
