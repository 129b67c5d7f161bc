package com.norderia.torvoDor.carlocator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.FontApplier;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.intro.IntroductionActivity;
import com.norderia.torvoDor.ui.ImageButtonController;

import java.util.Locale;

/**
 * Slide-in panel of car-locator actions, opened and closed by the toggle image. Launching any
 * activity sets changedFlags[0] when flags are given.
 */
public final class CarLocatorPanel implements View.OnClickListener
{
  private Activity activity;
  private ParkingData parkingData;
  private boolean visible;
  private View panel;
  private Animation slideIn;
  private Animation slideOut;
  ImageView toggleButton;
  private boolean[] changedFlags;

  public CarLocatorPanel(Activity activity, boolean[] flags)
  {
    this.activity = activity;
    changedFlags = flags;
    toggleButton = ((ImageView)activity.findViewById(ViewIds.hs));
    toggleButton.setOnClickListener(this);
    panel = activity.findViewById(ViewIds.hE);
    slideIn = AnimationUtils.loadAnimation(activity, AnimIds.panelSlideIn);
    slideOut = AnimationUtils.loadAnimation(activity, AnimIds.panelSlideOut);
    slideOut.setAnimationListener(new SlideOutAnimationListener(this));
    new ImageButtonController(activity, this, ViewIds.dv, DrawableIds.ad, DrawableIds.y);
    new ImageButtonController(activity, this, ViewIds.u, DrawableIds.ad, DrawableIds.y);
    new ImageButtonController(activity, this, ViewIds.gI, DrawableIds.ad, DrawableIds.y);
    new ImageButtonController(activity, this, ViewIds.bR, DrawableIds.ad, DrawableIds.y);
    new ImageButtonController(activity, this, ViewIds.fd, DrawableIds.ad, DrawableIds.y);
    // Set to true first so that hideIfVisible really runs setPanelVisible(false) and starts the
    // panel hidden.
    visible = true;
    hideIfVisible();
    FontApplier fontApplier = new FontApplier(this.activity, false);
    fontApplier.applyFont(ViewIds.dT, false);
    fontApplier.applyFont(ViewIds.aE, false);
    fontApplier.applyFont(ViewIds.T, false);
    fontApplier.applyFont(ViewIds.M, false);
    fontApplier.applyFont(ViewIds.em, false);
    ViewScaler viewScaler = new ViewScaler(this.activity);
    viewScaler.scaleImageView(ViewIds.hs);
    viewScaler.scaleImageView(ViewIds.dv);
    viewScaler.scaleImageView(ViewIds.u);
    viewScaler.scaleImageView(ViewIds.gI);
    viewScaler.scaleImageView(ViewIds.bR);
    viewScaler.scaleImageView(ViewIds.fd);
    viewScaler.scaleTextSize(ViewIds.dT);
    viewScaler.scaleTextSize(ViewIds.aE);
    viewScaler.scaleTextSize(ViewIds.T);
    viewScaler.scaleTextSize(ViewIds.M);
    viewScaler.scaleTextSize(ViewIds.em);
    // Place the panel below the header, scaled from a 480 px reference height
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)panel.getLayoutParams();
    // Example: screenHeight 800 and a drawable minimum height of 60 give 800 / 480 * 60 = 100 px.
    params.topMargin = (int)(DebugLog.screenHeight / 480.0F * this.activity.getResources().getDrawable(DrawableIds.ay).getMinimumHeight());
    panel.setLayoutParams(params);
  }

  public final void setParkingData(ParkingData parkingData)
  {
    this.parkingData = parkingData;
    // parkingData must not be null. 0 is VISIBLE and 8 is GONE.
    activity.findViewById(ViewIds.fn).setVisibility(parkingData.hasLocation() ? 0 : 8);
  }

  public final void toggleSaveButton()
  {
    onClick(toggleButton);
  }

  public final boolean isVisible()
  {
    return visible;
  }

  public final void hideIfVisible()
  {
    if (visible)
      setPanelVisible(false);
  }

  public final void onSaveParkingClicked()
  {
    // A stored count of zero or less opens the credits prompt instead of the save screen.
    if (PriceFetcher.getStoredCount(activity) <= 0)
    {
      activity.showDialog(ViewIds.bp);
    }
    else
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.newParkingSpotName, "");
      com.flurry.android.e.a(TrackingLabels.newParkingSpotTagName);
      launchActivity(SaveParkingActivity.class.getName());
    }
  }

  @Override
  public final void onClick(View view)
  {
    int id = view.getId();
    if (id == ViewIds.hs)
    {
		setPanelVisible(!visible);
    }
    else if (id == ViewIds.dv)
    {
      onSaveParkingClicked();
    }
    else if (id == ViewIds.u)
    {
      // Sharing needs a location; (0, 0) counts as no location.
      if ((parkingData != null) && (parkingData.hasLocation()))
      {
        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.shareName, "");
        com.flurry.android.e.a(TrackingLabels.shareTagName);
        // Locale.US keeps '.' as the decimal separator, so the coordinates stay valid in the URL.
        String str = String.format(Locale.US, "http://maps.google.com/?q=%f,%f&mrt=loc&z=17&t=m&iwloc=A", Double.valueOf(parkingData.latitude), Double.valueOf(parkingData.longitude));
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", activity.getString(StringIds.share_subject));
        intent.putExtra("android.intent.extra.TEXT", str);
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.share_chooser_title)));
        if (changedFlags != null)
          changedFlags[0] = true;
      }
    }
    else if (id == ViewIds.gI)
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, "");
      com.flurry.android.e.a(TrackingLabels.getCreditsTagName);
      launchActivity(GetCreditsActivity.class.getName());
    }
    else if (id == ViewIds.bR)
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.accessoriesName, "");
      com.flurry.android.e.a(TrackingLabels.accessoriesTagName);
      IntroductionActivity.openCountryHelpUrl(activity);
      activity.overridePendingTransition(AnimIds.show, AnimIds.hide);
    }
    else if (id == ViewIds.fd)
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.settingsName, "");
      com.flurry.android.e.a(TrackingLabels.settingsTagName);
      launchActivity(DebugLog.settingsClassName);
    }
  }

  private void launchActivity(String activityName)
  {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setClassName(activity, activityName);
    activity.startActivity(intent);
    activity.overridePendingTransition(AnimIds.show, AnimIds.hide);
    if (changedFlags != null)
      changedFlags[0] = true;
  }

  private void setPanelVisible(boolean show)
  {
    visible = show;
    if (visible)
    {
      toggleButton.setImageResource(DrawableIds.O);
      // Above 10000, view aJ is hidden; this class never makes it visible again.
      if (PriceFetcher.getStoredCount(activity) > 10000)
        activity.findViewById(ViewIds.aJ).setVisibility(8);
    }
    // Visibility changes at once, before the slide animation starts.
    panel.setVisibility(visible ? 0 : 8);
    panel.startAnimation(visible ? slideIn : slideOut);
  }
}
