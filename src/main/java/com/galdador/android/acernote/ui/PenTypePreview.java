/*
 * Draws a filled circle in the view's center whose diameter is the pen width, in the pen color,
 * translucent only for the highlighter. setRedraw stores new values and invalidates, so onDraw
 * repaints with them.
 */
package com.galdador.android.acernote.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galdador.android.acernote.graphics.pen.PenConstants;

public class PenTypePreview extends View {
	private int width = 20;
	private int type = PenConstants.PEN_TYPE_FOUNTAINPEN;
	private int color = 0xff000000;
	
	int alpha = 80;
	
	Paint paint;
	
	
	public PenTypePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PenTypePreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	

	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// setColor also takes alpha from the color's top byte; setAlpha below then overrides it
		// for the highlighter.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		// Only the highlighter is drawn translucent
		if(type==PenConstants.PEN_TYPE_HIGHLIGHTER ){
			paint.setAlpha(alpha);
		}
		// Widths under 2 are raised to 2 and the field keeps the raised value, so the radius
		// width/2 is at least 1.
		if(width < 2){
			width = 2;
		}
		canvas.drawCircle(this.getWidth()/2, this.getHeight()/2, width/2, paint);
		
	}

	

	void setRedraw(int view_width, int view_type, int view_color, int view_alpha){
		this.width = view_width;
		this.type = view_type;
		this.color = view_color;
		this.alpha = view_alpha;
		this.invalidate();
	}
}
