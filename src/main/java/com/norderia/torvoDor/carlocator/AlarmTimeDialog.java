/*
 * Lets the user pick an hour, a minute and, in 12-hour locales, AM or PM for the parking expiry
 * alarm. The picked time is written into a ParkingData record, and a system alarm is then
 * scheduled or cancelled. Call setAlarmInfo before the user clicks: it presets the pickers and
 * supplies the record, and without it the buttons only dismiss. onClick turns the picked time into
 * its next future occurrence, scheduleAlarm saves it, and on success setSystemAlarm registers a
 * CarLocatorAlarm broadcast with AlarmManager. An expiry time of 0 means no alarm.
 */
package com.norderia.torvoDor.carlocator;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.FontApplier;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.StyleIds;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.ui.ImageButtonController;

import java.util.Calendar;

/**
 * Dialog used to set the time of the parking expiry alarm
 */

public final class AlarmTimeDialog extends Dialog implements View.OnClickListener {
    /**
     * The record whose expiryTime this dialog edits in place; while it is null, clicks change
     * nothing.
     */
    private ParkingData alarmInfo;
    private ValuePicker hourPicker, minutePicker, amPmPicker;
    /**
     * When false, scheduleAlarm still changes expiryTime in memory but neither saves the record
     * nor touches the system alarm.
     */
    private boolean alarmEnabled;

    public AlarmTimeDialog(Context context, boolean hasAlarm, boolean alarmEnabled) {
        super(context, StyleIds.dialogWindow);
        setContentView(LayoutIds.alarmTimeDialog);

        this.alarmEnabled = alarmEnabled;
        // The hour picker gets 23 as its last argument in 24-hour mode and 11 otherwise, matching
        // Calendar.HOUR_OF_DAY (0–23) and Calendar.HOUR (0–11), which are used to read and write
        // the hour.
        boolean use24HourFormat = DateFormat.is24HourFormat(context);
        hourPicker = new ValuePicker(this, ViewIds.hourUpButton, ViewIds.hourDownButton, ViewIds.hourAboveText,
                ViewIds.hourValueText, ViewIds.hourBelowText,
                use24HourFormat ? 23 : 11);
        minutePicker = new ValuePicker(this, ViewIds.minuteUpButton, ViewIds.minuteDownButton, ViewIds.minuteAboveText,
                ViewIds.minuteValueText, ViewIds.minuteBelowText, 59);
        // amPmPicker stays null in 24-hour mode, so later code checks for null or for the 24-hour
        // flag before using it.
        if (use24HourFormat) {
            findViewById(ViewIds.amPmContainer).setVisibility(View.GONE);
        } else {
            amPmPicker = new ValuePicker(this, ViewIds.amPmUpButton, ViewIds.amPmDownButton, ViewIds.amPmAboveText,
                    ViewIds.amPmValueText, ViewIds.amPmBelowText, new String[] {"AM", "PM"});
        }

        new ImageButtonController(this, this, ViewIds.setAlarmButton,
                DrawableIds.positiveButton, DrawableIds.positiveButtonPressed);
        new ImageButtonController(this, this, ViewIds.cancelButton,
                DrawableIds.neutralButton, DrawableIds.neutralButtonPressed);
        TextView textView = (TextView) findViewById(ViewIds.alarmTitleText);
        // hasAlarm decides whether the remove button is wired up and whether the title reads as
        // editing or setting an alarm.
        if (hasAlarm) {
            new ImageButtonController(this, this, ViewIds.removeAlarmButton,
                    DrawableIds.negativeButton, DrawableIds.negativeButtonPressed);
            textView.setText(StringIds.editAlarmTitle);
        } else {
            // With no alarm to remove, the remove area collapses (GONE) in 24-hour mode but keeps
            // its space (INVISIBLE) in 12-hour mode.
            findViewById(ViewIds.removeAlarmLayout).setVisibility(use24HourFormat ?
                View.GONE : View.INVISIBLE);
            textView.setText(StringIds.setAlarmTitle);
        }

        FontApplier fontApplier = new FontApplier(this);
        fontApplier.applyFont(ViewIds.alarmTitleText, true);
        fontApplier.applyFont(ViewIds.setAlarmLabel, false);
        fontApplier.applyFont(ViewIds.cancelLabel, false);
        fontApplier.applyFont(ViewIds.removeAlarmLabel, false);
        fontApplier.applyFont(ViewIds.hourAboveText, false);
        fontApplier.applyFont(ViewIds.hourValueText, false);
        fontApplier.applyFont(ViewIds.hourBelowText, false);
        fontApplier.applyFont(ViewIds.minuteAboveText, false);
        fontApplier.applyFont(ViewIds.minuteValueText, false);
        fontApplier.applyFont(ViewIds.minuteBelowText, false);
        fontApplier.applyFont(ViewIds.amPmAboveText, false);
        fontApplier.applyFont(ViewIds.amPmValueText, false);
        fontApplier.applyFont(ViewIds.amPmBelowText, false);
        // Views that may be hidden, such as AM/PM and remove, are still scaled so they are sized
        // correctly if shown.
        ViewScaler viewScaler = new ViewScaler(this);
        viewScaler.scaleImageView(ViewIds.alarmDialogBackground);
        viewScaler.scaleImageView(ViewIds.alarmDialogFrame);
        viewScaler.scaleImageView(ViewIds.setAlarmButton);
        viewScaler.scaleImageView(ViewIds.removeAlarmButton);
        viewScaler.scaleImageView(ViewIds.cancelButton);
        viewScaler.scaleImageView(ViewIds.hourUpButton);
        viewScaler.scaleImageView(ViewIds.hourDownButton);
        viewScaler.scaleImageView(ViewIds.minuteUpButton);
        viewScaler.scaleImageView(ViewIds.minuteDownButton);
        viewScaler.scaleImageView(ViewIds.amPmUpButton);
        viewScaler.scaleImageView(ViewIds.amPmDownButton);
        viewScaler.scaleMargins(ViewIds.alarmDialogContent);
        viewScaler.scaleMargins(ViewIds.alarmDialogFrame);
        viewScaler.scaleTextSize(ViewIds.alarmTitleText);
        viewScaler.scaleTextSize(ViewIds.setAlarmLabel);
        viewScaler.scaleTextSize(ViewIds.cancelLabel);
        viewScaler.scaleTextSize(ViewIds.removeAlarmLabel);
        viewScaler.scaleTextSize(ViewIds.hourAboveText);
        viewScaler.scaleTextSize(ViewIds.hourValueText);
        viewScaler.scaleTextSize(ViewIds.hourBelowText);
        viewScaler.scaleTextSize(ViewIds.minuteAboveText);
        viewScaler.scaleTextSize(ViewIds.minuteValueText);
        viewScaler.scaleTextSize(ViewIds.minuteBelowText);
        viewScaler.scaleTextSize(ViewIds.amPmAboveText);
        viewScaler.scaleTextSize(ViewIds.amPmValueText);
        viewScaler.scaleTextSize(ViewIds.amPmBelowText);
    }

