/*
 * Shows where the car was parked. On each resume, once the EULA is accepted, it reads the saved
 * parking record, logs how loading went, and fills a map, a photo thumbnail and text panels from
 * that record. A car marker and a live location overlay go on the map. A static helper turns the
 * latest fix and compass heading into a rotated arrow, a distance string and an arrival dialog.
 * Tapping the thumbnail exchanges the layout params of the photo and map so they trade a small and
 * a large slot. onPause removes the overlays and clears parking, and onResume reads that to decide
 * whether to start and send a new stats session.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.norderia.torvoDor.ColorIds;
import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.FontApplier;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.data.CarLocatorStats;
import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.torvoDor;
import com.norderia.torvoDor.ui.ImageButtonController;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the map screen, as the listener for its own clicks and as the receiver of the parking
 * callbacks from the panel and dialogs. The package-visible fields are read by the static helpers
 * below, which take the activity as an argument.
 */
public class CarLocatorActivity extends MapActivity implements android.view.View.OnClickListener, ParkingActionListener {

    /**
     * A nonzero value forces a new stats session on the next resume and is stored as that
     * session's driveEndTime, after which onResume sets it back to 0. It is static, so it outlives
     * this instance.
     */
    public static long lastPauseTime;
    /**
     * This one-element array is handed to the panel and the dialog handler, so any value they
     * store in it is seen here. onResume treats false together with a null parking as grounds for
     * a new session, and clears the flag before loading.
     */
    private boolean[] resumeFlag = new boolean[1];

    /**
     * The current stats record, replaced only when onResume decides a new session is needed and
     * reused otherwise.
     */
    private CarLocatorStats session;

    private CarLocatorPanel panel;
    private DialogHandler dialogs;

    MapView mapView;
    private ImageView photoFrame;
    private ImageView photoView;
    ImageView compassView;
    TextView distanceText;
    private TextView addressText;
    private TextView timeText;
    private TextView expiryText;

    /**
     * The loaded parking record. It is null between onPause and the next loadParking, which is why
     * most handlers check it first.
     */
    ParkingData parking;
    /**
     * Rebuilt by every showCarMarker call and disabled in onPause.
     */
    MyLocationOverlay locationOverlay;

    /**
     * Layout params of the small photo slot. They sit on the photo view while photoShown is true
     * and on the map view after a swap, so edits to this object follow whichever view is small.
     */
    private ViewGroup.MarginLayoutParams photoLayoutParams;
    /**
     * Minimum width of the arrow drawable; half of it is the pivot for the compass rotation.
     */
    int arrowWidth;
    boolean useMetric;
    /**
     * True while the photo holds the small slot and the map the large one.
     */
    boolean photoShown;
    /**
     * Set once the car is more than 15 m away, which arms the arrival dialog.
     */
    boolean alerted;

    /**
     * Limits the no-location dialog to one showing per activity instance, since only onCreate
     * resets it.
     */
    private boolean notified;
    /**
     * Flips on each NoData result, so the first one opens the save flow and the next one closes
     * the screen.
     */
    private boolean retried;

    /**
     * Message 1 is queued after the car marker is placed and message 2 after a photo/map swap;
     * onPause removes both.
     */
    Handler handler = new Handler(new ActivityMessageCallback(this));


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyTracker.getTracker().setContext(this);
        torvoDor.initDisplaySize(this);

        // Must precede setContentView. The flag below keeps the screen on while this activity is
        // shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(LayoutIds.car_locator);

        session = null;
        photoShown = true;
        notified = false;
        retried = false;

        photoFrame = (ImageView) findViewById(ViewIds.photo_frame);
        photoView = (ImageView) findViewById(ViewIds.photo_view);
        photoView.setOnClickListener(this);

        mapView = (MapView) findViewById(ViewIds.map_view);
        // Starts close in; zoomToCarAndLocation may later choose 18 or 17.
        mapView.getController().setZoom(18);

        compassView = (ImageView) findViewById(ViewIds.compass_arrow);
        arrowWidth = getResources().getDrawable(DrawableIds.compass_arrow).getMinimumWidth();

        distanceText = (TextView) findViewById(ViewIds.distance_text);
        addressText = (TextView) findViewById(ViewIds.address_text);
        timeText = (TextView) findViewById(ViewIds.time_text);
        expiryText = (TextView) findViewById(ViewIds.expiry_text);
        addressText.setOnClickListener(this);

