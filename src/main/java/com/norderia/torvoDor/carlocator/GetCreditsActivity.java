/*
 * Shows a credits screen with back, share and buy buttons, setting fonts and scaling its views on
 * create and filling in a stored price on each resume. Clicks arrive in onClick, which tells the
 * buttons apart by view id. Share sends a referral link built from the user id, buy opens a store
 * URI taken from resources, and the back area closes the screen. Share, buy and the hardware back
 * key each log an event to both TrackingLabels and FlurryAgent before acting.
 */
package com.norderia.torvoDor.carlocator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.norderia.torvoDor.AnimIds;
import com.norderia.torvoDor.DrawableIds;
import com.norderia.torvoDor.FontApplier;
import com.norderia.torvoDor.LayoutIds;
import com.norderia.torvoDor.StringIds;
import com.norderia.torvoDor.TrackingLabels;
import com.norderia.torvoDor.ViewIds;
import com.norderia.torvoDor.ViewScaler;
import com.norderia.torvoDor.service.DetectorService;
import com.norderia.torvoDor.ui.ImageButtonController;

public class GetCreditsActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set before the button controllers, fonts and scaling below, which all
        // refer to its views by id.
        setContentView(LayoutIds.getCredits);

        // onClick finishes on ViewIds.backButtonArea rather than ViewIds.backButton, so back
        // clicks are expected from the area view passed here.
        new ImageButtonController(this, this, ViewIds.backButton,
            DrawableIds.backButtonNormal, DrawableIds.backButtonPressed, ViewIds.backButtonArea);

        new ImageButtonController(this, this, ViewIds.shareButton, DrawableIds.parkingShareButtonNormal, DrawableIds.parkingShareButtonPressed);

        new ImageButtonController(this, this, ViewIds.buyButton, DrawableIds.buyButtonNormal, DrawableIds.buyButtonPressed);

        FontApplier fontApplier = new FontApplier(this, true);
        fontApplier.applyFont(ViewIds.creditsTitle, true);
        fontApplier.applyFont(ViewIds.creditsDescription, false);
        fontApplier.applyFont(ViewIds.creditsShareText, false);
        fontApplier.applyFont(ViewIds.creditsBuyText, false);
        fontApplier.applyFont(ViewIds.creditsPriceLabel, false);
        fontApplier.applyFont(ViewIds.creditsPrice, true);

        ViewScaler viewScaler = new ViewScaler(this);
        viewScaler.scaleView(ViewIds.creditsHeader);
        viewScaler.scaleImageView(ViewIds.backButton);
        viewScaler.scaleImageView(ViewIds.creditsLogo);
        viewScaler.scaleImageView(ViewIds.shareButton);
        viewScaler.scaleImageView(ViewIds.buyButton);
        viewScaler.scaleMargins(ViewIds.creditsTopLayout);
        viewScaler.scaleMargins(ViewIds.creditsBottomLayout);
        viewScaler.scaleMargins(ViewIds.shareButton);
        viewScaler.scaleMargins(ViewIds.buyButton);
        viewScaler.scaleMargins(ViewIds.creditsPrice);
        viewScaler.scaleTextSize(ViewIds.creditsTitle);
        viewScaler.scaleTextSize(ViewIds.creditsDescription);
        viewScaler.scaleTextSize(ViewIds.creditsShareText);
        viewScaler.scaleTextSize(ViewIds.creditsBuyText);
        viewScaler.scaleTextSize(ViewIds.creditsPriceLabel);
        viewScaler.scaleTextSize(ViewIds.creditsPrice);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The price is read here rather than in onCreate, so a price stored while the screen was
        // away shows when it returns.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing or zero price keeps the layout's own text, and a stored 1.5 shows as $1.5
        // using Float.toString formatting.
        float price = preferences.getFloat("price", 0f);
        if (price > 0f) {
            ((TextView) findViewById(ViewIds.creditsPrice)).setText("$" + Float.toString(price));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the custom enter and exit animations to the transition that takes this screen
        // away.
        overridePendingTransition(AnimIds.transitionEnter, AnimIds.transitionExit);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == ViewIds.shareButton) {
            TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, TrackingLabels.shareName);
            FlurryAgent.logEvent(TrackingLabels.shareTagName);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String uid = DetectorService.getUserId(this, preferences);
            // The user id goes into the uid parameter as hex from xorHexEncode, with two digits
            // per character.
            String link = "http://refer.carapp.example/?uid=" + xorHexEncode(uid);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
            intent.putExtra(Intent.EXTRA_TEXT, link);
            // Wrapping the send intent in a chooser asks which app to share with.
            startActivity(Intent.createChooser(intent, getString(StringIds.shareChooserTitle)));
        } else if (id == ViewIds.buyButton) {
            TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, TrackingLabels.buyName);
            FlurryAgent.logEvent(TrackingLabels.buyTagName);

            String storeId = getString(StringIds.buyCreditsUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeId)));
        } else if (id == ViewIds.backButtonArea) {
            // Unlike onBackPressed, closing through the back area logs no cancel event.
            finish();
        }
    }

    // XORs each character with the key and appends the low byte as two hex digits
    private static String xorHexEncode(String a) {
        String result = "";
        // The key repeats every key.length characters, so character 9 uses key[1]. The mask keeps
        // only the low byte, and an empty input yields an empty string.
        for (int i = 0; i < a.length(); i++)
            result += String.format("%02X", (a.charAt(i) ^ key[i % key.length]) & 0xff);
        return result;
    }

    /**
     * Eight entries, applied cyclically by xorHexEncode.
     */
    private static final int[] key = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    @Override
    public void onBackPressed() {
        TrackingLabels.trackEvent(TrackingLabels.carLocatorName, TrackingLabels.getCreditsName, TrackingLabels.cancelName);
        FlurryAgent.logEvent(TrackingLabels.cancelTagName);
        finish();
    }

}
