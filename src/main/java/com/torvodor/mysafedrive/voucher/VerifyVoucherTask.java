/*
 * Runs the server permission check for an entered voucher off the main thread. A progress dialog
 * shows first, and the request is sent in the background with the stored user id and app version.
 * The result then either opens the main screen through the activity or shows an error dialog. The
 * activity keeps one task at a time and cancels it when it stops.
 */
package com.torvodor.mysafedrive.voucher;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import com.norderia.torvoDor.data.PermissionData;
import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.service.ServerConnection;

	public final class VerifyVoucherTask extends
			AsyncTask<Object, Object, PermissionData> {
		private final ServerConnection service;
		private final ProgressDialog progressDialog;
		private final AlertDialog.Builder errorDialogBuilder;
		private final VoucherActivity activity;
		private final String deviceKey;
		private final String deviceId;

		public VerifyVoucherTask(VoucherActivity activity) {
			this.activity = activity;
			this.service = new ServerConnection(activity);

			this.progressDialog = new ProgressDialog(activity);
			progressDialog.setCanceledOnTouchOutside(false);

			this.errorDialogBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(activity, ThemeIds.themeId));
			// Both values are read once when the task is built, so a later preference change does
			// not alter this request.
			this.deviceKey = DetectorService.getUserId(activity, PreferenceManager
					.getDefaultSharedPreferences(activity));

			this.deviceId = DetectorService.getAppVersion(activity);
		}

		@Override
		protected final void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected final PermissionData doInBackground(Object... args) {
			// The second argument is always empty and the last always false; a null return is
			// reported later as a network error.
			return service.requestPermissionData(deviceKey, "", deviceId, false);
		}

		@Override
		protected final void onPostExecute(PermissionData permission) {
			progressDialog.dismiss();
			boolean launch = false;
			// The checks run in order: null first, then noLicense, which outranks granted. Only a
			// result that is granted and has no noLicense flag launches the main screen.
			if (permission == null) {
				showMessage(activity.getString(Strings.networkError));
			} else if(permission.noLicense) {
				showMessage(activity.getString(Strings.noLicenseMessage));
			}
			else if(!permission.granted) {
					showMessage(String.format(
							activity.getString(Strings.invalidVoucherFormat),
							activity.getString(Strings.appName)));
			} else {
				launch = true;
			}

			if (launch) {
				// Passing null makes launchMain save the typed voucher before it opens the main
				// screen.
				activity.launchMain(null);
			}
		}

		@Override
		protected final void onCancelled() {
			progressDialog.dismiss();
		}

		private void showMessage(String text) {
			errorDialogBuilder.setMessage(text);
			errorDialogBuilder
					.setNegativeButton(Strings.close, null);
			try {
				errorDialogBuilder.show();
			} catch (Exception e) {
				// Failures to show the dialog are ignored.
			}
		}
	}