        new ImageButtonController(this, this, ViewIds.my_location_button, DrawableIds.my_location_normal, DrawableIds.my_location_pressed);
        new ImageButtonController(this, this, ViewIds.car_location_button, DrawableIds.car_location_normal, DrawableIds.car_location_pressed);

        FontApplier fontApplier = new FontApplier(this, true);
        fontApplier.applyFont(ViewIds.distance_label, true);
        fontApplier.applyFont(ViewIds.status_label, false);
        fontApplier.applyFont(ViewIds.distance_text, true);
        fontApplier.applyFont(ViewIds.address_text, false);
        fontApplier.applyFont(ViewIds.time_text, false);
        fontApplier.applyFont(ViewIds.expiry_text, false);

        ViewScaler viewScaler = new ViewScaler(this);
        viewScaler.scaleView(ViewIds.top_panel);
        viewScaler.scaleView(ViewIds.location_panel);
        viewScaler.scaleView(ViewIds.bottom_panel);
        viewScaler.scaleView(ViewIds.time_panel);
        viewScaler.scaleView(ViewIds.top_icon);
        viewScaler.scaleView(ViewIds.bottom_icon);
        viewScaler.scaleView(ViewIds.my_location_button);
        viewScaler.scaleView(ViewIds.car_location_button);
        viewScaler.scaleView(ViewIds.compass_arrow);
        viewScaler.scaleView(ViewIds.note_icon);
        viewScaler.scaleView(ViewIds.meter_button);
        viewScaler.scaleView(ViewIds.photo_frame);
        viewScaler.scaleView(ViewIds.photo_view);
        viewScaler.scaleMargins(ViewIds.photo_frame);
        viewScaler.scaleMargins(ViewIds.photo_view);

        viewScaler.scaleTextSize(ViewIds.distance_label);
        viewScaler.scaleTextSize(ViewIds.status_label);
        viewScaler.scaleTextSize(ViewIds.distance_text);
        viewScaler.scaleTextSize(ViewIds.address_text);
        viewScaler.scaleTextSize(ViewIds.time_text);
        viewScaler.scaleTextSize(ViewIds.expiry_text);

        panel = new CarLocatorPanel(this, resumeFlag);
        dialogs = new DialogHandler(this, this, true, resumeFlag);

        /* fit the photo inside its frame, keeping the frame's margins on both sides */
        ViewGroup.MarginLayoutParams photoFrameLayoutParams = (ViewGroup.MarginLayoutParams) photoFrame.getLayoutParams();
        photoLayoutParams = (ViewGroup.MarginLayoutParams) photoView.getLayoutParams();
        // Photo width is the frame width minus twice the extra right margin the photo has over the
        // frame. Example: a frame 200 wide with margin 10 and a photo margin of 16 gives 200 - 6 *
        // 2 = 188. Height uses the bottom margins the same way.
        photoLayoutParams.width = photoFrameLayoutParams.width - (photoLayoutParams.rightMargin - photoFrameLayoutParams.rightMargin) * 2;
        photoLayoutParams.height = photoFrameLayoutParams.height - (photoLayoutParams.bottomMargin - photoFrameLayoutParams.bottomMargin) * 2;
        photoView.setLayoutParams(photoLayoutParams);

