/*
 * Draws a pencil-like stroke by stamping a small grain texture bitmap along the path.
 * createPencilBmp builds the 30x30 texture from seeded random dots, and the setters rebuild it
 * only when the color changes or after flush has freed it. render draws the newest stretch of a
 * live stroke and keeps the end position, tangent, pressure and path length in the inherited mOld
 * fields for the next call, while renderUseHistory replays a whole stroke from its stored points.
 * Both split curved stretches into shorter pieces and pass each one to fillBitmap, which stamps
 * randomly rotated copies of the texture with an alpha that follows pen pressure.
 */
package com.galdador.android.acernote.graphics.pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.galdador.android.acernote.graphics.ShapeParcel;

import java.util.Random;

public class Pencil extends Pen {
    /**
     * Grain texture settings: up to 200 dots of radius 0.75 inside a 15 px circle, with DASH_RATIO
     * setting the stamp spacing as a fraction of the scaled radius.
     */
    private static final float PARTICLE_NUMBER = 200f; 
    private static final float PARTICLE_SIZE = 0.75f; 
    private static final float DASH_RATIO = 0.25f;   
    private static final float MAX_RADIUS = 15;     
    
    /**
     * Stamp alpha goes from MIN_ALPHA at pressure 0 to MAX_ALPHA at pressure 1; for example,
     * pressure 0.5 gives 20 + 80 * 0.5 = 60.
     */
    private static final int MAX_ALPHA = 100;
    private static final int MIN_ALPHA = 20;
    
    /**
     * Fixed seeds make every texture rebuild identical and make each new instance produce the same
     * sequence of rotations.
     */
    private static final int PENCIL_CREATE_SEED = 12400;
    private static final int PENCIL_ROTATE_SEED = 5300;
    
	private Bitmap mPencilBmp;  
	/**
	 * Size factor applied to each stamp, derived from the stroke width and floored in the setters.
	 */
	private float mScale;
    
    private Random mRandomGenerator;
    
    /**
     * Color the current texture was built with, so the setters can skip a rebuild when the color
     * has not changed.
     */
    private int mCurrentPencilColor;
    
    Pencil(Context context){
        super(context, PenConstants.PEN_TYPE_PENCIL);
        init(PenConstants.PENCIL_DEFAULT_WIDTH, PenConstants.PENCIL_DEFAULT_COLOR);
    }
    
    Pencil(Context context, int strokeWidth, int strokeColor) {
    	super(context, PenConstants.PEN_TYPE_PENCIL);
    	init(strokeWidth, strokeColor);
    }
    
    Pencil(Context context, ShapeParcel shapParcel) {
    	super(context, shapParcel);
      	init(shapParcel.strokeWidth, shapParcel.strokeColor);
    }
    
    private void init(int strokeWidth, int strokeColor) {
        setStrokePen(strokeWidth, strokeColor);    
        mRandomGenerator = new Random();
        mRandomGenerator.setSeed(PENCIL_ROTATE_SEED);
    }
	
