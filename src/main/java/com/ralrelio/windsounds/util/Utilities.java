package com.ralrelio.windsounds.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class Utilities {

    /**
     * POST_NOTIFICATIONS granted on API 33 and up; below, notifications not switched off for the app.
     */
    public static boolean isPostNotificationAllowed(Context context) {
        // Below API 33 there is no runtime permission for notifications, so the app-level
        // notification switch is checked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Remembers that the user has rated the app.
     */
    public static void storeRated(Context context) {
        // apply() writes in the background and reports no failure; readers must use the same file
        // name and the "Rated" key.
        context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE).edit().putBoolean("Rated", true).apply();
    }
}
