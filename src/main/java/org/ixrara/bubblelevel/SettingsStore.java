/*
 * Wraps one private SharedPreferences file, "level_settings", behind a single shared instance with
 * typed getters and setters. These cover calibration angles, side offsets, display options, the
 * rating counter, consent data, and ruler and unit settings. Each setter writes one key through a
 * put helper that applies asynchronously. Each getter returns a fixed default when its key is
 * absent. Enum-like values are stored as ints or names and converted back with fromValue or
 * valueOf.
 */
package org.ixrara.bubblelevel;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import com.google.ads.consent.ConsentStatus;

public class SettingsStore {

  private Context context;
  private SharedPreferences prefs;
  /**
   * Created on the first getInstance call from that context's application context; later contexts
   * are ignored.
   */
  private static SettingsStore instance;

  private SettingsStore(Context context) {
    this.context = context.getApplicationContext();
    prefs = this.context.getSharedPreferences("level_settings", Context.MODE_PRIVATE);
  }

  public static SettingsStore getInstance(Context context) {
    if (instance == null) {
      instance = new SettingsStore(context);
    }
    return instance;
  }

  private void putFloat(String key, float value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putFloat(key, value);
    // apply updates the in-memory values at once and writes to disk in the background, reporting
    // no success or failure.
    editor.apply();
  }

  private void putString(String key, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.apply();
  }

  private void putBoolean(String key, boolean value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(key, value);
    editor.apply();
  }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

  public LockMode getOrientationMode() {
    // Stored as the int from getValue and turned back with fromValue.
    return LockMode.fromValue(prefs.getInt("level_orientation_mode", LockMode.AUTO.getValue()));
  }

  public void setOrientationMode(LockMode value) {
    this.putInt("level_orientation_mode", value.getValue());
  }

  public float getPitch() {
    return prefs.getFloat("pitch", 0);
  }

  public void setPitch(float value) {
    this.putFloat("pitch", value);
  }

  public float getRoll() {
    return prefs.getFloat("roll", 0);
  }

  public void setRoll(float value) {
    this.putFloat("roll", value);
  }

  public boolean isLevelAccurateTenth() {
    return prefs.getBoolean("level_accurate_tenth", true);
  }

  public void setLevelAccurateTenth(boolean value) {
    this.putBoolean("level_accurate_tenth", value);
  }

  /**
   * Each of the four sides has its own key; any other value, such as LANDING, falls through and
   * returns 0.
   */
  public float getSideOffset(Orientation orientation) {
    switch (orientation) {

      case LEFT:
        return prefs.getFloat("left", 0);

      case RIGHT:
        return prefs.getFloat("right", 0);

      case TOP:
        return prefs.getFloat("top", 0);

      case BOTTOM:
        return prefs.getFloat("bottom", 0);
    }

    return 0;
  }

  /**
   * Orientations other than the four sides write nothing.
   */
  public void setSideOffset(Orientation orientation, float value) {
    switch (orientation) {

      case LEFT:
        this.putFloat("left", value);
        break;

      case RIGHT:
        this.putFloat("right", value);
        break;

      case TOP:
        this.putFloat("top", value);
        break;

      case BOTTOM:
        this.putFloat("bottom", value);
        break;
    }
  }

    public int getRate() {
        // The default of 1 makes the first RateDialog check show the dialog.
        return prefs.getInt("rate", 1);
    }

    public void setRate(int value) {
        this.putInt("rate", value);
    }

  public boolean isSound() {
    return prefs.getBoolean("sound", false);
  }

  public void setSound(boolean value) {
    this.putBoolean("sound", value);
  }

    public int getLevelColorLanding() {
        // The default passed here is a color resource id, which getInt resolves to a color value.
        return this.getInt("level_color_landing", R.color.colorLanding);
    }

    public int getLevelColorLandingCenter() {
        return this.getInt("level_color_landing_center", R.color.colorLandingCenter);
    }

    public int getLevelColorLandingCircle() {
        return this.getInt("level_color_landing_circle", R.color.colorLandingCircle);
    }

    public int getLevelColorLandingCircleCenter() {
        return this.getInt("level_color_landing_circle_center", R.color.colorLandingCircleCenter);
    }

    public int getLevelColorVertical() {
        return this.getInt("level_color_vertical", R.color.colorVertical);
    }

    public int getLevelColorVerticalAngle() {
        return this.getInt("level_color_vertical_angle", R.color.colorVerticalAngle);
    }

    public int getLevelColorVerticalCenter() {
        return this.getInt("level_color_vertical_center", R.color.colorVerticalCenter);
    }

    /**
     * defValue is a color resource id resolved through ContextCompat.getColor, so both the stored
     * and the returned values are color ints, not resource ids.
     */
    private int getInt (String key, int defValue) {
      return prefs.getInt(key, ContextCompat.getColor(context, defValue));
    }

    public String getLanguage () {
        return prefs.getString("lang", "default");
    }

    public void setLanguage (String value) {
      this.putString("lang", value);
    }

    public boolean isLevelShowRuler() {
        return prefs.getBoolean("level_show_ruler", false);
    }

    public void setLevelShowRuler (boolean value) {
        this.putBoolean("level_show_ruler", value);
    }

    public ConsentStatus getConsentStatus() {
        // Stored as the constant's name; Enum.valueOf throws IllegalArgumentException if the
        // stored string names no constant.
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.toString()));
    }

    public void setConsentStatus (ConsentStatus value) {
        this.putString("consent_status", value.toString());
    }

    public boolean isEea() {
        return prefs.getBoolean("eea", false);
    }

    public void setEea (boolean value) {
        this.putBoolean("eea", value);
    }

    public Points getRulerMode() {
        return Points.fromValue(prefs.getInt("ruler_mode", Points.ONEPOINT.getValue()));
    }

    public boolean isRulerGrid() {
        return prefs.getBoolean("ruler_grid", false);
    }

    public Rotation getRotateOrigin () {
        // Stored as degrees and converted back with fromDegrees.
        return Rotation.fromDegrees(prefs.getInt("rotate_origin", Rotation.RIGHT.getDegrees()));
    }

    public float getRulerCalibration() {
        // Defaults to a factor of 1 when no calibration has been saved.
        return prefs.getFloat("ruler_calibration", 1);
    }

    public void setRulerCalibration(float value) {
        this.putFloat("ruler_calibration", value);
    }

    public Unit getCommonMeasure() {
        return Unit.fromValue(prefs.getInt("common_measure", Unit.CM.getValue()));
    }

    public void setCommonMeasure(Unit value) {
        this.putInt("common_measure", value.getValue());
    }

    public boolean isCommonEco() {
        return prefs.getBoolean("common_eco", true);
    }

    public void setCommonEco(boolean value) {
        this.putBoolean("common_eco", value);
    }

    public int getAdsCalibrationRuler() {
        return prefs.getInt("ads_calibration_ruler", 1);
    }

    public void setAdsCalibrationRuler(int value) {
        this.putInt("ads_calibration_ruler", value);
    }

    public int getAdsMeasure() {
        return prefs.getInt("ads_measure", 1);
    }

    public void setAdsMeasure(int value) {
        this.putInt("ads_measure", value);
    }

    public void setActivityMode (Tool value) {
        this.putInt("activity_mode", value.getValue());
    }
}
