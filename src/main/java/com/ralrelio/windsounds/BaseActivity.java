package com.ralrelio.windsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.soldanor.myutilities.CustomSnackBar;

import java.util.Locale;

import unnamed.AdsRemovalBilling;

/**
 * Common base of the app's activities: the stored language, CustomSnackBar toasts, the ad banner
 * placeholder and the icons of the sounds.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String LANGUAGE_KEY = "Language";
    private CustomSnackBar snackBar;

    /**
     * Applies the language stored in the preferences (an index into Languages) to the resources.
     */
    public static void applyStoredLocale(Context context) {
        SharedPreferences pref = context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);
        int index = pref.getInt(LANGUAGE_KEY, -1);
        Languages languages = new Languages();
        if (index < 0 || index >= languages.langList.size())
            return;
        Locale locale = languages.langList.get(index).langListLocale;
        Locale.setDefault(locale);
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration conf = res.getConfiguration();
            conf.setLocale(locale);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyStoredLocale(this);
        super.onCreate(savedInstanceState);
        snackBar = new CustomSnackBar(this);
    }

    public void toastTop(int stringId, int type) {
        snackBar.toastTop(stringId, type);
    }

    public void toastBottom(int stringId, int type) {
        snackBar.toastBottom(stringId, type);
    }

    public void toastBottom(String message, int type) {
        snackBar.toastBottom(message, type);
    }

    public void hideAdMobBanner() {
        View banner = findViewById(R.id.ad_banner);
        if (banner != null)
            banner.setVisibility(View.GONE);
    }

    /**
     * Shows the banner again, unless ads removal is paid for.
     */
    public void restoreAdMobBanner() {
        View banner = findViewById(R.id.ad_banner);
        if (banner != null && !AdsRemovalBilling.isAdsRemovalPurchased())
            banner.setVisibility(View.VISIBLE);
    }

    /**
     * Id of the resource of the given type named prefix + the name at pos of string array arrayId
     * (a sound's raw name), 0 when none.
     */
    protected int getResourceIdByName(int arrayId, int pos, String prefix, String type) {
        String[] names = getResources().getStringArray(arrayId);
        if (pos < 0 || pos >= names.length)
            return 0;
        return getResources().getIdentifier(prefix + names[pos], type, getPackageName());
    }

    /**
     * Icon of the base sound of set setIndex (player 1), 0 when none.
     */
    public int getFirstAdditionalPhotoId(int setIndex) {
        return getResourceIdByName(R.array.sound_files, setIndex, "icon_", "drawable");
    }

    /**
     * Icon of additional sound pos (players 2 and up), 0 when none.
     */
    public int getAdditionalPhotoId(int pos) {
        return getResourceIdByName(R.array.additional_sound_files, pos, "icon_", "drawable");
    }
}
