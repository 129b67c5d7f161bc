/*
 * Shows the voucher entry screen, or skips it when a voucher was accepted before. A code saved
 * under ask_for_voucher in the default preferences goes straight to the main screen. Otherwise the
 * layout is shown, and submit stays disabled until text is typed. A click starts a
 * VerifyVoucherTask, which calls launchMain on success; launchMain saves the typed code so the
 * next start skips this screen.
 */
package com.torvodor.mysafedrive.voucher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.torvoDor.torvoDor;
import com.norderia.torvoDor.service.DetectorService;

	public class VoucherActivity extends TrackedActivity implements TextWatcher,
			View.OnClickListener {
		private TextView voucherInput;
		private Button submitButton;
		private VerifyVoucherTask verifyTask;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			final String voucherCode = prefs.getString("ask_for_voucher", "");
			// The default returned for a missing key counts as no accepted voucher.
			if (!voucherCode.equals("")) {
				DetectorService.EncodeVoucher(voucherCode, getString(Strings.secret));
				launchMain(voucherCode);
			} else {
				// Android requires requestWindowFeature to run before setContentView.
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);

				setContentView(LayoutIds.mainLayoutId);

				voucherInput = (TextView) findViewById(ViewIds.voucherInputId);
				voucherInput.addTextChangedListener(this);
				voucherInput.setHint(String.format(
						getString(Strings.voucherHint),
						getString(Strings.appName)));
				submitButton = (Button) findViewById(ViewIds.submitButtonId);
				submitButton.setOnClickListener(this);
				submitButton.setEnabled(false);
			}
		}

		@Override
		public void onStart() {
			super.onStart();
			FlurryAgent.onStartSession(this, getString(Strings.flurryKey));
		}

		@Override
		public void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);

			// A cancelled task never reaches onPostExecute, so a stopped screen neither launches
			// the main screen nor shows an error.
			if (verifyTask != null) {
				verifyTask.cancel(true);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty field keeps the button disabled, so an empty code cannot be submitted from
			// it.
			submitButton.setEnabled(s.length() > 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void onClick(View v) {
			// Taps while a check is still running are ignored, because a new task starts only when
			// none exists or the last one finished.
			if (verifyTask == null
					|| verifyTask.getStatus() == AsyncTask.Status.FINISHED) {
				DetectorService.EncodeVoucher(voucherInput.getText().toString(), getString(Strings.secret));
				verifyTask = new VerifyVoucherTask(this);
				verifyTask.execute();
			}
		}

		/**
		 * Stores the entered voucher when called with null, then opens the
		 * main screen and closes this one.
		 */
		public final void launchMain(String voucherCode) {
			// A non-null code is already stored, so only the null path writes it. commit writes
			// synchronously before the main screen starts.
			if (voucherCode == null) {
				String code = ((TextView) findViewById(ViewIds.voucherInputId))
						.getText().toString();
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString("ask_for_voucher", code).commit();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			intent.setClassName(this, torvoDor.class.getName()); 
			this.startActivity(intent);
			finish();
		}
	}
