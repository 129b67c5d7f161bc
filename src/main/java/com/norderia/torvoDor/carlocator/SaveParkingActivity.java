/*
 * Runs the screen that saves where the user parked: a map centred on the first location fix, the
 * start time, an optional meter expiry, a note and a camera snapshot. onResume builds or keeps the
 * ParkingData record, reloads a fresh temporary snapshot, and refreshes the meter and note rows
 * through the same callbacks that DialogHandler receives. The photo button has the camera write to
 * a fixed temporary file on external storage; onActivityResult removes the gallery duplicate, then
 * downsamples, rotates, crops and rewrites that file, and may switch the snapshot frame between
 * portrait and landscape. Saving stores the location and hands the file to the record, then calls
 * PriceFetcher.decrementStoredCount and may set a meter alarm. When the screen was opened with a
 * run end time, saving may also show a notification and ask about autosave, and leaving the screen
 * asks before discarding. snapshotLayoutParams is shared by onCreate, onResume, onActivityResult
 * and the orientation helpers.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.ColorIds;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.FontApplier;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.service.ServiceNotifier;
import com.norderia.torvoDor.ui.ImageButtonController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The activity passes itself to DialogHandler as the ParkingActionListener, so dialog outcomes
 * come back through onMeterDialogClosed, onNoteDialogClosed, onSaveWithoutLocation and
 * onParkingChoice.
 */
public class SaveParkingActivity extends MapActivity implements View.OnClickListener, ParkingActionListener {
	/**
	 * A new overlay is created on each onResume that passes the count check, so this stays null if
	 * the screen finishes before that point.
	 */
	MyLocationOverlay locationOverlay;
	MapView mapView;

	// Views
	private TextView startTimeView, endTimeView, statusView, statusDetailView, remainingView;
	/**
	 * addNoteButton and editNoteButton are shown one at a time by onNoteDialogClosed, depending on
	 * whether a note exists.
	 */
	private ImageButtonController photoButton, addNoteButton, editNoteButton, creditsButton;

	// Snapshot
	private ImageView snapshotView;
	/**
	 * Captured in onCreate after ViewScaler has run, so it holds the scaled size.
	 * updateOrientation replaces it, and it is applied to snapshotView again each time an image is
	 * shown. A width smaller than the height means a portrait frame.
	 */
	private ViewGroup.LayoutParams snapshotLayoutParams;
	/**
	 * Set by onActivityResult, which Android runs before the following onResume. It stops that
	 * resume from reloading the file over the processed bitmap, and the flag is cleared there.
	 */
	private boolean snapshotCaptured;
	
