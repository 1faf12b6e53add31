package com.soldanor.myutilities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Utilities {

    /**
     * True while the app is not exempt from battery optimisation, so the system may stop playback in
     * the background.
     */
    public static boolean checkIfBatteryOptimizationsIsOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // When no PowerManager is returned, the method answers false.
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * One short vibration.
     */
    @SuppressWarnings("deprecation")
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator return without vibrating.
        if (vibrator == null || !vibrator.hasVibrator())
            return;
        // VibrationEffect exists from API 26; the older vibrate(long) is deprecated, hence the
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(50);
    }

    /**
     * The largest power of two that keeps both decoded sides at or above the requested ones.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // outWidth and outHeight must already hold the source size. For example, 4000x3000 with
        // 1000x700 requested gives 4, since 8 would make the width 500. A source smaller than
        // requested gives 1.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }
}