        // A price fetch starts only when the static active flag says none is running.
        if (!PriceFetcher.active) {
            new PriceFetcher(this, false).start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getTracker().trackActivityStart(this);
        FlurryAgent.onStartSession(this, getString(StringIds.flurryApiKey));

        SharedPreferences settingsManager = PreferenceManager.getDefaultSharedPreferences(this);
        // Tags the analytics session with the same user id that new stats sessions carry.
        FlurryAgent.setUserId(DetectorService.getUserId(this, settingsManager));

        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.startedName, "");
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Object result = super.onRetainNonConfigurationInstance();
        EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.stoppedName, "");
        EasyTracker.getTracker().trackActivityStop(this);
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent(TrackingLabels.carLocatorTagName);

        SharedPreferences settingsManager = PreferenceManager.getDefaultSharedPreferences(this);
        // Until the EULA is accepted only its dialog is shown; no parking is loaded and no session
        // is sent.
        boolean eulaAgreed = settingsManager.getBoolean("eula_agreed", false);
        if (!eulaAgreed) {
            showDialog(ViewIds.dialog_eula);
        }

        if (eulaAgreed) {
            // Metric unless the speed-unit setting holds some other value; the default is the
            // metric string itself.
            useMetric = settingsManager.getString("list_speed_units", getString(StringIds.speedUnitsMetric)).equals(getString(StringIds.speedUnitsMetric));

            // Blanked so no old distance shows before the first direction update.
            distanceText.setText("");
            // A fresh stats session starts when none exists, when a pause time was recorded, or
            // when the shared flag was not raised and onPause cleared the parking. Otherwise the
            // existing session is reused and only the display is reloaded.
            boolean newSession = (session == null || lastPauseTime > 0
                    || (!resumeFlag[0] && parking == null));

            if (newSession) {
                // A new session is stamped with the user id, the current time and the pause time,
                // which is 0 when the session started for another reason.
                session = new CarLocatorStats();
                session.userId = DetectorService.getUserId(this, settingsManager);
                session.timestamp = System.currentTimeMillis();
                session.driveEndTime = lastPauseTime;
            }

            // Cleared before loading, so the flag only affects the decision just made.
            resumeFlag[0] = false;
            lastPauseTime = 0;
            loadParking(session);
            // Built after loadParking so the session's loadState is already filled in.
            if (newSession) {
                session.send(this);
            }

            // Disarms arrival until the user is again more than 15 m away, then removes any car
            // locator notification.
            alerted = false;
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ViewIds.carLocatorNotification);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops both queued message types so their work does not run while paused, after the
        // overlays below are gone.
        handler.removeMessages(1);
        handler.removeMessages(2);

        panel.hideIfVisible();

        if (locationOverlay != null) {
            locationOverlay.disableMyLocation();
            locationOverlay.disableCompass();
        }
        // Removes the car and location overlays; showCarMarker adds fresh ones on the next load.
        mapView.getOverlays().clear();

        // A null parking here is one of the conditions that starts a new session on the next
        // resume.
        parking = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Menu always toggles the panel and is consumed. Back only closes a visible panel;
        // otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            panel.togglePanel();
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && panel != null && panel.isVisible()) {
            panel.hideIfVisible();
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Reads the saved parking, records the outcome in stats.loadState, and lays out the time,
     * photo and map panels from it. Returns true when the whole layout ran. Returns false when
     * NoData closes the screen or on any exception, which also sets loadState to Exception.
     */
    private boolean loadParking(CarLocatorStats stats) {
        boolean result = false;
        try {
            // A fresh record each time; checkSavedParking fills it and reports which parts were
            // found.
            parking = new ParkingData();
            stats.loadState = parking.checkSavedParking();

            switch (stats.loadState) {
                case Exception:
                    showDialog(ViewIds.dialog_error);
                    TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.exceptionName);
                    FlurryAgent.logEvent(TrackingLabels.errorName);
                    break;
                case SDNotMounted:
                    showDialog(ViewIds.dialog_sd_not_mounted);
                    TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.sdNotMountedName);
                    FlurryAgent.logEvent(TrackingLabels.sdNotMountedTagName);
                    break;
                case NoData:
                    // The first NoData opens the save-parking flow. A second NoData in a row
                    // finishes the activity and returns false before any layout work, and a third
                    // would open the flow again.
                    retried = !retried;
                    if (retried) {
                        panel.onSaveParkingClicked();
                        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.noDataName);
                        FlurryAgent.logEvent(TrackingLabels.noDataTagName);
                    }
                    else {
                        finish();
                        return result;
                    }
                    break;
                case DataCurrupted:
                    showDialog(ViewIds.dialog_data_corrupted);
                    TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.dataCurruptedName);
                    FlurryAgent.logEvent(TrackingLabels.dataCurruptedTagName);
                    break;
                case NoSnapshot:
                    TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.noSnapshotName);
                    FlurryAgent.logEvent(TrackingLabels.noSnapshotTagName);
                    break;
                case NoLocation:
                    TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.noLocationName);
                    FlurryAgent.logEvent(TrackingLabels.noLocationTagName);
                    break;
                case NoSnapshotAndLocation:
                    TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.noSnapshotAndLocationName);
                    FlurryAgent.logEvent(TrackingLabels.noSnapshotAndLocationTagName);
                    break;
                case AllOK:
                    TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.allOkName);
                    FlurryAgent.logEvent(TrackingLabels.allOkTagName);
                    break;
                default:
                    break;
            }
            // The panel gets the record even when loading reported a problem.
            panel.setParkingData(parking);

            // A snapshot exists for NoLocation and AllOK, and a location for NoSnapshot and AllOK.
            // Every other state, such as Exception or NoData, has neither.
            boolean hasSnapshot = (stats.loadState == ParkingLoadStatus.NoLocation || stats.loadState == ParkingLoadStatus.AllOK);
            boolean hasLocation = (stats.loadState == ParkingLoadStatus.NoSnapshot || stats.loadState == ParkingLoadStatus.AllOK);

            // A saved time shows the time panel and refreshes the meter and note texts from the
            // record.
            if (parking.savedTime > 0) {
                findViewById(ViewIds.time_panel).setVisibility(View.VISIBLE);
                timeText.setText(DateUtils.formatDateTime(this, parking.savedTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM));
                onMeterDialogClosed();
                onNoteDialogClosed();
            }
            else {
                findViewById(ViewIds.time_panel).setVisibility(View.GONE);
            }

            // Cleared first so that setting the same file URI again reloads the image rather than
            // being skipped, and so no old photo remains when there is none.
            photoView.setImageURI(null);
            if (hasSnapshot) {
                photoFrame.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageURI(Uri.fromFile(new File(parking.snapshotPath)));

                boolean landscape = !parking.portrait;
                // Landscape photos need a frame wider than tall, and portrait ones need one taller
                // than wide; otherwise both frame and photo dimensions are swapped. Example: a
                // landscape photo with a 100x150 slot becomes 150x100. Equal sides always swap,
                // which changes nothing.
                if ((!landscape || photoLayoutParams.width <= photoLayoutParams.height) && (landscape || photoLayoutParams.width >= photoLayoutParams.height)) { /* orientation doesn't match - swap dimensions */
                    // Swaps the small slot's sides. The object may be on the map view after a
                    // swap, so it is set on the photo view only when photoShown.
                    int tmp = photoLayoutParams.width;
                    photoLayoutParams.width = photoLayoutParams.height;
                    photoLayoutParams.height = tmp;

                    if (photoShown) {
                        photoView.setLayoutParams(photoLayoutParams);
                    }

                    // The frame gets the same swap plus the frame image that matches the new
                    // orientation.
                    ViewGroup.LayoutParams photoFrameLayoutParams = photoFrame.getLayoutParams();
                    tmp = photoFrameLayoutParams.width;
                    photoFrameLayoutParams.width = photoFrameLayoutParams.height;
                    photoFrameLayoutParams.height = tmp;

                    photoFrame.setImageResource(landscape ? DrawableIds.frame_landscape : DrawableIds.frame_portrait);
                    photoFrame.setLayoutParams(photoFrameLayoutParams);
                }
            }
            else {
                photoFrame.setVisibility(View.GONE);
                photoView.setVisibility(View.GONE);
                // Without a photo, a swapped layout is swapped back so the map returns to the
                // large slot.
                if (!photoShown) {
                    swapPhotoAndMap();
                }
            }

            if (hasLocation) {
                // Degrees become truncated integer microdegrees; for example 48.1234567 gives
                // 48123456.
                GeoPoint point = new GeoPoint((int) (parking.latitude * 1E06),
                        (int) (parking.longitude * 1E06));
                findViewById(ViewIds.location_panel).setVisibility(View.VISIBLE);
                showCarMarker(point);
                // Queued only after the markers exist.
                handler.sendEmptyMessage(1);
            }
            else {
                findViewById(ViewIds.location_panel).setVisibility(View.GONE);
                showCarMarker(null);
                // With a photo but no location the user is told once; with neither, nothing is
                // shown here.
                if (hasSnapshot && !notified) {
                    showDialog(ViewIds.dialog_no_location);
                    notified = true;
                }
            }

            result = true;
        }
        catch (Exception e) {
            // Any failure, including one in the layout steps above, is logged as Exception and
            // overrides the earlier load state, so the session sent afterwards reports it.
            TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.loadParkingDataName, TrackingLabels.exceptionName);
            FlurryAgent.logEvent(TrackingLabels.errorName);
            stats.loadState = ParkingLoadStatus.Exception;
        }
        return result;
    }

    @Override
    public final void onMeterDialogClosed() {
        // A positive expiry shows the time in the active colour and builds the meter button with
        // its set-meter image pair. Otherwise a placeholder is shown and the plain pair is used.
        if (parking != null && parking.expiryTime > 0) {
            expiryText.setText(DateUtils.formatDateTime(this, parking.expiryTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM));
            expiryText.setTextColor(getResources().getColor(ColorIds.text_active));

            new ImageButtonController(this, this, ViewIds.meter_button, DrawableIds.meter_set_normal, DrawableIds.meter_set_pressed);
        }
        else {
            expiryText.setText(StringIds.meter_not_set);
            expiryText.setTextColor(getResources().getColor(ColorIds.text_inactive));

            new ImageButtonController(this, this, ViewIds.meter_button, DrawableIds.meter_normal, DrawableIds.meter_pressed);
        }
    }

    @Override
    public final void onNoteDialogClosed() {
        // The note appears in the address field only when hasAddress passes, and the note icon is
        // hidden then.
        if (hasAddress()) {
            addressText.setText(parking.note);
            addressText.setTextColor(getResources().getColor(ColorIds.text_active));
            findViewById(ViewIds.note_icon).setVisibility(View.GONE);
        }
        else {
            addressText.setText(StringIds.add_note);
            addressText.setTextColor(getResources().getColor(ColorIds.text_inactive));
            findViewById(ViewIds.note_icon).setVisibility(View.VISIBLE);
        }
    }

    private boolean hasAddress() {
        // The placeholder text itself counts as no note, so a note saved with that exact text
        // shows as unset.
        return parking != null && parking.note != null &&
                !parking.note.equals("") && !parking.note.equals(getString(StringIds.add_note));
    }

    @Override
    public final void onSaveWithoutLocation() {

    }

    @Override
    public final void onParkingChoice(boolean start) {

        // Either way the screen closes; true first launches the main activity as a new task.
        if (start) {
            FlurryAgent.logEvent(TrackingLabels.runIorName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(this, torvoDor.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            FlurryAgent.logEvent(TrackingLabels.closeName);
        }

        finish();
    }


    @Override
    protected Dialog onCreateDialog(int dialogId) {
        return dialogs.createDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialogs are bound to the record only while one is loaded; between onPause and the next
        // load they are not bound.
        if (parking != null) {
            dialogs.bindDialog(dialogId, dialog, parking);
        }
    }

    /**
     * Adds the car overlay when carPoint is given, then a new location overlay with location and
     * compass on. runOnFirstFix runs the task at once and returns true if a fix already exists;
     * otherwise it queues the task, and the map is centred on the car meanwhile.
     */
    private void showCarMarker(GeoPoint carPoint) {
        List<Overlay> mapOverlays = mapView.getOverlays();

        /* car marker: */
        if (carPoint != null) {
            Drawable drawable = getResources().getDrawable(DrawableIds.car_marker);
            OverlayItem overlayItem = new OverlayItem(carPoint, "My Car", "My Car");
            mapOverlays.add(new CarMarkerOverlay(drawable, overlayItem));
        }

        /* current location marker: */
        locationOverlay = new MyLocationOverlay(this, mapView);
        locationOverlay.enableMyLocation();
        locationOverlay.enableCompass();
        mapOverlays.add(locationOverlay);

        if (!locationOverlay.runOnFirstFix(new CenterOnLocationTask(this))) {
            if (carPoint != null) {
                mapView.getController().setCenter(carPoint);
            }
        }
    }

    /* Rotates the arrow towards the car and shows the distance to it. */
    static void updateCarDirection(CarLocatorActivity activity) {
        // Needs a car location, an overlay and a fix. A heading outside -360 to 360 skips the
        // update and leaves the arrow and distance as they were.
        if (activity.parking.hasLocation() && activity.locationOverlay != null) {
            Location lastFix = activity.locationOverlay.getLastFix();
            if (lastFix != null) {
                float orientation = activity.locationOverlay.getOrientation();
                if (!(orientation < -360.0F) && !(orientation > 360.0F)) {
                    double latitude = lastFix.getLatitude();
                    double longitude = lastFix.getLongitude();
                    double carLatitude = activity.parking.latitude;
                    double carLongitude = activity.parking.longitude;

                    /* initial bearing from the current position to the car */
                    double bearing;
                    // A 0,0 coordinate at either end counts as missing and gives bearing 0.
                    // Otherwise this is the initial great-circle bearing in degrees, -180 to 180
                    // from north. Example: from 0,1 to 0,2 the longitude delta is 1 degree and
                    // atan2(sin 1°, 0) gives 90, due east.
                    if (latitude == 0.0 && longitude == 0.0 || carLatitude == 0.0 && carLongitude == 0.0) {
                        bearing = 0.0;
                    }
                    else {
                        double fromLatitude = Math.toRadians(latitude);
                        double toLatitude = Math.toRadians(carLatitude);
                        double deltaLongitude = Math.toRadians(carLongitude - longitude);
                        bearing = Math.toDegrees(Math.atan2(Math.sin(deltaLongitude) * Math.cos(toLatitude),
                                Math.cos(fromLatitude) * Math.sin(toLatitude) - Math.sin(fromLatitude) * Math.cos(toLatitude) * Math.cos(deltaLongitude)));
                    }
                    float bearingDegrees = (float) bearing;
                    Matrix matrix = new Matrix();
                    // The arrow turns by bearing minus heading about its centre, so a heading of
                    // 90 with a bearing of 90 leaves it unrotated.
                    matrix.postRotate(bearingDegrees - orientation, activity.arrowWidth / 2, activity.arrowWidth / 2);
                    // Screens taller than 480 px scale the arrow by height / 480, so 800 gives
                    // about 1.67; smaller screens keep scale 1.
                    if (DebugLog.screenHeight / 480.0F > 1.0F) {
                        matrix.postScale(DebugLog.screenHeight / 480.0F, DebugLog.screenHeight / 480.0F);
                    }
                    activity.compassView.setImageMatrix(matrix);

                    /* haversine distance in km */
                    double distance;
                    // Haversine with a radius of 6378.137 km; zero coordinates again give 0.
                    // Example: 0.001 degrees of latitude apart is about 0.1113 km, which is 111 m.
                    if (latitude == 0.0 && longitude == 0.0 || carLatitude == 0.0 && carLongitude == 0.0) {
                        distance = 0.0;
                    }
                    else {
                        double deltaLatitude = Math.toRadians(carLatitude - latitude);
                        double deltaLongitude = Math.toRadians(carLongitude - longitude);
                        double latitudePart = Math.sin(deltaLatitude / 2.0) * Math.sin(deltaLatitude / 2.0);
                        double haversine = Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(carLatitude))
                                * Math.sin(deltaLongitude / 2.0) * Math.sin(deltaLongitude / 2.0) + latitudePart;
                        distance = Math.atan2(Math.sqrt(haversine), Math.sqrt(1.0 - haversine)) * 2.0 * 6378.137;
                    }
                    double meters = distance * 1000.0;
                    // Truncated to whole metres before formatting. Metric shows km with one
                    // decimal from 1000 m and metres below that. Imperial shows miles from 2000 ft
                    // (about 610 m) and feet below that. Examples: 111 m gives 364ft and 1500 m
                    // gives 0.9mi. These formats use the default locale, so the decimal separator
                    // can vary.
                    int wholeMeters = (int) meters;
                    activity.distanceText.setText(activity.useMetric
                            ? wholeMeters >= 1000 ? String.format("%.1fkm", wholeMeters / 1000.0F)
                            : String.format("%dm", wholeMeters)
                            : wholeMeters * 3.28084F >= 2000.0F
                            ? String.format("%.1fmi", wholeMeters / 1000.0F * 0.621371F)
                            : String.format("%dft", (int) (wholeMeters * 3.28084F)));

                    // Two thresholds: moving beyond 15 m arms the alert, and coming back under 10
                    // m shows the arrival dialog once and disarms it, so jitter near one distance
                    // does not repeat the dialog.
                    if (meters > 15.0) {
                        activity.alerted = true;
                    }
                    if (activity.alerted && meters < 10.0) {
                        activity.showDialog(ViewIds.dialog_arrived);
                        activity.alerted = false;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is drawn on this map.
        return false;
    }

    @Override   // OnClickListener implementation
    public void onClick(View view) {
        if (view.getId() == ViewIds.my_location_button) {
            // With no fix yet a toast is shown; tracking records 0 or 1 for the outcome.
            GeoPoint point = (locationOverlay != null) ? locationOverlay.getMyLocation() : null;
            if (point == null) {
                TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.buttonName,
                        TrackingLabels.myLocationName, 0);
                Toast.makeText(this, StringIds.location_unavailable, Toast.LENGTH_LONG).show();
            }
            else {
                TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.buttonName,
                        TrackingLabels.myLocationName, 1);
                mapView.getController().animateTo(point);
            }
        }
        else if (view.getId() == ViewIds.car_location_button) {
            // Without a located car this returns before the panel is hidden.
            if (parking == null || !parking.hasLocation()) {
                return;
            }
            TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.buttonName, TrackingLabels.carLocationName);
            GeoPoint point = new GeoPoint((int) (parking.latitude * 1E06),
                    (int) (parking.longitude * 1E06));
            mapView.getController().animateTo(point);
        }
        else if (view.getId() == ViewIds.address_text) {
            showDialog(hasAddress() ? ViewIds.dialog_edit_note : ViewIds.dialog_add_note);
        }
        else if (view.getId() == ViewIds.meter_button) {
            if (parking != null) {
                showDialog(parking.expiryTime > 0 ? ViewIds.dialog_edit_meter : ViewIds.dialog_set_meter);
            }
        }
        else if (view.getId() == ViewIds.share_button) {
            if (parking != null && parking.hasLocation()) {
                TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.buttonName, TrackingLabels.shareName);
                // Locale.US keeps a dot as the decimal separator in the coordinates, and %f gives
                // six decimals.
                String uri = String.format(Locale.US, "http://maps.google.com/?q=%f,%f&mrt=loc&z=17&t=m&iwloc=A",
                        parking.latitude, parking.longitude);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, uri);
                startActivity(Intent.createChooser(intent, getString(StringIds.share_chooser_title)));
            }
        }
        else if (view.getId() == ViewIds.photo_view) {
            // Labelled by the state before the swap.
            TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.buttonName, photoShown ? TrackingLabels.thumbnailName : TrackingLabels.snapshotName);
            swapPhotoAndMap();
        }
        // Every other path ends by closing the panel.
        panel.hideIfVisible();
    }

    /**
     * Exchanges the layout params of the photo and map so they trade slots, then restacks them.
     * The view now in the small slot goes in front of the large one, and the frame and the
     * controls overlay go on top. The photo is scaled FIT_XY as a thumbnail and FIT_START when
     * large.
     */
    private void swapPhotoAndMap() {
        photoShown = !photoShown;
        ViewGroup.LayoutParams tmp = photoView.getLayoutParams();
        ViewGroup.LayoutParams mapViewParams = mapView.getLayoutParams();
        photoView.setLayoutParams(mapViewParams);
        mapView.setLayoutParams(tmp);

        if (photoShown) {
            photoView.setScaleType(ImageView.ScaleType.FIT_XY);
            photoView.bringToFront();
        }
        else {
            photoView.setScaleType(ImageView.ScaleType.FIT_START);
            mapView.bringToFront();
        }

        photoFrame.bringToFront();
        findViewById(ViewIds.controls_overlay).bringToFront();

        // Recentres on the current location when one is known, because the map has just changed
        // slot.
        if (locationOverlay != null) {
            GeoPoint currentLocation = locationOverlay.getMyLocation();
            if (currentLocation != null) {
                mapView.getController().setCenter(currentLocation);
            }
        }

        // Queued after every swap; onPause removes it.
        handler.sendEmptyMessage(2);
    }

    /* Zooms the map so that both the current location and the car are visible. */
    static void zoomToCarAndLocation(CarLocatorActivity activity) {
        // The span is the microdegree difference between the current location and the car, padded
        // by 20 percent, so 2000 by 1000 becomes 2400 by 1200. Without both points it falls back
        // to a fixed zoom: 18 when the map has the large slot and 17 when it has the small one.
        if (activity.parking != null && activity.parking.hasLocation() && activity.locationOverlay != null
                && activity.locationOverlay.getMyLocation() != null) {
            GeoPoint myLocation = activity.locationOverlay.getMyLocation();
            int latitudeSpan = (int) (Math.abs(myLocation.getLatitudeE6() - (int) (activity.parking.latitude * 1E06)) * 1.2F);
            int longitudeSpan = (int) (Math.abs(myLocation.getLongitudeE6() - (int) (activity.parking.longitude * 1E06)) * 1.2F);
            activity.mapView.getController().zoomToSpan(latitudeSpan, longitudeSpan);
        }
        else {
            activity.mapView.getController().setZoom(activity.photoShown ? 18 : 17);
        }
    }
}
