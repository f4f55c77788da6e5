/*
 * Main level screen: it hosts the bubble level view, routes taps on settings, calibration, pro
 * version and mode buttons, and applies the keep-screen-on setting from SettingsStore. After the
 * consent check reports a known status, it builds an interstitial ad that can be shown before
 * calibration opens, at most once per 30000 ms window. The bubble view's sensor is paused and
 * resumed with the activity lifecycle.
 */
package org.ixrara.bubblelevel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.ixrara.bubblelevel.BubbleLevel.InvertButton;
import org.ixrara.bubblelevel.BubbleLevel.InvertModeButton;

public class ActivityBubbleLevel extends AppCompatActivity implements OnViewClickListener,View.OnClickListener {

    private BubbleLevelView bubbleLevelView;
    private InvertModeButton buttonChangeLevelMode;

    private SettingsStore settingsStore;

    private InterstitialAd interstitialAd;

    /**
     * Time of the last ad close in ms; onCreate sets it 30000 ms in the past so the first
     * calibration tap may already show an ad.
     */
    private long lastAdShownMS = 0L;

    /**
     * Returns false instead of throwing when no activity can handle the intent, which lets the
     * pro-version handler try its next URI.
     */
    private boolean startActivitySafely(Intent intent){
        try{
            startActivity(intent);
            return true;
        }catch (ActivityNotFoundException e){
            return false;
        }
    }

    /**
     * Only adds the keep-screen-on flag and never clears it; onResume handles both cases. The mode
     * button is null-checked because it may not be bound yet.
     */
    private void setViewModeFromStore(){
        if (!settingsStore.isCommonEco())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(buttonChangeLevelMode != null)
            buttonChangeLevelMode.setMode(settingsStore.getOrientationMode());
    }

    /**
     * The request depends on stored consent: personalized uses a plain request, and
     * non-personalized passes an extras bundle with "npa" set to "1" through the AdMob adapter.
     */
    private void loadInterstitialAd(){
        AdRequest adRequest;

        switch (settingsStore.getConsentStatus()){
            case PERSONALIZED:
                adRequest = new AdRequest.Builder().build();
                break;
            case NON_PERSONALIZED:
                Bundle extras = new Bundle();
                extras.putString("npa","1");
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class,extras);
                adRequest = builder.build();
                break;
            // Any other status, such as UNKNOWN, loads nothing, so isLoaded() stays false and
            // calibration opens directly on tap.
            default:
                return;
        }

        // Reached only from onConsentComplete or the ad listener, both after interstitialAd is
        // created.
        interstitialAd.loadAd(adRequest);
    }

    private void startActivityCalibrationLevel(){
        DisplayUtils.startActivityWithTransition(this, ActivityCalibrationLevel.class, R.anim.activity_up_in, R.anim.hide);
    }

    @Override
    public void onBackPressed() {
        // When the rate dialog is shown, the back press is consumed and the activity stays open.
        if(RateDialog.showRateDialogIfNeeded(this))
            return;

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.id_settings:
                DisplayUtils.startActivityWithTransition(this, ActivitySettings.class, R.anim.left_out, R.anim.hide);
                break;
            case R.id.id_button_calibration:
                // An ad is shown only when interstitialAd exists, interstitialAd.isLoaded() is true and
                // more than 30000 ms have passed. In that branch, calibration is opened by the ad
                // listener instead of here.
                if(interstitialAd != null && interstitialAd.isLoaded() && System.currentTimeMillis() - lastAdShownMS > 30000){
                    interstitialAd.show();
                }else{
                    startActivityCalibrationLevel();
                }
                break;
            case R.id.pro_version:
                // The store app URI is tried first, then the web URI, and a toast appears only if
                // neither can be opened.
                Intent intentMarket = new Intent(Intent.ACTION_VIEW);
                intentMarket.setData(Uri.parse("market://details?id=org.ixrara.bubblelevelpro"));
                if(!startActivitySafely(intentMarket)){
                    intentMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.ixrara.bubblelevelpro"));
                    if(!startActivitySafely(intentMarket))
                        Toast.makeText(getApplicationContext(),
                                "Could not open Android market, please install the market app.",
                                Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.change_mode:
                // cycleMode changes the view's mode; the StateListener set in onCreate then
                // updates this button.
                if(bubbleLevelView!=null)
                    bubbleLevelView.cycleMode();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bubble_level);

        // Example: with this start value, a tap even 1 ms later gives now minus lastAdShownMS
        // equal to 30001, which passes the greater-than-30000 check.
        lastAdShownMS = System.currentTimeMillis() - 30000;
        settingsStore = SettingsStore.getInstance(this);

        settingsStore.setActivityMode(Tool.BUBBLE_LEVEL);

        RelativeLayout relativeLayout = findViewById(R.id.panel_bubblelevel);
        // setLayerType exists from API 11, so older devices skip the software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            relativeLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        bubbleLevelView = findViewById(R.id.id_bubble_level);
        bubbleLevelView.setInvertStateButton(findViewById(R.id.show_state));

        buttonChangeLevelMode = findViewById(R.id.change_mode);
        buttonChangeLevelMode.setListener(this);

        InvertButton settingsBtn = findViewById(R.id.id_settings);
        settingsBtn.setListener(this);

        // Keeps the mode button matching the view whenever the view changes its own mode.
        bubbleLevelView.setStateListener(new BubbleLevelView.StateListener() {

            @Override
            public void onModeChanged(LockMode mode) {
                buttonChangeLevelMode.setMode(mode);
            }
        });
        // Runs after buttonChangeLevelMode is bound, so the button shows the stored orientation
        // mode.
        setViewModeFromStore();


        InvertButton proVersion =  findViewById(R.id.pro_version);
        proVersion.setListener(this);

        MobileAds.initialize(this.getApplicationContext(), getString(R.string.admob_app_id));

        //GDPR processing
        final ConsentManager consentManager = new ConsentManager(this);

        consentManager.setListener(new ConsentManager.ConsentCallback() {
            @Override
            public void onConsentComplete() {
                // With UNKNOWN consent no ad object is created, so interstitialAd stays null and
                // every calibration tap opens calibration directly.
                if(settingsStore.getConsentStatus() != ConsentStatus.UNKNOWN){
                    interstitialAd = new InterstitialAd(ActivityBubbleLevel.this);
                    interstitialAd.setAdUnitId(getString(R.string.admob_ads_id));

                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // Closing the ad starts a new 30000 ms window, opens the calibration
                            // screen the tap was waiting for, and preloads the next ad.
                            lastAdShownMS = System.currentTimeMillis();
                            startActivityCalibrationLevel();
                            loadInterstitialAd();
                        }
                    });
                    loadInterstitialAd();
                }
            }
        });
        // The listener is set before this call so that a result reported during the check still
        // reaches it.
        consentManager.checkConsentStatus();

        InvertButton calibrationBtn = findViewById(R.id.id_button_calibration);
        calibrationBtn.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor updates stop while the screen is not in the foreground; onResume starts them
        // again.
        bubbleLevelView.pauseSensor();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both cases are handled here so a change to the eco setting made in settings takes effect
        // on return.
        if (settingsStore.isCommonEco())
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bubbleLevelView.resumeSensor();
    }
}
