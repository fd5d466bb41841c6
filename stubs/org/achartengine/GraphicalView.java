// A small stand-in for the unavailable achartengine library, written for this app:
// a view that draws each series of the dataset as a line in its renderer's colour.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {

	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;

	/**
	 * achartengine's constructor takes a chart object; this one takes the dataset and renderer
	 * directly.
	 */
	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	// The plot area is the view minus the margins; the x range spans its width, 0 to the y
	// maximum its height.
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] margins = renderer.getMargins();
		float left = margins[1];
		float right = getWidth() - margins[3];
		float top = margins[0];
		float bottom = getHeight() - margins[2];
		double xMin = renderer.getXAxisMin();
		double xMax = renderer.getXAxisMax();
		// The y minimum is fixed at 0 here, while achartengine's renderer has a settable y
		// minimum.
		double yMax = renderer.getYAxisMax();

		Paint paint_axis = new Paint();
		paint_axis.setColor(Color.GRAY);
		canvas.drawLine(left, bottom, right, bottom, paint_axis);
		canvas.drawLine(left, top, left, bottom, paint_axis);

		Paint paint_label = new Paint();
		paint_label.setAntiAlias(true);
		paint_label.setColor(Color.GRAY);
		paint_label.setTextSize(renderer.getLabelsTextSize());
		paint_label.setTypeface(renderer.getTextTypeface());
		paint_label.setTextAlign(Paint.Align.CENTER);
		// Only the text labels are drawn here; achartengine also draws numeric axis labels by
		// default.
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			float x = (float) (left + (label.getKey() - xMin) / (xMax - xMin) * (right - left));
			canvas.drawText(label.getValue(), x, bottom + renderer.getLabelsTextSize() * 1.5f,
					paint_label);
		}

		Paint paint_line = new Paint();
		paint_line.setAntiAlias(true);
		paint_line.setStyle(Paint.Style.STROKE);
		paint_line.setStrokeWidth(3);
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			paint_line.setColor(renderer.getSeriesRendererAt(s).getColor());
			Path path = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (left + (series.getX(i) - xMin) / (xMax - xMin) * (right - left));
				float y = (float) (bottom - series.getY(i) / yMax * (bottom - top));
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			canvas.drawPath(path, paint_line);
		}
	}

	// The chart takes the whole gesture, so a touch listener set on it sees the moves.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