    private void createPencilBmp(int color)
	{
        //for steady draw pencil line
        Random rand = new Random();
        // A fresh generator with the fixed seed places the same dots on every rebuild, so only the
        // color changes.
        rand.setSeed(PENCIL_CREATE_SEED);
        Path pencilPath = new Path();
        
        final Paint paint = new Paint();
        
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        // The gradient is centered on the bitmap center with a radius just beyond MAX_RADIUS, so
        // each dot is shaded by its distance from the center.
        RadialGradient rd=new RadialGradient(
        		MAX_RADIUS, MAX_RADIUS, MAX_RADIUS + PARTICLE_SIZE, paint.getColor(),
        		paint.getColor()-0xe1000000, Shader.TileMode.REPEAT);
        paint.setShader(rd);
        
        Path mCircle1 = new Path();
        mCircle1.addCircle(0, 0, PARTICLE_SIZE, Path.Direction.CCW);
        Path mCircle2 = new Path(mCircle1);
        Matrix m = new Matrix();
        // The second dot shape is stretched to twice its height, giving an ellipse 0.75 wide and
        // 1.5 tall.
        m.setScale(1,2);
        mCircle2.transform(m);
        
        for (int i = 0; i < PARTICLE_NUMBER; ++i) {
            float x = rand.nextFloat();
            float y = rand.nextFloat();
            if(rand.nextBoolean()){
                x = -x;
            }
            if(rand.nextBoolean()){
                y = -y;
            }
            x *= MAX_RADIUS;
            y *= MAX_RADIUS;
            // Random points fill the square from -15 to 15, but only those inside the circle are
            // kept, so fewer than 200 dots survive; even indices add round dots and odd indices
            // add tall ones.
            if((float) Math.sqrt(x*x + y*y) <= MAX_RADIUS){
                switch (i % 2) {
                case 0:
                    pencilPath.addPath(mCircle1, x, y);
                    break;
                case 1:
                    pencilPath.addPath(mCircle2, x, y);
                    break;
                }
            }
        }
        
        // Moves the dots from around the origin to the bitmap center (15, 15).
        pencilPath.offset(MAX_RADIUS, MAX_RADIUS);
        // Frees the previous texture before the new one replaces it.
        if(mPencilBmp != null && !mPencilBmp.isRecycled()){
            mPencilBmp.recycle();
            mPencilBmp = null;
        }        
        mPencilBmp = Bitmap.createBitmap(2*(int)MAX_RADIUS, 2*(int)MAX_RADIUS, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mPencilBmp);
        canvas.drawPath(pencilPath, paint);

        mCurrentPencilColor = color; 
	}
	
	@Override
	public void setStrokePen(int size, int color) {
        super.setStrokePen(size, color);
        mStrokePen.setStyle(Paint.Style.FILL_AND_STROKE);
        // Uses float division: a width of one fifth of PENCIL_MAX_WIDTH gives a scale of 0.2, and
        // the floor stops very thin widths from shrinking stamps below that minimum.
        mScale = (float)mStrokeWidth / PenConstants.PENCIL_MAX_WIDTH;
        if(mScale < 0.06666667f)  
        	mScale = 0.06666667f;
		
        // Rebuilds only when there is no texture yet (first call or after flush) or the color
        // differs.
        if(mPencilBmp == null || mCurrentPencilColor != color )
        	createPencilBmp(color);
	}

	@Override
	public void setStrokeWidth(int width) {
        super.setStrokeWidth(width);
        mScale = (float)mStrokeWidth / PenConstants.PENCIL_MAX_WIDTH; 
        if(mScale < 0.06666667f)  
        	mScale = 0.06666667f;
	}
	
	@Override
	public void setStrokeColor(int color) {
		super.setStrokeColor(color);
		
		if(mPencilBmp == null || mCurrentPencilColor != mStrokeColor)
	        createPencilBmp(mStrokeColor);
	}
	
