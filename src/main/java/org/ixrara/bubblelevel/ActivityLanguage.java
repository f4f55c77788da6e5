/*
 * Language picker: a radio group with one button per Language value. onCreate checks the button
 * for the stored language before attaching the change listener, so that initial check does not
 * save anything. Picking a button maps its id to a language code, stores it, sets the default
 * Locale and the app resources configuration, shows a toast and closes the screen.
 */
package org.ixrara.bubblelevel;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Locale;

public class ActivityLanguage extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener{

    private SettingsStore settingsStore;
    /**
     * Replaced in onCreate by the stored language and then by each selection.
     */
    private String currentLanguage = "default";
    private RadioGroup grLang;

    /**
     * Saves the code first, then builds a Locale from it and sets it as the JVM default. The new
     * configuration is pushed into the application base context's resources, so later lookups use
     * that language.
     */
    private void applyLanguage(String code){
        settingsStore.setLanguage(code);

        Locale locale = new Locale(code);
        Locale.setDefault(locale);

        // A fresh Configuration carries only the locale; null display metrics leave the current
        // metrics in use.
        Configuration config = new Configuration();
        config.locale = locale;
        getApplication().getBaseContext().getResources().updateConfiguration(config,
                null);
    }

    private void checkLanguage(String lang) {
        // Clearing first means that, after the setChecked call below, exactly one button is
        // checked. The listener is not attached yet, so neither call triggers a save.
        grLang.clearCheck();
        // Used when fromCode returns a value with no case below, such as DEFAULT.
        int idRadio = R.id.radioButton_default;
        switch (Language.fromCode(lang)){
            case AR:
                idRadio = R.id.radioButton_ar;
                break;
            case DE:
                idRadio = R.id.radioButton_de;
                break;
            case EN:
                idRadio = R.id.radioButton_us;
                break;
            case ES:
                idRadio = R.id.radioButton_es;
                break;
            case FA:
                idRadio = R.id.radioButton_fa;
                break;
            case FR:
                idRadio = R.id.radioButton_fr;
                break;
            case IT:
                idRadio = R.id.radioButton_it;
                break;
            case JA:
                idRadio = R.id.radioButton_ja;
                break;
            case KO:
                idRadio = R.id.radioButton_ko;
                break;
            case NL:
                idRadio = R.id.radioButton_nl;
                break;
            case PL:
                idRadio = R.id.radioButton_pl;
                break;
            case PT:
                idRadio = R.id.radioButton_pt;
                break;
            case RU:
                idRadio = R.id.radioButton_ru;
                break;
            case SV:
                idRadio = R.id.radioButton_sv;
                break;
            case ZH:
                idRadio = R.id.radioButton_zh;
                break;
            case ZH_CN:
                idRadio = R.id.radioButton_zh_cn;
                break;
        }
        ((RadioButton)findViewById(idRadio)).setChecked(true);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.show, R.anim.right_in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        final ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        grLang = findViewById(R.id.group_language);

        settingsStore = SettingsStore.getInstance(this);
        currentLanguage = settingsStore.getLanguage();
        checkLanguage(currentLanguage);

        // Attached only after the initial check, otherwise opening the screen would apply a
        // language and finish right away.
        grLang.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help_translate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes with the slide transition; the translate item opens translation help and
        // keeps this screen open.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.help_translate:
                DisplayUtils.openTranslationHelp(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id not listed leaves currentLanguage unchanged, and that value is still applied
        // below.
        switch (checkedId){
            case R.id.radioButton_ar:
                currentLanguage = Language.AR.getCode();
                break;
            case R.id.radioButton_de:
                currentLanguage = Language.DE.getCode();
                break;
            case R.id.radioButton_us:
                currentLanguage = Language.EN.getCode();
                break;
            case R.id.radioButton_es:
                currentLanguage = Language.ES.getCode();
                break;
            case R.id.radioButton_fa:
                currentLanguage = Language.FA.getCode();
                break;
            case R.id.radioButton_fr:
                currentLanguage = Language.FR.getCode();
                break;
            case R.id.radioButton_it:
                currentLanguage = Language.IT.getCode();
                break;
            case R.id.radioButton_ja:
                currentLanguage = Language.JA.getCode();
                break;
            case R.id.radioButton_ko:
                currentLanguage = Language.KO.getCode();
                break;
            case R.id.radioButton_nl:
                currentLanguage = Language.NL.getCode();
                break;
            case R.id.radioButton_pl:
                currentLanguage = Language.PL.getCode();
                break;
            case R.id.radioButton_pt:
                currentLanguage = Language.PT.getCode();
                break;
            case R.id.radioButton_ru:
                currentLanguage = Language.RU.getCode();
                break;
            case R.id.radioButton_sv:
                currentLanguage = Language.SV.getCode();
                break;
            case R.id.radioButton_zh:
                currentLanguage = Language.ZH.getCode();
                break;
            case R.id.radioButton_zh_cn:
                currentLanguage = Language.ZH_CN.getCode();
                break;
            case R.id.radioButton_default:
                currentLanguage = Language.DEFAULT.getCode();
                break;
        }
        // Every change saves, applies and closes at once; no separate confirm step exists.
        applyLanguage(currentLanguage);
        Toast.makeText(this, getString(R.string.save), Toast.LENGTH_SHORT).show();
        finish();
    }
}
