/*
 * Shows a level overlay while either deviation exceeds its threshold for three seconds, but only
 * in the first minute after construction. Views are looked up only when show_levels is on, and
 * update and hide return early otherwise. Each update call compares fresh readings against
 * thresholds, using stableSince, active and the last marker points as state between calls. Once
 * shown, the icons swap and each axis gets a track whose marker moves with the deviation. hide
 * restores the normal icon and clears both tracks.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.ViewIds;

public final class LevelOverlay {
	private final long timeoutMs = 60000;		// only show the overlay during the first minute
	private final long stableDelayMs = 3000;	// deviation has to last 3 seconds before the overlay is shown
	/**
	 * Millisecond time the current deviation began; 0 means no deviation is being timed.
	 */
	private long stableSince;
	private long startTime;
	private boolean active;

	private View activeIcon;
	private View horizontalTrack;
	private View verticalTrack;
	private View horizontalMarker;
	private View verticalMarker;
	private View primaryIcon;
	private View alternateIcon;
	
	private boolean alternateLayout;
	private boolean levelsEnabled;
	
	private Point lastHorizontalPoint;
	private Point lastVerticalPoint;
	
	/**
	 * Pixel positions for a 480-pixel screen height, scaled up in the constructor.
	 */
	private int centerX = 98 + 3;
	private int centerOffset = 35;
	private int maxTravel = 76;

	// start showing level overlay when deviation from target position exceeds these
	private final float horizontalThreshold = 7.0f;
	/**
	 * The thresholds while active are lower than the starting ones, so the overlay does not
	 * flicker at the edge.
	 */
	private final float horizontalThresholdActive = 5.0f;
	private final float verticalThreshold = 10.0f;
	private final float verticalThresholdActive = 8.0f;
	
	public LevelOverlay(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		levelsEnabled = prefs.getBoolean("show_levels", true);
		
		if(levelsEnabled) {
			activeIcon = activity.findViewById(ViewIds.levelActiveIcon);
			horizontalTrack = activity.findViewById(ViewIds.levelHorizontalTrack);
			verticalTrack = activity.findViewById(ViewIds.levelVerticalTrack);
			horizontalMarker = activity.findViewById(ViewIds.levelHorizontalMarker);
			verticalMarker = activity.findViewById(ViewIds.levelVerticalMarker);
			primaryIcon = activity.findViewById(ViewIds.levelPrimaryIcon);
			alternateIcon = activity.findViewById(ViewIds.levelAlternateIcon);
			
			// Only scales up. For a screen height of 800, scale is about 1.667, giving centerX
			// 168, centerOffset 58 and maxTravel 126 after the int truncation.
			float scale = DebugLog.screenHeight / 480.0f;
			if(scale > 1) {
				centerX *= scale;
				centerOffset *= scale;
				maxTravel *= scale;
			}
			
			startTime = System.nanoTime() / 1000000;
			// Set true first so that hide() runs its active branch and shows the normal icon.
			active = true;
			hide();
		}
	}
	
	/**
	 * Expected on every new reading, with values in the same units as the thresholds.
	 */
	public final void update(float horizontal, float vertical, boolean newControlsLayout) {
		if(!levelsEnabled)
			return;
		
		// show level overlay when either deviation from center point is > threshold
		float threshold1 = active ? horizontalThresholdActive : horizontalThreshold;
		float threshold2 = active ? verticalThresholdActive : verticalThreshold;
		
		if((Math.abs(horizontal) > threshold1) || (Math.abs(vertical) > threshold2)) {
			long time = System.nanoTime() / 1000000;
			
			// start stable time
			if(stableSince == 0) {
				// The first exceeding sample only starts the timer; nothing is shown yet.
				stableSince = time;
				hide();
			}
			
			// time to show leveler?
			else if(((time - stableSince) >= stableDelayMs) && ((time - startTime) <= timeoutMs)) {
				// activate overlay
				if(!active) {
					active = true;
					// The active icon only appears with the new controls layout, but both normal
					// icons are hidden either way.
					if(newControlsLayout)
						activeIcon.setVisibility(View.VISIBLE);
					primaryIcon.setVisibility(View.GONE);
					alternateIcon.setVisibility(View.GONE);
				}
				
				if(Math.abs(horizontal) > threshold1) {
					if(horizontalTrack.getVisibility() == View.GONE)
						horizontalTrack.setVisibility(View.VISIBLE);
					
					// Shift by the active threshold so the marker starts at the center, then move
					// 5 px per unit, clamped to plus or minus maxTravel; e.g. horizontal 9 gives
					// 20 px, and 25 gives 100, clamped to 76.
					horizontal -= horizontal > 0 ? horizontalThresholdActive : -horizontalThresholdActive;
					
					AbsoluteLayout.LayoutParams markerParams = (AbsoluteLayout.LayoutParams)horizontalMarker.getLayoutParams();
					
					// Clamps the offset to plus or minus maxTravel around centerX.
					int absX = centerX + Math.max(-maxTravel, Math.min(maxTravel, (int)(horizontal * 5.0f)));
					markerParams.x = absX;
					markerParams.y = centerOffset;

					horizontalMarker.setLayoutParams(markerParams);
					
					// Called before lastHorizontalPoint is replaced, because it needs the old
					// position.
					animateMove(horizontalMarker, lastHorizontalPoint, absX, centerOffset);
					lastHorizontalPoint = new Point(absX, centerOffset);
				}
				else
					resetHorizontal();
					
				if(Math.abs(vertical) > threshold2) {
					if(verticalTrack.getVisibility() == View.GONE)
						verticalTrack.setVisibility(View.VISIBLE);
	
					// For example, vertical 12 becomes 4, which moves the marker 20 px, so absY is
					// 101 - 20 = 81.
					vertical -= vertical > 0 ? verticalThresholdActive : -verticalThresholdActive;
	
					AbsoluteLayout.LayoutParams markerParams = (AbsoluteLayout.LayoutParams)verticalMarker.getLayoutParams();
	
					// Subtracting moves the marker up for positive vertical; centerX also serves as
					// the vertical center.
					int absY = centerX - Math.max(-maxTravel, Math.min(maxTravel, (int)(vertical * 5.0f)));
					markerParams.y = absY;
					markerParams.x = centerOffset;

					verticalMarker.setLayoutParams(markerParams);
					
					animateMove(verticalMarker, lastVerticalPoint, centerOffset, absY);
					lastVerticalPoint = new Point(centerOffset, absY);
				}
				else
					resetVertical();
			}
		}
		
		// stop showing level overlay as soon as we drop below threshold
		else {
			// Clearing the timer means the next deviation must again last the full three seconds.
			stableSince = 0;
			hide();
		}
	}
	
	public final boolean getActive() {
		return active;
	}
	
	public final void setAlternateLayout(boolean value) {
		alternateLayout = value;
	}
	
	public final boolean getAlternateLayout() {
		return alternateLayout;
	}

	/**
	 * Swaps icons only when active, but always hides both tracks.
	 */
	public final void hide() {
		if(!levelsEnabled)
			return;
		
		if(active) {
			active = false;
			activeIcon.setVisibility(View.GONE);
			
			if(alternateLayout)
				alternateIcon.setVisibility(View.VISIBLE);
			else
				primaryIcon.setVisibility(View.VISIBLE);
		}
		
		resetHorizontal();
		resetVertical();
	}
	
	private void resetHorizontal() {
		// Without a last point, the next show places the marker directly, with no animation.
		lastHorizontalPoint = null;
		if(horizontalTrack.getVisibility() == View.VISIBLE)
			horizontalTrack.setVisibility(View.GONE);
	}

	private void resetVertical() {
		lastVerticalPoint = null;
		if(verticalTrack.getVisibility() == View.VISIBLE)
			verticalTrack.setVisibility(View.GONE);
	}
	
	/**
	 * The layout params already hold the new position, so the animation runs from the old offset
	 * back to zero. For example, old x 121 and new x 141 give fromX -20. It is skipped when there
	 * is no previous point.
	 */
	private static void animateMove(View v, Point lastPos, int xNew, int yNew) {
		if(lastPos == null)
			return;
		
	    TranslateAnimation anim = new TranslateAnimation(lastPos.x - xNew, 0, lastPos.y - yNew, 0);
	    anim.setDuration(100);
	    v.startAnimation(anim);
	}
}