	private DialogHandler dialogFactory; // Handles dialogs.
	private ParkingData parkingRecord; // Stores data about current parking.
	/**
	 * Read from the "RunEndTime" extra on each resume. Bundle.getLong gives 0 when the key is
	 * missing. A value above 0 changes snapshot reuse, the save flow and the back button.
	 */
	private long runEndTime; // For showing notification at its correct time.


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.save_parking);

		startTimeView = (TextView)findViewById(ViewIds.start_time_text);
		endTimeView = (TextView)findViewById(ViewIds.end_time_text);
		statusView = (TextView)findViewById(ViewIds.status_text);
		statusDetailView = (TextView)findViewById(ViewIds.status_detail_text);
		remainingView = (TextView)findViewById(ViewIds.remaining_count_text);

		snapshotView = (ImageView)findViewById(ViewIds.snapshot_image);
		snapshotView.setOnClickListener(this);

		// Initialize image buttons.
		new ImageButtonController(this, this, ViewIds.title_back_button, DrawableIds.backButtonNormal, DrawableIds.backButtonPressed, ViewIds.title_back_icon);
		new ImageButtonController(this, this, ViewIds.save_button, DrawableIds.button_normal, DrawableIds.button_pressed);
		new ImageButtonController(this, this, ViewIds.cancel_button, DrawableIds.button_normal, DrawableIds.button_pressed);
		photoButton = new ImageButtonController(this, this, ViewIds.photo_button, DrawableIds.photo_button_normal, DrawableIds.photo_button_pressed);
		addNoteButton = new ImageButtonController(this, this, ViewIds.note_button, DrawableIds.note_button_normal, DrawableIds.note_button_pressed);
		editNoteButton = new ImageButtonController(this, this, ViewIds.note_edit_button, DrawableIds.note_edit_button_normal, DrawableIds.note_edit_button_pressed);
		creditsButton = new ImageButtonController(this, this, ViewIds.credits_button, DrawableIds.credits_button_normal, DrawableIds.credits_button_pressed);

		// Dialog ids passed to showDialog are built and bound by this handler in onCreateDialog
		// and onPrepareDialog.
		dialogFactory = new DialogHandler(this, this, false, null);

		mapView = (MapView)(findViewById(ViewIds.map_view));
		// Fixed street-level zoom. The centre is set later, by MapCenterTask on the first location
		// fix.
		mapView.getController().setZoom(17);

		// Appling fonts & scaling views.
		FontApplier fontApplier = new FontApplier(this, true);
		fontApplier.applyFont(ViewIds.title_text, true);
		fontApplier.applyFont(ViewIds.subtitle_text, true);
		fontApplier.applyFont(ViewIds.start_time_label, false);
		fontApplier.applyFont(ViewIds.start_time_text, false);
		fontApplier.applyFont(ViewIds.end_time_text, false);
		fontApplier.applyFont(ViewIds.status_text, false);
		fontApplier.applyFont(ViewIds.status_detail_text, false);
		fontApplier.applyFont(ViewIds.remaining_count_text, true);
		fontApplier.applyFont(ViewIds.remaining_count_label, false);
		fontApplier.applyFont(ViewIds.note_label, true);
		fontApplier.applyFont(ViewIds.save_label, true);
		fontApplier.applyFont(ViewIds.cancel_label, true);		
		
		ViewScaler scaler = new ViewScaler(this);
		scaler.scaleView(ViewIds.header_layout);
		scaler.scaleView(ViewIds.content_layout);
		scaler.scaleView(ViewIds.footer_layout);
		scaler.scaleView(ViewIds.buttons_layout);
		scaler.scaleView(ViewIds.root_layout);
		scaler.scaleView(ViewIds.title_back_button);
		scaler.scaleView(ViewIds.start_time_icon);
		scaler.scaleView(ViewIds.photo_button);
		scaler.scaleView(ViewIds.photo_icon);
		scaler.scaleView(ViewIds.snapshot_image);
		scaler.scaleView(ViewIds.end_time_icon);
		scaler.scaleView(ViewIds.expiry_button);
		scaler.scaleView(ViewIds.expiry_icon);
		scaler.scaleView(ViewIds.note_button);
		scaler.scaleView(ViewIds.note_edit_button);
		scaler.scaleView(ViewIds.note_icon);
		scaler.scaleView(ViewIds.credits_button);
		scaler.scaleView(ViewIds.credits_layout);
		scaler.scaleView(ViewIds.save_button);
		scaler.scaleView(ViewIds.save_icon);
		scaler.scaleView(ViewIds.cancel_button);
		scaler.scaleView(ViewIds.cancel_icon);
		scaler.scaleMargins(ViewIds.photo_button);
		scaler.scaleMargins(ViewIds.photo_icon);
		scaler.scaleMargins(ViewIds.map_view);
		scaler.scaleMargins(ViewIds.end_time_text);
		scaler.scaleMargins(ViewIds.status_detail_text);
		scaler.scaleMargins(ViewIds.remaining_count_layout);
		scaler.scaleMargins(ViewIds.credits_layout);
		scaler.scaleMargins(ViewIds.note_label);
		scaler.scaleMargins(ViewIds.note_layout);
		scaler.scaleMargins(ViewIds.save_icon);
		scaler.scaleMargins(ViewIds.map_layout);
		scaler.scaleMargins(ViewIds.cancel_icon);
		scaler.scaleImageView(ViewIds.snapshot_image);
		scaler.scaleTextSize(ViewIds.title_text);
		scaler.scaleTextSize(ViewIds.subtitle_text);
		scaler.scaleTextSize(ViewIds.start_time_label);
		scaler.scaleTextSize(ViewIds.start_time_text);
		scaler.scaleTextSize(ViewIds.end_time_text);
		scaler.scaleTextSize(ViewIds.status_text);
		scaler.scaleTextSize(ViewIds.status_detail_text);
		scaler.scaleTextSize(ViewIds.remaining_count_text);
		scaler.scaleTextSize(ViewIds.remaining_count_label);
		scaler.scaleTextSize(ViewIds.note_label);
		scaler.scaleTextSize(ViewIds.save_label);
		scaler.scaleTextSize(ViewIds.cancel_label);

		// Snapshot will go first on full screen (portrait) state.
		snapshotLayoutParams = snapshotView.getLayoutParams();
		
		// Adjust loading screen to the snapshot's size.
		View small = findViewById(ViewIds.snapshot_placeholder);
		// The placeholder gets the snapshot's scaled width and height, so switching between it and
		// the image does not shift the layout.
		ViewGroup.LayoutParams lp = small.getLayoutParams();
		lp.width = snapshotLayoutParams.width;
		lp.height = snapshotLayoutParams.height;
		small.setLayoutParams(lp);
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// When no free saves are left (0 or fewer), the screen closes before any view or map is
		// touched.
		int freeParkingsCount = PriceFetcher.getStoredCount(this);
		
		if (freeParkingsCount <= 0) {
			finish();
		} else {
			// Kept across resumes, so a note or meter set before the camera round trip stays.
			if (parkingRecord == null)
				parkingRecord = new ParkingData();
			// Reset on every resume, including the return from the camera, so the start time is
			// when the user last came back to this screen.
			parkingRecord.savedTime = System.currentTimeMillis();

			startTimeView.setText(DateUtils.formatDateTime(this, parkingRecord.savedTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM));
			
			// For example, 3 shows "3" with its row visible. 20000 sets the ∞ sign, but the next
			// line hides the whole row.
			remainingView.setText(freeParkingsCount > 10000 ? "\u221e" : Integer.toString(freeParkingsCount));
			findViewById(ViewIds.remaining_count_layout).setVisibility(freeParkingsCount <= 10000 ? View.VISIBLE : View.GONE);
			
			List<Overlay> overlays = mapView.getOverlays();
			locationOverlay = new MyLocationOverlay(this, mapView);
			locationOverlay.enableMyLocation();
			overlays.add(locationOverlay);

			// runOnFirstFix returns true only when a fix already exists and the task ran at once.
			// Otherwise the task is queued and the map starts hidden.
			boolean locFound = locationOverlay.runOnFirstFix(new MapCenterTask(this));
			mapView.setVisibility(locFound ? View.VISIBLE : View.GONE);

			runEndTime = 0;
			if (getIntent().getExtras() != null) {
				runEndTime = getIntent().getExtras().getLong("RunEndTime");
			}
			
			if (!snapshotCaptured) {
				// Reuse the existing snapshot after a run, or if it was taken just now.
				boolean process = runEndTime > 0;
				File tempFile = getSnapshotFile(true);

				// lastModified gives 0 for a missing file, so without a run only a photo written
				// within 5 s is used. For example, 3 s old is shown and 10 s old is not. After a
				// run the file is tried at any age.
				if (tempFile != null && (process || Math.abs(System.currentTimeMillis() - tempFile.lastModified()) <= 5000L)) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
					// and returns no bitmap.
					BitmapFactory.decodeFile(tempFile.getPath(), options);

					// Only the bounds were decoded above, so no pixel memory is used yet. A file
					// larger than 1000 px on its longer side, missing or not an image (sizes -1)
					// is never loaded here.
					if (options.outWidth > 0 && Math.max(options.outWidth, options.outHeight) <= 1000) {
						// Landscape when wider than tall. This may replace snapshotLayoutParams,
						// which is why they are applied just below.
						updateOrientation(options.outWidth > options.outHeight);
						// Force loading fresh replacing of the same file.
						snapshotView.setImageURI(null);
						snapshotView.setImageURI(Uri.fromFile(tempFile));
						snapshotView.setLayoutParams(snapshotLayoutParams);
						snapshotView.setVisibility(View.VISIBLE);
						findViewById(ViewIds.snapshot_hint).setVisibility(View.GONE);
					}
				}
			} else {
				// The processed bitmap from onActivityResult is already on screen, so this resume
				// skips the file once and clears the flag.
				snapshotCaptured = false;
			}

			// The photo counts as portrait when its frame is taller than wide.
			parkingRecord.portrait = snapshotLayoutParams.width < snapshotLayoutParams.height;

			// First, call the dialog closed to display the time the countdown is set.
			onMeterDialogClosed();
			// Then, update and show the notes.
			onNoteDialogClosed();
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Sets the enter and exit animations for the transition away from this screen.
		overridePendingTransition(AnimIds.transitionEnter, AnimIds.transitionExit);

		// Null when onResume finished the screen before creating the overlay.
		if (locationOverlay != null) {
			locationOverlay.disableMyLocation();
		}
	}


	@Override
	public final void onMeterDialogClosed() {
		// Any expiry above 0 counts as set. A new controller is built on each call so the expiry
		// button swaps to the matching pair of images.
		if (parkingRecord != null && parkingRecord.expiryTime > 0) {
			endTimeView.setText(DateUtils.formatDateTime(this, parkingRecord.expiryTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM));
			new ImageButtonController(this, this, ViewIds.expiry_button, DrawableIds.expiry_set_button_normal, DrawableIds.expiry_set_button_pressed);
		} else {
			endTimeView.setText(StringIds.expiry_not_set);
			new ImageButtonController(this, this, ViewIds.expiry_button, DrawableIds.expiry_button_normal, DrawableIds.expiry_button_pressed);
		}
	}
	

	@Override
	public final void onNoteDialogClosed() {
		// Shows the note text and the edit button when a note exists; otherwise shows the no-note
		// text and the add button.
		if (hasNote()) {
			statusView.setText(parkingRecord.note);
			statusView.setTextColor(getResources().getColor(ColorIds.note_text));
			statusDetailView.setText(StringIds.edit_note_hint);
			addNoteButton.setVisible(false);
			editNoteButton.setVisible(true);
		} else {
			statusView.setText(StringIds.no_note);
			statusView.setTextColor(getResources().getColor(ColorIds.no_note_text));
			statusDetailView.setText(StringIds.add_note_hint);
			addNoteButton.setVisible(true);
			editNoteButton.setVisible(false);
		}
	}

	
	private boolean hasNote() {
		// An empty note, or one equal to the localized no_note text, counts as no note.
		return (parkingRecord.note != null && !parkingRecord.note.equals("") && !parkingRecord.note.equals(getString(StringIds.no_note)));
	}
	

	@Override
	public final void onSaveWithoutLocation() {
		// getMyLocation may still be null here; saveParking then leaves the coordinates as they
		// were and saves anyway.
		if (saveParking(locationOverlay.getMyLocation())) {
			finish();
		}
	}


	@Override
	public final void onParkingChoice(boolean openLocatorAfterSaving) {
		// Deletes the temporary snapshot so a later resume cannot reload it. testOnly keeps
		// storage problems silent on this path.
		File tempFile = getSnapshotFile(true);
		if (tempFile != null && tempFile.exists()) {
			tempFile.delete();
		}
		
		// Event tracking.
		TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.saveParkingDataName, TrackingLabels.cancelName);
		FlurryAgent.logEvent(TrackingLabels.saveCanceledName);

		finish();
	}


	public void onClick(View view) {
		int id = view.getId();
		
		if (id == ViewIds.photo_button || id == ViewIds.snapshot_image) {
			// On a storage problem getSnapshotFile(false) shows its dialog and returns null, so
			// the camera is not started.
			File snapshot = getSnapshotFile(false);

			if (snapshot != null) {
				Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full-size photo to the temporary file
				// that onActivityResult and saveParking read. onActivityResult does not check
				// request code 1.
				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(snapshot));
				startActivityForResult(photoIntent, 1);
			}
		}
		else if (id == ViewIds.note_button || id == ViewIds.note_edit_button) {
			// The same two buttons open either the add or the edit dialog, chosen by hasNote.
			showDialog(hasNote() ? ViewIds.dialog_edit_note : ViewIds.dialog_add_note);
		}
		else if (id == ViewIds.expiry_button) {
			// An expiry above 0 opens the edit dialog; otherwise the set dialog opens.
			showDialog(parkingRecord.expiryTime > 0 ? ViewIds.dialog_edit_meter : ViewIds.dialog_set_meter);
		} 
		else if (id == ViewIds.credits_button) {
			TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, "");
			FlurryAgent.logEvent(TrackingLabels.getCreditsTagName);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, GetCreditsActivity.class.getName());
			startActivity(intent);
		}
		else if (id == ViewIds.save_button) {
			// Without a fix the no-location dialog is shown; continuing from it reaches
			// onSaveWithoutLocation.
			GeoPoint gp = locationOverlay.getMyLocation();
			
			if (gp == null) {
				showDialog(ViewIds.dialog_no_location);
			} else if (saveParking(gp)) {
				finish();
			}
		}
		else if (id == ViewIds.cancel_button || id == ViewIds.title_back_icon) {
			// The cancel button and the back icon go through onBackPressed, so they get the same
			// confirmation after a run.
			onBackPressed();
		}
	}

	/**
	 * Saves the parking, if set.
	 * 
	 * @param gp	Geopoint to save (this can be null).
	 * @return		Whether the geopoint was saved or not.
	 */
	private boolean saveParking(GeoPoint gp) {
		if (gp != null) {
			// Converts microdegrees to degrees, for example 40416775 / 1E06 = 40.416775.
			parkingRecord.latitude = gp.getLatitudeE6() / 1E06; 
			parkingRecord.longitude = gp.getLongitudeE6() / 1E06;
		}

		// If external storage is unusable, a dialog is shown and false is returned without saving
		// anything, even when no photo was taken.
		File tempFile = getSnapshotFile(false);
		boolean saved = false;

		if (tempFile != null) {
			// adoptSnapshot reports the outcome. Any status not named in the cases below falls to
			// default and counts as success.
			ParkingSaveStatus parkingSaveStatus = parkingRecord.adoptSnapshot(tempFile);

			switch (parkingSaveStatus) {
				case SDNotMounted:
					showDialog(ViewIds.dialog_sd_not_mounted);
					TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.saveParkingDataName, TrackingLabels.sdNotMountedName);
					FlurryAgent.logEvent(TrackingLabels.sdNotMountedTagName);
					break;
		
				case FolderCreationFailed:
					showDialog(ViewIds.dialog_folder_creation_failed);
					TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.saveParkingDataName, TrackingLabels.folderCreationFailedName);
					FlurryAgent.logEvent(TrackingLabels.folderCreationFailedTagName);
					break;
		
				case ErrorSavingSnapshot:
				case Exception:
				case ErrorSavingData:
					showDialog(ViewIds.dialog_save_error);
					TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.saveParkingDataName, TrackingLabels.saveFailedName);
					FlurryAgent.logEvent(TrackingLabels.errorName);
					break;
		
				default: 
					// Only a successful save uses up one of the stored free saves.
					PriceFetcher.decrementStoredCount(this);
		
					// Whether the temporary file still exists after adoptSnapshot picks the
					// with-snapshot or without-snapshot tracking label.
					if (tempFile.exists()) {
						TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.saveParkingDataName, TrackingLabels.withSnapshotName);
						FlurryAgent.logEvent(TrackingLabels.savedWithSnapshotName);
					} else {
						TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.saveParkingDataName, TrackingLabels.withoutSnapshotName);
						FlurryAgent.logEvent(TrackingLabels.savedWithoutSnapshotName);
					}
		
		        	// An alarm is set only when a meter expiry was chosen.
		        	if (parkingRecord.expiryTime > 0) {
						AlarmTimeDialog.setSystemAlarm(this, parkingRecord);
					}
		        	
		        	// After a run, a notification is shown if the "parking_notification"
		        	// preference is on (default true). If "ask_autosave_parking" is on, the
		        	// question dialog opens and false is returned so the screen stays open.
		        	if (runEndTime > 0) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
						if (settings.getBoolean("parking_notification", true)) {
							ServiceNotifier.showCarLocatorNotification(this, 
									(NotificationManager)getSystemService(NOTIFICATION_SERVICE), runEndTime);
						}
						
			        	if (settings.getBoolean("ask_autosave_parking", true)) {	
			        		showDialog(ViewIds.dialog_ask_autosave);
			        	} else {
			        		saved = true;
			        	}
		        	} else {
		        		saved = true;
		        	}
					break;
			}
		}
		// True only for a successful save with no autosave question pending; the callers finish
		// the screen only then.
		return saved;
	}
	
	/**
	 * Returns the fixed temporary file as a File, which may not exist yet. Returns null when
	 * storage is not mounted or the folder cannot be created. testOnly suppresses the error
	 * dialogs.
	 */
	private File getSnapshotFile(boolean testOnly) {
		File tempFile = null;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (!testOnly) {
				showDialog(ViewIds.dialog_sd_not_mounted);
			}
		} else {
			// Stored on the SD card under the app's Android data directory.
			File path = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.torvoDor/Parkings");

			// mkdirs is tried only when the folder is missing, so an existing folder never counts
			// as a failure.
			if (!path.exists() && !path.mkdirs()) {
				if (!testOnly) {
					showDialog(ViewIds.dialog_folder_creation_failed);
				}
			} else {
				tempFile = new File(path, "tempsnapshot.jpg");
			}
		}
		return tempFile;
	}

	@Override
	public void onBackPressed() {
		// Ask before discarding the parking only after a run, unless that question was turned off.
		if (runEndTime > 0 && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ask_dont_save_parking", true)) {
			showDialog(ViewIds.dialog_ask_dont_save);
		} else {
			onParkingChoice(false);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Android caches a dialog after its first creation; onPrepareDialog rebinds it to the
		// current record every time it is shown.
		return dialogFactory.createDialog(id);
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		dialogFactory.bindDialog(id, dialog, parkingRecord);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This was invoked directly from the Camera application,
		// so it creates a temporary file on the SD Card gallery.
		super.onActivityResult(requestCode, resultCode, data);

		// The camera may also add the photo to the MediaStore. The last row of the unsorted query
		// is deleted when its DATE_TAKEN is under 5 s from now; for example, taken 2 s ago is
		// deleted.
		if (resultCode == RESULT_OK) {
			String[] projection = new String[]{ MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DATE_TAKEN };
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = null;

			try {
				if (contentUri != null) {
					cursor = managedQuery(contentUri, projection, null, null, null); 
				}

				if (cursor != null && cursor.moveToLast()) {
					long lastTime = cursor.getLong(1);

					if (Math.abs(System.currentTimeMillis() - lastTime) < 5000L) {
						getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + cursor.getString(0), null);
					}
				}

			} catch (Exception e) {
				// Ignored; the gallery copy just stays there.
			} finally {
				if (cursor != null) {
					// The query came from managedQuery, so the cursor is deactivated here instead
					// of being closed.
					cursor.deactivate();
				}
			}

			// Get real picture I just took, to process it.
			File tempFile = getSnapshotFile(false);

			if (tempFile != null) { 
				// Null on failure, which leaves the previous image and the flag unchanged.
				Bitmap processedSnapshot = processSnapshot(tempFile);

				if (processedSnapshot != null) {
					snapshotView.setImageBitmap(processedSnapshot);
					snapshotView.setLayoutParams(snapshotLayoutParams);
					snapshotView.setVisibility(View.VISIBLE);
					findViewById(ViewIds.snapshot_hint).setVisibility(View.GONE);
					// Stops the following onResume from reloading the file over this bitmap.
					snapshotCaptured = true;
				}
			}
		}
	}


	/**
	 * Decodes the photo, fixes its rotation from EXIF, crops it, overwrites the same file as JPEG
	 * and returns the bitmap, or null after an error dialog.
	 */
	private Bitmap processSnapshot(File photoFile) {
		Bitmap source,  dest = null;

		try {
			// Decode a downsampled copy of the photo.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decodes at a quarter of each side, for example 3264x2448 becomes 816x612.
			opts.inSampleSize = 4;
			// A file that cannot be decoded leaves source null; the getWidth call below then
			// throws and the catch reports it.
			source = BitmapFactory.decodeFile(photoFile.getPath(), opts);

			// First, correct orientation (rotation by exif tags) if needed.
			int rotation = 0;
			ExifInterface exif = new ExifInterface(photoFile.getPath());
			// A missing tag gives ORIENTATION_UNDEFINED. That value and any other one not listed
			// leave the rotation at 0.
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			switch (exifOrientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
			}

			// Crop it to an aspect ratio of at most 1.39 so the whole frame is used for the image.
			int extraWithAddedAspectRatio = (int)(source.getWidth() - (source.getHeight() * 1.39F));
			// For 1024x576, the width excess is 1024 - 800.64 → 223 and the height excess is
			// negative. For 816x612, both excesses are negative.
			int extraHeightWithAddedAspectRatio = (int)(source.getHeight() - (source.getWidth() * 1.39F));
			extraWithAddedAspectRatio = Math.max(0, extraWithAddedAspectRatio);
			// Negative excess means that side is within the 1.39 ratio, so it is clamped to no
			// crop. A 4:3 photo is never cropped.
			extraHeightWithAddedAspectRatio = Math.max(0, extraHeightWithAddedAspectRatio);
			
			// With no crop and no rotation, source is returned as is and no copy is made.
			if (extraWithAddedAspectRatio > 0 || extraHeightWithAddedAspectRatio > 0 || rotation > 0) {
				// First, if it has to be rotated, rotate and crop accordingly.
				if (rotation > 0) {
					Matrix mtx = new Matrix();
					mtx.postRotate(rotation);
					// Half the excess comes off each side, for example x = 111 and width 801 for
					// 1024x576. The matrix rotates that region in the same call.
					dest = Bitmap.createBitmap(source, extraWithAddedAspectRatio / 2, extraHeightWithAddedAspectRatio / 2, 
											source.getWidth() - extraWithAddedAspectRatio, 
											source.getHeight() - extraHeightWithAddedAspectRatio, 
											mtx, false);
				} else {
					dest = Bitmap.createBitmap(source, extraWithAddedAspectRatio / 2, extraHeightWithAddedAspectRatio / 2, 
											source.getWidth() - extraWithAddedAspectRatio, 
											source.getHeight() - extraHeightWithAddedAspectRatio);
				}
				// source is released only when a separate copy was made.
				source.recycle();
			} else {
				dest = source;
			}
			
			// Horizontal when the decoded frame is wider than tall and is not turned a quarter (0 or
			// 180 degrees), or taller than wide and turned 90 or 270 degrees.
			updateOrientation(source.getWidth() > source.getHeight() ? rotation % 180 == 0 : rotation % 180 != 0);

			// Override old file and save it as JPG.
			FileOutputStream fos = new FileOutputStream(photoFile);
			try {
				// Quality 90. Overwriting the same file means later resumes and adoptSnapshot see
				// the processed image.
				dest.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
										
		} catch (Exception e) {
			// Shows the exception text and the snapshot error dialog; returning null keeps the old
			// image on screen.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			showDialog(ViewIds.dialog_snapshot_error);
			dest = null;
		}

		return dest;
	}

	/**
	 * Returns early when the frame already matches the requested orientation. A square frame never
	 * matches, so it is always adjusted.
	 */
	private void updateOrientation(boolean horizontal) {
		if ((horizontal && snapshotLayoutParams.width > snapshotLayoutParams.height) ||
				(!horizontal && snapshotLayoutParams.width < snapshotLayoutParams.height)) {
			// No adjustment needed.
			return;
		}

		// Adjust snapshot's size according to its photo size so it doesn't look over-cropped.
		snapshotLayoutParams = adjustViewForOrientation(ViewIds.snapshot_image, horizontal);
		// The placeholder is resized the same way so it keeps matching the snapshot's size.
		adjustViewForOrientation(ViewIds.snapshot_placeholder, horizontal);
	}
	
	private ViewGroup.LayoutParams adjustViewForOrientation(int viewId, boolean horizontal) {
		View view = findViewById(viewId);
		ViewGroup.MarginLayoutParams snapLp = (ViewGroup.MarginLayoutParams )view.getLayoutParams();
		int origWidth = snapLp.width;

		if (horizontal) {
			// For example, 200x300 becomes 294x247, and dividing back gives 199x299 because the
			// int casts truncate.
			snapLp.width = (int)(snapLp.width * 1.472F);
			snapLp.height = (int)(snapLp.height * 0.8244F);
		} else {
			snapLp.width = (int)(snapLp.width / 1.472F);
			snapLp.height = (int)(snapLp.height / 0.8244F);
		}
		
		// Keep the view centred horizontally.
		snapLp.leftMargin += (origWidth - snapLp.width) / 2;
		// With 200 shrinking to 294, (200 - 294) / 2 = -47 is added to each margin, so the view
		// grows equally on both sides.
		snapLp.rightMargin += (origWidth - snapLp.width) / 2;
		// The frame image is switched to match the new shape.
		view.setBackgroundResource(horizontal ? DrawableIds.snapshot_frame_horizontal : DrawableIds.snapshot_frame_vertical);
		view.setLayoutParams(snapLp);

		return snapLp;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is drawn on this map.
		return false;
	}

}
