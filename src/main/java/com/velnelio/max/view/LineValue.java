/*
 * Draws a red vertical marker at a horizontal position over a chart, topped by a red box that
 * shows a value and an axis label in white text. Callers pass the position and texts through
 * setDrawData, which requests a redraw. onDraw then reads them together with the static text size
 * that setSize sets.
 */
package com.velnelio.max.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnelio.max.helper.ChartHelper;

public class LineValue extends View {

	//字体大小
	public static int TEXT_SIZE = 18;
	//线的位置
	private float x = 0f;
	//数值
	private String value = "0";
	//横轴标签
	private String xLabel = "11:11";
	
	public LineValue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setDrawData(float x,String value,String xLabel){
		this.x=x;
		this.value=value;
		this.xLabel=xLabel;
		invalidate() ;
	}
	
	public void setSize(int densityDPI){
		// Integer arithmetic is used, so 480 dpi gives 480/40+5 = 17. The field is static, so this
		// changes the size for all instances, and it only takes effect at the next draw.
		TEXT_SIZE=(1 * densityDPI / 40)+5;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//视图宽度
		int width = getWidth();
		//视图高度
		int height = getHeight();
		
		//24 个刻度之间的间隔
		int interval = (width - ChartHelper.LEFT - 20) / 24;
		
		// An x of 0 means no position, so nothing is drawn over the cleared view.
		if(x==0){
			return ;
		}
		//线的画笔
		Paint paint_line=new Paint();
		paint_line.setAntiAlias(true) ;// 去锯齿
		paint_line.setStyle(Paint.Style.FILL_AND_STROKE);
		paint_line.setColor(Color.RED);
		//画线
		canvas.drawLine(x, height-height/5,  x, 0, paint_line);
		
		//设置背景画笔
		Paint paint_rect=new Paint();
		paint_rect.setAntiAlias(true) ;// 去锯齿
		paint_rect.setStyle(Paint.Style.FILL_AND_STROKE);
		paint_rect.setColor(Color.RED);
		// The box is 60 pixels tall and reaches one interval plus 10 pixels on each side of x. The
		// value and label baselines sit at 25 and 50 inside it.
		canvas.drawRect(x-interval-10,0, x+interval+10, 60, paint_rect);
		
		Paint paint_text_value=new Paint();
		paint_text_value.setColor(Color.WHITE);
		paint_text_value.setTextSize(TEXT_SIZE);
		paint_text_value.setTextAlign(Paint.Align.CENTER);		
		canvas.drawText(value, x, 25, paint_text_value);
		
		Paint paint_text_label=new Paint();
		paint_text_label.setColor(Color.WHITE);
		paint_text_label.setTextSize(TEXT_SIZE);
		paint_text_label.setTextAlign(Paint.Align.CENTER);		
		canvas.drawText(xLabel, x, 50, paint_text_label);
	}
}
