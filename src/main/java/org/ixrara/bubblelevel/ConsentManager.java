/*
 * Runs the ad consent flow through the consent SDK and keeps the result in SettingsStore.
 * checkConsentStatus finishes at once when a personalized or non-personalized choice is already
 * stored. Otherwise it asks for an updated consent status and, by location and reported status,
 * either saves a status or builds and loads a form. requestConsent always asks the SDK and shows
 * the form inside the EEA, whatever is stored. The listener from buildConsentForm shows the form
 * once it has loaded and saves the choice when it closes. The callback from setListener is read at
 * the moment each path finishes, so it must be set before then to be notified.
 */
package org.ixrara.bubblelevel;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    /**
     * Stays null until setListener is called. Every completion path checks it, so with no listener
     * the flow still runs and saves its result but notifies nobody.
     */
    private ConsentCallback mCallback = null;
    private Activity mActivity = null;
    /**
     * Holds the persisted consent status and EEA flag. It is read only by checkConsentStatus and
     * written by that method's update listener and by the form listener.
     */
    private SettingsStore consentPrefs = null;
    /**
     * Kept as a field because the form listener built in buildConsentForm calls consentForm.show(),
     * so it must hold the form before that listener fires.
     */
    private ConsentForm consentForm = null;

    public interface ConsentCallback {
        void onConsentComplete();
    }

    ConsentManager(Activity activity) {
        mActivity = activity;
        consentPrefs = SettingsStore.getInstance(mActivity.getApplicationContext());
    }

    /**
     * The stored status picks the path. PERSONALIZED or NON_PERSONALIZED calls the callback
     * synchronously with no request, while UNKNOWN or any other value starts an asynchronous
     * update whose listener finishes later.
     */
    void checkConsentStatus() {
        switch (consentPrefs.getConsentStatus()) {
            case PERSONALIZED:
            case NON_PERSONALIZED:
                if (mCallback != null) {
                    mCallback.onConsentComplete();
                }
                break;
            case UNKNOWN:
            default:
                ConsentInformation consentInformation = ConsentInformation.getInstance(
                        mActivity.getApplicationContext());
                // Holds a single publisher ID read from resources; requestConsent builds the same
                // array again.
                String[] publisherIds = {mActivity.getString(R.string.publisher_id)};
                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        ConsentInformation consentInformation = ConsentInformation.getInstance(
                                mActivity.getApplicationContext());
                        // Outside the EEA, the EEA flag is stored as false, PERSONALIZED is
                        // saved and the flow finishes without a form. Inside it, the reported
                        // status decides below.
                        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                            consentPrefs.setEea(true);
                        } else {
                            consentPrefs.setEea(false);
                            consentPrefs.setConsentStatus(ConsentStatus.PERSONALIZED);
                            if (mCallback != null) {
                                mCallback.onConsentComplete();
                            }
                            return;
                        }

                        // Reached only inside the EEA or at an unknown location. A reported
                        // PERSONALIZED or NON_PERSONALIZED is saved and completes the flow; any
                        // other status needs the form.
                        switch (consentStatus) {
                            case PERSONALIZED:
                                consentPrefs.setConsentStatus(ConsentStatus.PERSONALIZED);
                                if (mCallback != null) {
                                    mCallback.onConsentComplete();
                                }
                                break;
                            case NON_PERSONALIZED:
                                consentPrefs.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                if (mCallback != null) {
                                    mCallback.onConsentComplete();
                                }
                                break;
                            case UNKNOWN:
                            default:
                                // The form is stored in the field before load() is called, since
                                // the listener reads consentForm. A thrown exception only shows a
                                // toast, and the callback is not invoked.
                                consentForm = buildConsentForm(mActivity);
                                try {
                                    consentForm.load();
                                } catch (Exception e) {
                                    Toast.makeText(mActivity, "Can not load Consent Form",
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String s) {
                        if (mCallback != null) {
                            mCallback.onConsentComplete();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Replaces any earlier callback; passing null stops notification for paths that have not yet
     * finished.
     */
    public void setListener(ConsentCallback callback) {
        mCallback = callback;
    }

    /**
     * Unlike checkConsentStatus, this ignores the stored status and writes nothing to preferences
     * here. Inside the EEA the form is always built. Otherwise, and also when the update fails,
     * the callback completes at once.
     */
    public void requestConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(
                mActivity.getApplicationContext());
        String[] publisherIds = {mActivity.getString(R.string.publisher_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(
                        mActivity.getApplicationContext());
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    consentForm = buildConsentForm(mActivity);
                    try {
                        consentForm.load();
                    } catch (Exception e) {
                        Toast.makeText(mActivity, "Can not load Consent Form",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onConsentComplete();
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                if (mCallback != null) {
                    mCallback.onConsentComplete();
                }
            }
        });
    }

    /**
     * Both ad options are offered, so the user can pick either. If the privacy_url resource is not
     * a valid URL, the stack trace is printed and the builder receives a null URL.
     */
    private ConsentForm buildConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(context.getString(R.string.privacy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Failures of show() on the stored form are reported by toast only.
                        try {
                            consentForm.show();
                        } catch (Exception e) {
                            Toast.makeText(mActivity, "Can not show Consent Form",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onConsentFormError(String s) {
                        // A load error completes the flow with no status saved, the same as a
                        // failed update.
                        if (mCallback != null) {
                            mCallback.onConsentComplete();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean aBoolean) {
                        // Only a PERSONALIZED or NON_PERSONALIZED choice completes the flow. Any
                        // other status saves UNKNOWN and leaves the callback uncalled, so the next
                        // checkConsentStatus call goes through the update again.
                        switch (consentStatus) {
                            case PERSONALIZED:
                                consentPrefs.setConsentStatus(ConsentStatus.PERSONALIZED);
                                if (mCallback != null) {
                                    mCallback.onConsentComplete();
                                }
                                break;
                            case NON_PERSONALIZED:
                                consentPrefs.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                                if (mCallback != null) {
                                    mCallback.onConsentComplete();
                                }
                                break;
                            case UNKNOWN:
                            default:
                                consentPrefs.setConsentStatus(ConsentStatus.UNKNOWN);
                                break;
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }
}
