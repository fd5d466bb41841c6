// A small stand-in for the unavailable achartengine library, written for this app:
// how a chart is drawn (series colours, margins, axis ranges, x labels, label text).
package org.achartengine.renderer;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

	private List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	// top, left, bottom, right in px
	private int[] margins = { 0, 0, 0, 0 };
	/**
	 * Unset, the x range stays 0 to 1 here, while achartengine fits unset axis ranges to the data.
	 */
	private double xMin = 0;
	private double xMax = 1;
	// The y axis starts at 0.
	private double yMax = 1;
	private Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	private float labelsTextSize = 10;
	private Typeface textTypeface = Typeface.DEFAULT;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public double getXAxisMax() {
		return xMax;
	}

	/**
	 * There is no y minimum setter here, unlike achartengine's setYAxisMin.
	 */
	public void setYAxisMax(double max) {
		yMax = max;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setTextTypeface(Typeface typeface) {
		textTypeface = typeface;
	}

	public Typeface getTextTypeface() {
		return textTypeface;
	}
}
