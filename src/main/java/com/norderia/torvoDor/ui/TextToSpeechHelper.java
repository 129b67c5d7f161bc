/*
 * Leads the user toward a working text-to-speech narrator through system screens and dialogs, with
 * one has_tts preference as its memory. checkTtsData either opens accessibility settings directly
 * or launches the engine's data check for a result under request code 12321. handleOption takes a
 * result code and then prompts to enable the narrator or to install voice data, and onClick serves
 * the buttons of both prompts.
 */
package com.norderia.torvoDor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.ContextThemeWrapper;

import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.TrackingLabels;

public final class TextToSpeechHelper implements DialogInterface.OnClickListener {
    private Activity activity;

    public TextToSpeechHelper(Activity activity) {
        this.activity = activity;
    }

    public final void checkTtsData() {
        // has_tts becomes true only in handleOption, once the enable-narrator prompt has been
        // shown.
        boolean hasTts = PreferenceManager.getDefaultSharedPreferences(
                activity).getBoolean("has_tts", false);

        if (hasTts) {
            openAccessibilitySettings();
        } else {
            try {
                Intent checkIntent = new Intent();
                checkIntent
                        .setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                activity.startActivityForResult(checkIntent, 12321);
            } catch (Exception ex) {
                // Any failure to launch the check, such as no activity handling the intent, shows
                // an unavailable message with a plain OK button.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(activity,
                                StyleIds.alertDialogTheme));

                builder.setMessage(StringIds.ttsUnavailable);
                builder.setNeutralButton(StringIds.ok, null);

                builder.show();
            }
        }
    }

    // Handles the result code of the TTS data check
    public final boolean handleOption(int option) {
        // Option 1 with has_tts set opens settings and returns true; the first time it shows the
        // prompt and sets has_tts, so later calls skip it. Option 0 does nothing, any other value
        // asks to install voice data, and every path but the direct opening returns false.
        if (option == 1) {
            boolean hasTts = PreferenceManager.getDefaultSharedPreferences(
                    activity).getBoolean("has_tts", false);

            if (hasTts) {
                openAccessibilitySettings();
                return true;
            } else {
                TrackingLabels.trackEvent(TrackingLabels.settingsScreenName,
                        TrackingLabels.narratorName,
                        TrackingLabels.askToOpenAccessibilityName);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(activity,
                                StyleIds.alertDialogTheme));

                builder.setMessage(StringIds.enableNarratorMessage);
                builder.setNeutralButton(StringIds.ok, this);

                builder.show();

                // Saved right after the dialog is shown, so has_tts is set whether or not the user
                // presses OK.
                PreferenceManager
                        .getDefaultSharedPreferences(activity)
                        .edit()
                        .putBoolean("has_tts", true)
                        .commit();
            }
        } else if (option != 0) {
            TrackingLabels.trackEvent(TrackingLabels.settingsScreenName,
                    TrackingLabels.narratorName,
                    TrackingLabels.askToInstallTtsName);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(activity, StyleIds.alertDialogTheme));

            builder.setMessage(StringIds.installTtsMessage);
            builder.setPositiveButton(StringIds.yes, this);
            // No has no listener and only closes the dialog.
            builder.setNegativeButton(StringIds.no, null);

            builder.show();
        }

        return false;
    }

    private void openAccessibilitySettings() {
        TrackingLabels.trackEvent(TrackingLabels.settingsScreenName,
                TrackingLabels.narratorName,
                TrackingLabels.openAccessibilityName);

        Intent settingsIntent = new Intent();
        settingsIntent
                .setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        activity.startActivity(settingsIntent);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each prompt wires one button to this listener, Yes as positive on the install prompt and
        // OK as neutral on the narrator prompt, so which alone tells them apart.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            TrackingLabels.trackEvent(TrackingLabels.settingsScreenName,
                    TrackingLabels.narratorName,
                    TrackingLabels.installTtsName);

            Intent installIntent = new Intent();
            installIntent
                    .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            activity.startActivity(installIntent);
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            openAccessibilitySettings();
            break;
        }
    }
}
