/*
 * Drives the slide-in panel of the car locator screen. A toggle button opens and closes it, and
 * its rows start saving a spot, sharing the saved location, the credits screen, the accessories
 * help page and settings. The constructor looks up every view in the activity's current layout and
 * hands each row to ImageButtonController with this object as the click listener. It then forces
 * the panel into its hidden state and applies fonts, scaling and the top margin. Clicks reach
 * onClick, which dispatches on the view id; launchActivity and the share chooser set slot 0 of the
 * caller's flags array.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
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

public final class CarLocatorPanel implements View.OnClickListener
{
  private Activity activity;
  private ParkingData parkingData;
  private boolean visible;
  private View panel;
  private Animation slideIn;
  private Animation slideOut;
  ImageView toggleButton;
  /**
   * Shared with the caller. Only index 0 is written, set to true after another screen or the share
   * chooser starts. May be null, in which case nothing is recorded.
   */
  private boolean[] changedFlags;

  public CarLocatorPanel(Activity activity, boolean[] flags)
  {
    this.activity = activity;
    changedFlags = flags;
    // findViewById returns null if the activity's content view does not hold these ids yet, and
    // the next call would then throw, so the layout must be set before construction.
    toggleButton = ((ImageView)activity.findViewById(ViewIds.panel_toggle));
    toggleButton.setOnClickListener(this);
    panel = activity.findViewById(ViewIds.panel);
    slideIn = AnimationUtils.loadAnimation(activity, AnimIds.panelSlideIn);
    slideOut = AnimationUtils.loadAnimation(activity, AnimIds.panelSlideOut);
    // Only the slide-out animation gets a listener; slide-in runs without one.
    slideOut.setAnimationListener(new SlideOutAnimationListener(this));
    new ImageButtonController(activity, this, ViewIds.panel_save_button, DrawableIds.parking_panel_row_normal, DrawableIds.parking_panel_row_pressed);
    new ImageButtonController(activity, this, ViewIds.panel_share_button, DrawableIds.parking_panel_row_normal, DrawableIds.parking_panel_row_pressed);
    new ImageButtonController(activity, this, ViewIds.panel_credits_button, DrawableIds.parking_panel_row_normal, DrawableIds.parking_panel_row_pressed);
    new ImageButtonController(activity, this, ViewIds.panel_accessories_button, DrawableIds.parking_panel_row_normal, DrawableIds.parking_panel_row_pressed);
    new ImageButtonController(activity, this, ViewIds.panel_settings_button, DrawableIds.parking_panel_row_normal, DrawableIds.parking_panel_row_pressed);
    // Starting from true makes hideIfVisible actually call setPanelVisible(false). The panel
    // therefore starts GONE, and the slide-out animation, with its listener, runs once during
    // construction.
    visible = true;
    hideIfVisible();
    FontApplier fontApplier = new FontApplier(this.activity, false);
    fontApplier.applyFont(ViewIds.panel_save_label, false);
    fontApplier.applyFont(ViewIds.panel_share_label, false);
    fontApplier.applyFont(ViewIds.panel_credits_label, false);
    fontApplier.applyFont(ViewIds.panel_accessories_label, false);
    fontApplier.applyFont(ViewIds.panel_settings_label, false);
    ViewScaler viewScaler = new ViewScaler(this.activity);
    viewScaler.scaleImageView(ViewIds.panel_toggle);
    viewScaler.scaleImageView(ViewIds.panel_save_button);
    viewScaler.scaleImageView(ViewIds.panel_share_button);
    viewScaler.scaleImageView(ViewIds.panel_credits_button);
    viewScaler.scaleImageView(ViewIds.panel_accessories_button);
    viewScaler.scaleImageView(ViewIds.panel_settings_button);
    viewScaler.scaleTextSize(ViewIds.panel_save_label);
    viewScaler.scaleTextSize(ViewIds.panel_share_label);
    viewScaler.scaleTextSize(ViewIds.panel_credits_label);
    viewScaler.scaleTextSize(ViewIds.panel_accessories_label);
    viewScaler.scaleTextSize(ViewIds.panel_settings_label);
    // Place the panel below the header, scaled from a 480 px reference height
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)panel.getLayoutParams();
    // Float division matters here. With a screen height of 800 and a header minimum height of 60,
    // the margin is 800 / 480.0 * 60 = 100, while integer division would give 1 * 60 = 60.
    params.topMargin = (int)(DebugLog.screenHeight / 480.0F * this.activity.getResources().getDrawable(DrawableIds.locator_header).getMinimumHeight());
    panel.setLayoutParams(params);
  }

  public final void setParkingData(ParkingData parkingData)
  {
    this.parkingData = parkingData;
    // parkingData must not be null.
    activity.findViewById(ViewIds.panel_share_row).setVisibility(parkingData.hasLocation() ? View.VISIBLE : View.GONE);
  }

  public final void togglePanel()
  {
    // Routes through onClick with the toggle's own view, so a programmatic toggle takes exactly
    // the path of a tap.
    onClick(toggleButton);
  }

  public final boolean isVisible()
  {
    return visible;
  }

  public final void hideIfVisible()
  {
    // Does nothing when already hidden, so the slide-out animation is not restarted.
    if (visible)
      setPanelVisible(false);
  }

  public final void onSaveParkingClicked()
  {
    // A stored count of zero or less shows the no-credits dialog instead; nothing is tracked and
    // no screen starts in that case.
    if (PriceFetcher.getStoredCount(activity) <= 0)
    {
      activity.showDialog(ViewIds.dialog_no_credits);
    }
    else
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.newParkingSpotName, "");
      FlurryAgent.logEvent(TrackingLabels.newParkingSpotTagName);
      launchActivity(SaveParkingActivity.class.getName());
    }
  }

  @Override
  public final void onClick(View view)
  {
    int id = view.getId();
    if (id == ViewIds.panel_toggle)
    {
		setPanelVisible(!visible);
    }
    else if (id == ViewIds.panel_save_button)
    {
      onSaveParkingClicked();
    }
    else if (id == ViewIds.panel_share_button)
    {
      // parkingData is null until setParkingData runs, and a (0, 0) position counts as no
      // location; in both cases a share tap does nothing.
      if ((parkingData != null) && (parkingData.hasLocation()))
      {
        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.shareName, "");
        FlurryAgent.logEvent(TrackingLabels.shareTagName);
        // Locale.US keeps a dot as the decimal separator whatever the device language. %f prints
        // six decimals, so 52.52 becomes 52.520000.
        String str = String.format(Locale.US, "http://maps.google.com/?q=%f,%f&mrt=loc&z=17&t=m&iwloc=A", parkingData.latitude, parkingData.longitude);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(StringIds.share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, str);
        activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.share_chooser_title)));
        if (changedFlags != null)
          changedFlags[0] = true;
      }
    }
    else if (id == ViewIds.panel_credits_button)
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, "");
      FlurryAgent.logEvent(TrackingLabels.getCreditsTagName);
      launchActivity(GetCreditsActivity.class.getName());
    }
    else if (id == ViewIds.panel_accessories_button)
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.accessoriesName, "");
      FlurryAgent.logEvent(TrackingLabels.accessoriesTagName);
      // Opens the help page without launchActivity, so this branch leaves changedFlags untouched;
      // the transition override applies to that launch.
      IntroductionActivity.openCountryHelpUrl(activity);
      activity.overridePendingTransition(AnimIds.show, AnimIds.hide);
    }
    else if (id == ViewIds.panel_settings_button)
    {
      TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.settingsName, "");
      FlurryAgent.logEvent(TrackingLabels.settingsTagName);
      launchActivity(DebugLog.settingsClassName);
    }
  }

  private void launchActivity(String activityName)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClassName(activity, activityName);
    activity.startActivity(intent);
    // overridePendingTransition has to follow startActivity to replace that launch's animation.
    activity.overridePendingTransition(AnimIds.show, AnimIds.hide);
    if (changedFlags != null)
      changedFlags[0] = true;
  }

  private void setPanelVisible(boolean show)
  {
    // The flag changes before the animation starts, so isVisible reports the target state even
    // while the panel is sliding out.
    visible = show;
    if (visible)
    {
      toggleButton.setImageResource(DrawableIds.parking_panel_toggle_open);
      // Above 10000, the credits row is hidden; this class never makes it visible again.
      if (PriceFetcher.getStoredCount(activity) > 10000)
        activity.findViewById(ViewIds.panel_credits_row).setVisibility(View.GONE);
    }
    panel.setVisibility(visible ? View.VISIBLE : View.GONE);
    panel.startAnimation(visible ? slideIn : slideOut);
  }
}