	@Override
	public void render(Canvas canvas) {
		// Stops if the base class reports the stroke finished, and draws nothing if the path has
		// not grown since the last call.
		if (super.finishDraw(canvas))
			return;
		
		if (mPathLength - mOldLength == 0)
			return;
		
		// Paired with the canvas.restore below.
		super.preDraw(canvas);
		
		float[] pos = {mOldX, mOldY};
		float[] pos2 = {0, 0};
		float[] tan1 = {mOldAngleX, mOldAngleY};
		float[] tan2 = {0, 0};
		
		float pre1 = mOldPressure;
        // Pressure of the newest point, while pre1 carries the pressure where the previous call
        // ended.
        float pre2 = mStroke.getPressures().get(mStroke.pointCount - 1);
        float pre3;
		
		mPathMeasure.getPosTan(mPathLength, pos2, tan2);
		
		// Unsigned turn in degrees between the tangent at the previous end and the tangent at the
		// new end.
		float angle = (float) Math.toDegrees(Math.atan2(tan2[1], tan2[0]) - Math.atan2(tan1[1], tan1[0]));
		angle = Math.abs(angle); 
		
		setRenderRange(pos[0], pos[1], pos2[0], pos2[1]);
		float distance = distance(pos, pos2);
		
		// A stretch that turns more than 10 degrees and is at least 6 px long is split so the
		// stamps follow the curve instead of the straight chord. For distance 20, N = 3: two
		// pieces are sampled at mOldLength plus 0 and plus one third of the new length, and the
		// final piece runs to pos2. Pressure steps by (pre2 - pre1) / N for each piece.
		if (angle > 10.0f && distance >= 6.0f) {
			int N = (int) (distance / 6.0f);
			float dp = (pre2-pre1) / N;
        
			float[] tmp = {0, 0};
			for (int i = 0; i < N - 1; i++) {
				pre3 = pre1 + dp;
                mStrokePen.setAlpha((int)(MIN_ALPHA + (MAX_ALPHA-MIN_ALPHA)*((pre1+pre3)/2)));
                mPathMeasure.getPosTan(mOldLength + (mPathLength - mOldLength) / N * i, tmp, null);
                // Widens the render range to cover each piece as it is drawn.
                updateRenderRange(pos[0], pos[1], tmp[0], tmp[1]);
                fillBitmap(canvas, pos[0], pos[1], tmp[0], tmp[1], mScale);
                pos[0] = tmp[0];
                pos[1] = tmp[1];
                pre1 = pre3;
			}
		}
		
		// The last piece always ends at the true end point, whether or not the stretch was split.
		updateRenderRange(pos[0], pos[1], pos2[0], pos2[1]);
		 mStrokePen.setAlpha((int)(MIN_ALPHA + (MAX_ALPHA-MIN_ALPHA)*((pre1+pre2)/2)));
		fillBitmap(canvas, pos[0], pos[1], pos2[0], pos2[1], mScale);
		
		canvas.restore();
		
		// Saves the end state so the next call continues from here.
		mOldLength = mPathLength;
		mOldX = pos2[0];
		mOldY = pos2[1];
		mOldAngleX = tan2[0];
		mOldAngleY = tan2[1];
		mOldPressure = pre2;
	}
	
	@Override
	public void renderUseHistory(Canvas canvas) {
		// A zero-length path draws nothing but still closes the stroke the same way a full replay
		// does.
		if (mPathMeasure.getLength() == 0) {
			endDraw();
			finishDraw(canvas);
			resetDragTail();
			return;
		}

		super.preDraw(canvas);
		
		float[] pos = {0, 0};
		float[] pos2 = {0, 0};
		float[] tan1 = {0, 0};
		float[] tan2 = {0, 0};
		
		float pre1;
		float pre2;
		float pre3;
		
		int count = mStroke.pointCount;
		// The replay starts from the first stored point, and tan1 starts at zero, so the first
		// angle is measured against atan2(0, 0), which is 0.
		mOldLength = 0;
		pos[0] = mStroke.getXs().get(0);
		pos[1] = mStroke.getYs().get(0);
		pre1 = mStroke.getPressures().get(0);
		for (int i = 1; i < count; i++) {
			// Each point's stored cumulative length selects where on mPathMeasure its position and
			// tangent are read.
			mPathLength = mStroke.getPahLength().get(i);
			pre2 = mStroke.getPressures().get(i);
			
			float angle, distance;
			mPathMeasure.getPosTan(mPathLength, pos2, tan2);
			angle = (float) Math.toDegrees(Math.atan2(tan2[1], tan2[0]) - Math.atan2(tan1[1], tan1[0]));
			angle = Math.abs(angle);
			distance = distance(pos, pos2);

			// Splits the same way as render, but with no render-range updates because the whole
			// stroke is redrawn.
			if (angle > 10.0f && distance >= 6.0f) {
				int N = (int) (distance / 6.0f);
				float dp = (pre2 - pre1) / N;
				float[] tmp = {0, 0};
				
				for (int j = 0; j < N - 1; j++) {
					pre3 = pre1 + dp;
					mStrokePen.setAlpha((int)(MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * ((pre1 + pre3) / 2)));
					mPathMeasure.getPosTan(mOldLength + (mPathLength - mOldLength) / N * j, tmp, null);
					fillBitmap(canvas, pos[0], pos[1], tmp[0], tmp[1], mScale);
					pos[0] = tmp[0];
					pos[1] = tmp[1];
					pre1 = pre3;
				}
			}

			mStrokePen.setAlpha((int)(MIN_ALPHA + (MAX_ALPHA - MIN_ALPHA) * ((pre1 + pre2) / 2)));
			fillBitmap(canvas, pos[0], pos[1], pos2[0], pos2[1], mScale);

			mOldLength = mPathLength;
			pos[0] = pos2[0];
			pos[1] = pos2[1];
			tan1[0] = tan2[0];
			tan1[1] = tan2[1];
			pre1 = pre2;
		}

		canvas.restore();
		endDraw();
		finishDraw(canvas);
		resetDragTail();
	}
	
