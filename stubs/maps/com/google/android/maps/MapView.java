// Stand-in for the maps library's MapView. It renders no map: it draws a plain background and then
// its overlays, projecting positions linearly around the centre set through its controller.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	int zoom = 1;
	GeoPoint center = new GeoPoint(0, 0);
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	/** 256 pixels span the whole world at zoom 0, and each zoom level doubles them. */
	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				double pixelsPerMicrodegree = 256.0 * (1 << zoom) / 360e6;
				out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerMicrodegree);
				out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerMicrodegree);
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		for (Overlay overlay : overlays) overlay.draw(canvas, this, false, getDrawingTime());
	}
}