    /**
     * Presets the pickers from the stored expiry time, or from the current time when it is 0. For
     * example, an expiry of 17:45 in 12-hour mode gives hour 5, minute 45 and AM/PM index 1.
     */
    public final void setAlarmInfo(Context context, ParkingData alarmInfo) {
        this.alarmInfo = alarmInfo;
        Calendar calendar = Calendar.getInstance();
        if (alarmInfo.expiryTime > 0) calendar.setTimeInMillis(alarmInfo.expiryTime);
        hourPicker.setCurrentValue(calendar.get(DateFormat.is24HourFormat(context) ? Calendar.HOUR_OF_DAY : Calendar.HOUR));
        minutePicker.setCurrentValue(calendar.get(Calendar.MINUTE));
        if (amPmPicker != null)
            amPmPicker.setCurrentValue(calendar.get(Calendar.AM_PM) == Calendar.AM ? 0 : 1);
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.setAlarmButton) {
            boolean use24HourFormat = DateFormat.is24HourFormat(getContext());
            Calendar calendar = Calendar.getInstance();
            // The calendar starts at now, so the date stays today and only the time fields are
            // replaced; zeroing seconds and milliseconds makes the alarm fall exactly on the
            // minute.
            calendar.set(use24HourFormat ? Calendar.HOUR_OF_DAY : Calendar.HOUR, hourPicker.getCurrentValue());
            calendar.set(Calendar.MINUTE, minutePicker.getCurrentValue());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // In 12-hour mode, Calendar.HOUR together with AM_PM fixes the hour of day; for
            // example, 7 with PM gives 19:00.
            if (!use24HourFormat)
                calendar.set(Calendar.AM_PM, amPmPicker.getCurrentValue() == 0 ? Calendar.AM : Calendar.PM);
            long calendarTime = calendar.getTimeInMillis();
            long currentTime = System.currentTimeMillis();
            // A time already past today is moved to tomorrow. For example, at 22:30 a choice of
            // 07:00 gives today 07:00, which is earlier than now, so the alarm becomes 07:00 the
            // next day.
            if (calendarTime < currentTime) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendarTime = calendar.getTimeInMillis();
            }
            scheduleAlarm(calendarTime);
        } else if (id == ViewIds.removeAlarmButton)
            scheduleAlarm(0);
        // Every click, including cancel, closes the dialog.
        dismiss();
    }

    /**
     * If saving fails, expiryTime is rolled back to its previous value so the in-memory record
     * keeps the last saved alarm, and a toast is shown.
     */
    private void scheduleAlarm(long calendarTime) {
        if (alarmInfo != null) {
            long originalExpiryTime = alarmInfo.expiryTime;
            alarmInfo.expiryTime = calendarTime;
            if (alarmEnabled) {
                if (alarmInfo.saveParking() == ParkingSaveStatus.AllOK)
                    setSystemAlarm(getContext(), alarmInfo);
                else {
                    alarmInfo.expiryTime = originalExpiryTime;
                    Toast.makeText(getContext(), StringIds.saveParkingError, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The PendingIntent always targets CarLocatorAlarm with request code 0, so each call addresses
     * one shared alarm. FLAG_UPDATE_CURRENT refreshes the ParkingTime extra, AlarmManager.set
     * replaces any earlier alarm for that intent, and cancel removes it. RTC_WAKEUP fires at
     * wall-clock time even while the device sleeps.
     */
    public static void setSystemAlarm(Context context, ParkingData alarmInfo) {
        Intent intent = new Intent(context, CarLocatorAlarm.class);
        intent.putExtra("ParkingTime", alarmInfo.savedTime);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmInfo.expiryTime > 0)
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmInfo.expiryTime, pendingIntent);
        else
            alarmManager.cancel(pendingIntent);
    }
}