	@Override
	public void drawAPoint(Canvas canvas) {
        float fx =  mStroke.getXs().get(mStroke.pointCount-1);
        float fy =  mStroke.getYs().get(mStroke.pointCount-1);
        // A lone point is drawn at full MAX_ALPHA as a single unrotated stamp, because its start
        // and end are the same.
        mStrokePen.setAlpha(MAX_ALPHA);
        fillBitmap(canvas, fx, fy, fx, fy, mScale);
	}
	
	/**
	 * Stamps begin one spacing past the start, leaving the start point to the previous piece, and
	 * there are ceil(distance / dash) of them, so the last can overshoot the end by less than one
	 * spacing. Example: scale 0.5 gives dash 15 * 0.5 * 0.25 = 1.875, and distance 10 gives 6
	 * stamps with the last at 11.25 px.
	 */
	private void fillBitmap(Canvas canvas, float startX, float startY, float endX, float endY, float scale) {
        float distance = (float) Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));          
		float x = endX, y = endY;

		if(distance != 0){
            float dash = MAX_RADIUS * scale * DASH_RATIO;
            int dashNum = (int) Math.ceil(distance / dash);
            
            for(int i=1; i<=dashNum; i++){                
                x = startX + (i * dash / distance) * (endX - startX);
                y = startY + (i * dash / distance) * (endY - startY);
                
                Matrix matrix = new Matrix();
                // Rotates by 0 to 180 degrees and scales about the texture center, then moves that
                // center onto (x, y); each post call applies after the previous one, so this order
                // matters.
                matrix.postRotate(mRandomGenerator.nextFloat() * 180, MAX_RADIUS, MAX_RADIUS);
                matrix.postScale(scale, scale, MAX_RADIUS, MAX_RADIUS);
                matrix.postTranslate(x - MAX_RADIUS, y - MAX_RADIUS);
                canvas.drawBitmap(mPencilBmp, matrix, mStrokePen);             
            }
        }
        else{
            // For zero length, draws one unrotated stamp at the end point.
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, MAX_RADIUS, MAX_RADIUS);
            matrix.postTranslate(x - MAX_RADIUS, y - MAX_RADIUS);
            canvas.drawBitmap(mPencilBmp, matrix, mStrokePen);
        }
	}
	
	@Override
	public void flush() {
		super.flush();
		// After this the texture is null, and the next setStrokePen or setStrokeColor rebuilds it.
		if(mPencilBmp != null){
			mPencilBmp.recycle();
			mPencilBmp = null;
		}
	}
}
