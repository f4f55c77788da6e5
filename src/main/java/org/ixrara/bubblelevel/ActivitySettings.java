/*
 * Shows and saves the app's settings: each switch writes its new value into the shared
 * SettingsStore and redraws its icon or label. Two entries, ruler calibration and measuring, stay
 * behind a lock until their stored ad counts drop to zero or below. A tap on a lock sets adsState
 * and then shows a loaded interstitial, or waits for onAdLoaded to show it. Closing the ad lowers
 * that count, clears the state, preloads the next ad and redraws the locks. Ads are only set up
 * once the stored consent status is known, and EEA users get a consent form whose completion can
 * start them.
 */
package org.ixrara.bubblelevel;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ActivitySettings extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private SwitchButton switchAccuracy;
    private SwitchButton switchSound;
    private SwitchButton switchShowRuler;
    private SwitchButton switchEconomic;
    private TextView textMeasure;
    private SwitchButton switchMeasurement;

    private InterstitialAd adsInterstitial = null;
    private ConsentManager consentHelper = null;
    private boolean consentFormShowing = false;

    private SettingsStore settings = null;

    /**
     * Names the locked feature waiting for an ad, if any; only one can wait at a time, since both
     * onAds methods require NO_ADS before setting it.
     */
    private enum AdsState {
        NO_ADS,
        ADS_CALIBRATION,
        ADS_MEASURE,
    }
    private AdsState adsState = AdsState.NO_ADS;

    /**
     * Sets the switch only when it differs from the value, then shows the on or off drawable in
     * the ImageView found by iconId.
     */
    private void updateSwitchIcon(boolean checked, SwitchButton switchButton, int iconId, int checkedIcon, int uncheckedIcon) {
        if (checked != switchButton.isChecked()) {
            switchButton.setChecked(checked);
        }
        ImageView imageView = findViewById(iconId);
        imageView.setImageResource(checked ? checkedIcon : uncheckedIcon);
    }

    /**
     * Builds the interstitial only when some feature still needs ads and consent is known;
     * otherwise adsInterstitial stays null, which showAdOrUnlock and the consent callback test
     * for. For example, counts 0 and 0 return at once, and counts 3 and 0 with UNKNOWN status also
     * return.
     */
    private void setupAds() {
        if ((settings.getAdsCalibrationRuler() <= 0) && (settings.getAdsMeasure() <= 0)) {
            return;
        }
        if (settings.getConsentStatus() == ConsentStatus.UNKNOWN) {
            return;
        }

        adsInterstitial = new InterstitialAd(this);
        adsInterstitial.setAdUnitId(getString(R.string.admob_ads_id));
        adsInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A watched ad counts against the ads still needed to unlock the feature
                switch (adsState) {
                    case ADS_CALIBRATION:
                        settings.setAdsCalibrationRuler(settings.getAdsCalibrationRuler() - 1); break;
                    case ADS_MEASURE:
                        settings.setAdsMeasure(settings.getAdsMeasure() - 1); break;
                }
                // Clearing the state before the next load leaves that preloaded ad unshown until
                // the next tap, since onAdLoaded only shows an ad while a feature is waiting.
                adsState = AdsState.NO_ADS;
                loadAdRequest();
                updateLockViews();
            }
            @Override
            public void onAdLoaded() { if (adsState != AdsState.NO_ADS) adsInterstitial.show(); }
        });
        loadAdRequest();
    }

    /**
     * Sets both the label and the switch from the stored unit, so onCreate can use it to show the
     * saved value; a checked switch means inch, and any other unit leaves both untouched.
     */
    private void updateMeasurementUnit() {
        if (settings.getCommonMeasure() == Unit.INCH) {
            textMeasure.setText(getString(R.string.inch));
            switchMeasurement.setChecked(true);
        } else if (settings.getCommonMeasure() == Unit.CM) {
            textMeasure.setText(getString(R.string.cm));
            switchMeasurement.setChecked(false);
        }
    }

    private void loadAdRequest() {
        if ((settings.getAdsCalibrationRuler() <= 0) && (settings.getAdsMeasure() <= 0)) {
            return;
        }
        AdRequest ad;
        // Only the two known consent answers build a request; any other status returns without
        // loading, so no ad arrives.
        switch (settings.getConsentStatus()) {
            case PERSONALIZED:
                ad = new AdRequest.Builder().build();
                break;
            case NON_PERSONALIZED:
                Bundle extras = new Bundle();
                // The npa extra set to 1 asks AdMob for non-personalized ads, matching the consent
                // the user gave.
                extras.putString("npa", "1");
                AdRequest.Builder adRequest = new AdRequest.Builder();
                adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                ad = adRequest.build();
                break;
            default: return;
        }
        adsInterstitial.loadAd(ad);
    }

    /**
     * With no ad ready, the lock views are redrawn so the waiting feature's progress bar appears,
     * and onAdLoaded shows the ad later.
     */
    private void showAdOrUnlock() {
        if (adsInterstitial != null && adsInterstitial.isLoaded()) {
            adsInterstitial.show();
        } else {
            updateLockViews();
        }
    }

    /**
     * Keep stops code shrinking from removing this method. It acts only when no ad is pending and
     * measuring still needs ads, so repeated taps while waiting do nothing.
     */
    @Keep
    public void onAdsMeasure() {
        if ((adsState == AdsState.NO_ADS) && (settings.getAdsMeasure() > 0)) {
            adsState = AdsState.ADS_MEASURE;
            showAdOrUnlock();
        }
    }

    /**
     * Same rule as onAdsMeasure, applied to the ruler calibration count.
     */
    @Keep
    public void onAdsCalibration() {
        if ((adsState == AdsState.NO_ADS) && (settings.getAdsCalibrationRuler() > 0)) {
            adsState = AdsState.ADS_CALIBRATION;
            showAdOrUnlock();
        }
    }

    /**
     * Each feature shows its lock while its count is above zero, and its real entry once the count
     * is zero or below. The progress bar is only touched while locked. For example, calibration
     * count 2 with ADS_CALIBRATION shows the lock and spinner, while count 0 hides the lock and
     * shows calibration_ruler.
     */
    private void updateLockViews() {
        int calibrationAds = settings.getAdsCalibrationRuler();
        int measureAds = settings.getAdsMeasure();

        findViewById(R.id.calibration_ruler_lock).setVisibility(calibrationAds > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.calibration_ruler).setVisibility(calibrationAds > 0 ? View.GONE : View.VISIBLE);
        if (calibrationAds > 0) {
            if (adsState == AdsState.ADS_CALIBRATION) {
                findViewById(R.id.progressbar_calibration).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.progressbar_calibration).setVisibility(View.GONE);
            }
        }

        findViewById(R.id.measure_lock).setVisibility(measureAds > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.measure).setVisibility(measureAds > 0 ? View.GONE : View.VISIBLE);
        if (measureAds > 0) {
            if (adsState == AdsState.ADS_MEASURE) {
                findViewById(R.id.progressbar_measure).setVisibility(View.VISIBLE);
            }  else {
                findViewById(R.id.progressbar_measure).setVisibility(View.GONE);
            }
        }
    }

    @Override public void finish() {
        super.finish();
        // Applying the close animation inside finish gives it to every exit, including the Up
        // button.
        overridePendingTransition(R.anim.show, R.anim.right_in);
    }

    public void onAbout(View view) {
        // Each navigation handler starts its screen with a pair of enter and exit animations
        // through DisplayUtils.
        DisplayUtils.startActivityWithTransition(this, ActivityAbout.class, R.anim.right_out, R.anim.hide);
    }

    public void onCalibrateLevel(View view) {
        DisplayUtils.startActivityWithTransition(this, ActivityCalibrationLevel.class, R.anim.activity_up_in, R.anim.hide);
    }

    public void onCalibrateRuler(View view) {
        DisplayUtils.startActivityWithTransition(this, ActivityCalibrationRuler.class, R.anim.activity_up_in, R.anim.hide);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case first writes the new value to the store, then updates the views.
        switch (buttonView.getId()) {
            case R.id.switch_accuracy:
                settings.setLevelAccurateTenth(isChecked);
                updateSwitchIcon(isChecked, switchAccuracy, R.id.iv_accuracy,
                        R.drawable.ic_settings_level_accuracy_on, R.drawable.ic_settings_level_accuracy_off);
                return;
            case R.id.switch_level_show_ruler:
                settings.setLevelShowRuler(isChecked); return;
            case R.id.switch_sound:
                settings.setSound(isChecked);
                // The icon follows the value read back from the store rather than isChecked.
                updateSwitchIcon(settings.isSound(), switchSound, R.id.iv_audio,
                        R.drawable.ic_settings_level_sound_on, R.drawable.ic_settings_level_sound_off);
                return;
            case R.id.switch_measurement:
                settings.setCommonMeasure(isChecked ? Unit.INCH : Unit.CM);
                updateMeasurementUnit();
                return;
            case R.id.switch_economic: settings.setCommonEco(isChecked); return;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two lock views are wired to this handler in onCreate.
        switch (v.getId()) {
            case R.id.calibration_ruler_lock:
                onAdsCalibration();
                break;
            case R.id.measure_lock:
                onAdsMeasure();
                break;
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is handled in onOptionsItemSelected by calling finish.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        settings = SettingsStore.getInstance(this);
        switchAccuracy = findViewById(R.id.switch_accuracy);
        switchAccuracy.setOnCheckedChangeListener(this);
        updateSwitchIcon(
                settings.isLevelAccurateTenth(), switchAccuracy, R.id.iv_accuracy,
                R.drawable.ic_settings_level_accuracy_on, R.drawable.ic_settings_level_accuracy_off);

        switchSound = findViewById(R.id.switch_sound);
        switchSound.setOnCheckedChangeListener(this);
        updateSwitchIcon(
                settings.isSound(), switchSound, R.id.iv_audio,
                R.drawable.ic_settings_level_sound_on, R.drawable.ic_settings_level_sound_off);

        switchShowRuler = findViewById(R.id.switch_level_show_ruler);
        switchShowRuler.setOnCheckedChangeListener(this);
        switchShowRuler.setChecked(settings.isLevelShowRuler());

        textMeasure = findViewById(R.id.text_measure);
        // This switch gets its initial state later, from updateMeasurementUnit.
        switchMeasurement = findViewById(R.id.switch_measurement);
        switchMeasurement.setOnCheckedChangeListener(this);

        switchEconomic = findViewById(R.id.switch_economic);
        switchEconomic.setOnCheckedChangeListener(this);
        switchEconomic.setChecked(settings.isCommonEco());

        findViewById(R.id.calibration_ruler_lock).setOnClickListener(this);
        findViewById(R.id.measure_lock).setOnClickListener(this);

        LinearLayout gdprBlock = findViewById(R.id.gdpr);
        // The consent block is shown only to EEA users; elsewhere it is hidden and consentHelper
        // stays null.
        if (settings.isEea()) {
            consentHelper = new ConsentManager(this);
            consentHelper.setListener(new ConsentManager.ConsentCallback() {
                @Override public void onConsentComplete() {
                    consentFormShowing = false;
                    findViewById(R.id.progressbar_gdpr).setVisibility(View.GONE);
                    // A consent answer given here lets the ads start, and a pending tap gets its ad.
                    if (adsInterstitial == null) setupAds();
                }
            });
            gdprBlock.setVisibility(View.VISIBLE);
        } else {
            gdprBlock.setVisibility(View.GONE);
        }

        updateMeasurementUnit();
        // Ads are set up last, after the store and views are ready; with unknown consent nothing
        // is built until the consent callback runs.
        setupAds();
    }

    public void onHelp(View view) {
        DisplayUtils.startActivityWithTransition(this, ActivityLevelHelp.class, R.anim.left_out, R.anim.hide);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRateUs(View view) { RateDialog.openMarketPage(this); }

    @Override public void onResume() {
        super.onResume();
        // Redraws the locks each time the screen comes back, so they match the stored ad counts.
        updateLockViews();
    }

    public void onShare(View view) {
        DisplayUtils.shareApp(this);
    }

    @Keep public void onShowConsentForm(View view) {
        // Guards against opening the consent form twice; the flag clears in onConsentComplete.
        if (consentFormShowing) return;
        consentFormShowing = true;

        // The spinner stays visible until onConsentComplete hides it.
        findViewById(R.id.progressbar_gdpr).setVisibility(View.VISIBLE);
        if (consentHelper != null) consentHelper.requestConsent();
    }

    public void onTranslate(View view) { DisplayUtils.startActivityWithTransition(this, ActivityLanguage.class, R.anim.left_out, R.anim.hide); }
}
