package com.dorbelio.estacionesdeservicio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.collection.LruCache;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * Builds one icon per cluster, with the marker count drawn in its centre.
 */
public class EstacionesServicioClusterOptionsProvider implements ClusterOptionsProvider {

	private static final int[] res = new int[] { R.drawable.m1, R.drawable.m2, R.drawable.m3, R.drawable.m4, R.drawable.m5 };
	/**
	 * forCounts[i] is the exclusive upper count for res[i]. Counts 0–9 use m1, 10–99 use m2, and
	 * so on up to m5 for 10000 and more. Both arrays must keep the same length and ascending
	 * order.
	 */
	private static final int[] forCounts = new int[] { 10, 100, 1000, 10000, Integer.MAX_VALUE };
	private Bitmap[] baseBitmaps;
	private Paint paint;
	private Rect bounds;
	/**
	 * One instance is changed and returned on every call, so a caller must use it before the next
	 * call.
	 */
	private ClusterOptions clusterOptions;
	/**
	 * Keyed by marker count. At most 128 icons are kept, and the least recently used is dropped
	 * first.
	 */
	private LruCache<Integer, BitmapDescriptor> cache = new LruCache<Integer, BitmapDescriptor>(128);

	public EstacionesServicioClusterOptionsProvider(Resources resources) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bounds = new Rect();
		clusterOptions = new ClusterOptions();
		// The centre anchor places the icon's middle on the cluster position.
		clusterOptions.anchor(0.5f, 0.5f);
		baseBitmaps = new Bitmap[res.length];
		for (int i = 0; i < res.length; i++) {
			baseBitmaps[i] = BitmapFactory.decodeResource(resources, res[i]);
		}
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(resources.getDimension(R.dimen.text_size));
	}

	/*
		Método llamado por cada grupo de marcadores
     */
	@Override
	public ClusterOptions getClusterOptions(List<Marker> markerList) {
		//Cantidad de marcadores
		int size = markerList.size();

		BitmapDescriptor icon = cache.get(size);
		//Si ya existe la imagen en el caché retornar la imagen
		if (icon != null) {
			clusterOptions.icon(icon);
			return clusterOptions;
		}

		//Buscar la imagen para mostrar comprobando los valores de las tablas "res" y "forCounts"
		int bitmapIndex = 0;
		while (true) {
			Bitmap bitmap = baseBitmaps[bitmapIndex];
			if (size < forCounts[bitmapIndex++]) {
				// Decoded resources are immutable and shared by every count, so the number is
				// drawn on a mutable copy.
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				String text = String.valueOf(size);
				//Se obtienen los bounds para el centrado de la cadena (Cantidad de marcadores)
				paint.getTextBounds(text, 0, text.length(), bounds);
				float x = bitmap.getWidth() / 2.0f;
				// This baseline centres the text box vertically; bounds.top is negative above the
				// baseline. Example: height 60 with bounds top -20 and bottom 0 gives y = (60 -
				// 20) / 2 + 20 = 40.
				float y = (bitmap.getHeight() - bounds.height()) / 2.0f - bounds.top;
				//Se dibuja el número en el centro de la imagen
				Canvas canvas = new Canvas(bitmap);
				canvas.drawText(text, x, y, paint);
				icon = BitmapDescriptorFactory.fromBitmap(bitmap);
				//Se agrega la imagen al caché
				cache.put(size, icon);
				//Se retorna la imagen a mostrar
				clusterOptions.icon(icon);
				return clusterOptions;
			}
		}

	}
}
