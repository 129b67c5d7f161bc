/*
 * Overlay view that draws the detected lane as a filled quad and, optionally, four corner
 * brackets. updateLane takes reference-frame coordinates of the far edge and the vanishing point.
 * It averages the corridor depth through a MovingAverage and projects the row of the near points.
 * It then scales everything to screen pixels and redraws. clearLane drops the quad and restarts
 * the averaging.
 */
package com.norderia.torvoDor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.data.MovingAverage;

public final class LaneView extends View {
	/**
	 * The angle passed to tan is half the vertical field of view in radians. A 90-degree field
	 * gives tan 45° = 1, so this is 1.2.
	 */
	private static final float focalDistance = (float)(1.2f / 
			Math.tan(DebugLog.verticalFovDegrees * Math.PI / 360));
	
	private MovingAverage smoother = new MovingAverage(5);
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint whiteStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint blackStrokePaint;
	private boolean hasLane;
	private Point[] markers;
	private Point nearLeft;
	private Point nearRight;
	private Point farLeft;
	private Point farRight;
	
	public LaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		whiteStrokePaint.setColor(Color.WHITE);
		whiteStrokePaint.setStyle(Paint.Style.STROKE);
		whiteStrokePaint.setStrokeWidth(1);
		
		blackStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		blackStrokePaint.setColor(Color.BLACK);
		blackStrokePaint.setStyle(Paint.Style.STROKE);
		blackStrokePaint.setStrokeWidth(5);
		
		hasLane = false;
	}
	
    public final void onDraw(Canvas canvas) {
    	if (nearLeft != null) {
	    	Path lanePath = new Path();
	    	lanePath.moveTo(nearLeft.x, nearLeft.y);
	    	lanePath.lineTo(nearRight.x, nearRight.y);
	    	lanePath.lineTo(farRight.x, farRight.y);
	    	lanePath.lineTo(farLeft.x, farLeft.y);
	    	lanePath.close();
	    	
	    	canvas.drawPath(lanePath, fillPaint);
    	}
    	
    	if (markers != null) {
	    	// i takes the values 0, 3, 6 and 9, drawing four L-shaped brackets of three points
	    	// each. The thick black pass goes first, so the thin white line sits on top of it as
	    	// an outline.
	    	for (int i = 0; i < 10; i += 3) {
	    		canvas.drawLine(markers[i].x, markers[i].y, markers[i+1].x, markers[i+1].y, blackStrokePaint);
	    		canvas.drawLine(markers[i+1].x, markers[i+1].y, markers[i+2].x, markers[i+2].y, blackStrokePaint);
	    		canvas.drawLine(markers[i].x, markers[i].y, markers[i+1].x, markers[i+1].y, whiteStrokePaint);
	    		canvas.drawLine(markers[i+1].x, markers[i+1].y, markers[i+2].x, markers[i+2].y, whiteStrokePaint);
	    	}
    	}
    }
    
    public final void setMarkersVisible(boolean visible) {
    	if (visible) {
	    	// The markers are built once and kept. Hiding only drops the array, which shows at the
	    	// next redraw.
	    	if (markers == null) {
				// The width leaves out the left panel. Example for 800 by 480: the top-left
				// bracket runs from (80,96) to (80,48) to (160,48).
				int width = DebugLog.screenWidth - DebugLog.leftPanelWidth;
		    	int height = DebugLog.screenHeight;
		    	
		    	markers = new Point[12];
		    	markers[0] = new Point(width/10, height/5);
		    	markers[1] = new Point(width/10, height/10);
		    	markers[2] = new Point(width/5, height/10);
		    	markers[3] = new Point(width - width/10, height/5);
		    	markers[4] = new Point(width - width/10, height/10);
		    	markers[5] = new Point(width - width/5, height/10);
	
		    	markers[6] = new Point(width - width/10, height - height/5);
		    	markers[7] = new Point(width - width/10, height - height/10);
		    	markers[8] = new Point(width - width/5, height - height/10);
		    	markers[9] = new Point(width/10, height - height/5);
		    	markers[10] = new Point(width/10, height - height/10);
		    	markers[11] = new Point(width/5, height - height/10);
		    	
		    	invalidate();
	    	}
    	} else {
    		if (markers != null) {
        		markers = null;
        	}
    	}
    }
    
    public final void updateLane(int leftTopX, int rightTopX, int topY, 
    		int vp_x, int vp_y, float corridor_depth) {
    	hasLane = true;
    	
    	farLeft = new Point(DebugLog.scaleX(leftTopX), DebugLog.scaleY(topY));
    	farRight = new Point(DebugLog.scaleX(rightTopX), DebugLog.scaleY(topY));
    	
    	// A non-positive depth stands for 50, and 1.5 is added before averaging.
    	float linearDistance = (corridor_depth <= 0) ? 50 : corridor_depth;
    	smoother.add(linearDistance+1.5f);
    	
    	linearDistance = smoother.windowAverage();
    	
    	// Example: referenceHeight 480, vp_y 240, averaged depth 51.5 and focal 1.2 give 480 -
    	// 50.3/51.5*240 ≈ 245.6, cast to 245.
    	int estimatedTopY = (int)(DebugLog.referenceHeight
    			- (linearDistance - focalDistance) / linearDistance * (DebugLog.referenceHeight - vp_y));
    	
    	// Integer interpolation along the line from the vanishing point through the given x at
    	// referenceHeight. With vp_x 320, leftTopX 100, vp_y 240 and estimatedTopY 245, this gives
    	// 320 - 220*-5/-240 = 316. vp_y must differ from referenceHeight, or the integer division
    	// throws.
    	int nearLeftX = vp_x - (vp_x - leftTopX)*(vp_y - estimatedTopY)/(vp_y - DebugLog.referenceHeight);
    	int nearRightX = vp_x - (vp_x - rightTopX)*(vp_y - estimatedTopY)/(vp_y - DebugLog.referenceHeight);
    	estimatedTopY = DebugLog.scaleY(estimatedTopY);
    	
    	nearLeftX = DebugLog.scaleX(nearLeftX);
    	nearRightX = DebugLog.scaleX(nearRightX);
    	
    	nearLeft = new Point(nearLeftX, estimatedTopY);
    	nearRight = new Point(nearRightX, estimatedTopY);
    	
    	// 0x00FF00 has alpha 0, so the fill runs from transparent green at the near points' row to
    	// opaque green at the far row.
    	fillPaint.setShader(new LinearGradient(0, estimatedTopY, 0, DebugLog.scaleY(topY), 
    			0x00FF00, 0xFF00FF00, Shader.TileMode.CLAMP));
    	
    	invalidate();
    }
    
    public final void clearLane() {
    	if (nearLeft != null) {
        	nearLeft = null;
        	nearRight = null;
        	farLeft = null;
        	farRight = null;
        	// A fresh average keeps depths from the old lane out of the next one.
        	smoother = new MovingAverage(5);
        	
        	invalidate();
    	}
    }
    
    public final boolean isActive() {
    	// True from the first updateLane call on; clearLane leaves it set.
    	return hasLane;
    }
}
