// A small stand-in for the unavailable achartengine library, written for this app:
// the colour of one series.
package org.achartengine.renderer;

public class XYSeriesRenderer {

	/**
	 * Defaults to 0, not achartengine's blue.
	 */
	private int color;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
