/*
 * Robolectric tests that drive MainActivity's side menu: each test starts the activity, opens the
 * menu with its button, taps a row found by its icon resource, and checks what follows, such as a
 * dialog, a started intent, a permission request, a stored preference or the ad banner's
 * visibility. The helpers share the controller and activity fields, so start must run before tap,
 * row, menu or banner, and a test that recreates the activity must reassign the activity field.
 * The media player info is set before each test, and the static purchase flag and default locale
 * are reset after each one so one test's choices do not leak into the next.
 */
package com.ralrelio.windsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Locale;

import unnamed.AdsRemovalBilling;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Application id, used to build the expected store URIs and to set the PowerManager shadow's
     * battery-optimisation answer for this package.
     */
    private static final String PKG = "com.ralrelio.windsounds";
    /**
     * Captured when the test instance is built, before a language choice can change the default,
     * so tearDown can put it back.
     */
    private final Locale initialLocale = Locale.getDefault();
    /**
     * Kept so tests can read the current activity after the app recreates it, or recreate it
     * themselves.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Gives every media data source a one-hour duration (3600000 ms) and a zero preparation
        // delay, so MediaPlayer use during activity setup has media info to work with.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void tearDown() {
        // The purchase flag is static, so without this reset the paid test would leave the banner
        // hidden for every test run after it.
        AdsRemovalBilling.setPurchasedForTest(false);
        Locale.setDefault(initialLocale);
    }

    private void start() {
        // setup() drives the activity through create, start and resume, so its views are laid out
        // and clickable before any tap.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work triggered by a click is done
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView menu() {
        return activity.findViewById(R.id.menu_list);
    }

    /**
     * Scans the adapter for the first item whose icon resource equals iconId and returns its
     * position, or -1 when no row has that icon; tests use -1 to prove a row was left out or
     * removed.
     */
    private int row(int iconId) {
        ListView menu = menu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((ListMenu.menuItem) menu.getAdapter().getItem(i)).listItemImage == iconId)
                return i;
        return -1;
    }

    /** Opens the side menu with its button and taps the row whose icon is iconId. */
    private void tap(int iconId) {
        activity.findViewById(R.id.menu_button).performClick();
        idle();
        ListView menu = menu();
        // The button must have opened the menu, otherwise the row click would go to a hidden list.
        assertEquals(View.VISIBLE, menu.getVisibility());
        int pos = row(iconId);
        assertTrue("menu row missing: " + activity.getResources().getResourceEntryName(iconId), pos >= 0);
        // getChildAt takes an index among the children currently laid out, so the adapter position
        // is shifted by the first visible position; for example, position 5 with the list scrolled
        // to row 2 is child 3.
        menu.performItemClick(menu.getChildAt(pos - menu.getFirstVisiblePosition()), pos, menu.getAdapter().getItemId(pos));
        idle();
        // Picking any row is expected to close the menu again.
        assertEquals(View.GONE, menu.getVisibility());
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * sees the next intent that had not yet been read.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private View banner() {
        return activity.findViewById(R.id.ad_banner);
    }

    private static boolean hasText(View view, String text) {
        return findText(view, text) != null;
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string; contentEquals compares against any CharSequence, so styled text matches too. Returns
     * null when nothing matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void reminderOpensReminderDialog() {
        start();
        tap(R.drawable.button_menu_clock_reminder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ReminderDialog);
        assertTrue(dialog.isShowing());
    }

    /** Picking Polish stores it, recreates the activity in Polish and the list then checks Polish. */
    @Test
    public void languageChoiceIsStoredAppliedAndCheckedAfterRecreation() {
        start();
        tap(R.drawable.button_menu_language);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertTrue(list.getAdapter() instanceof LangListAdapter);
        // One row per entry in Languages.langList.
        assertEquals(new Languages().langList.size(), list.getAdapter().getCount());
        // With no stored choice the first row starts checked and the second does not.
        assertTrue(isChecked(list, 0));
        assertFalse(isChecked(list, 1));

        // Index 1 of langList is the Polish locale, as the next line asserts.
        int polish = 1;
        assertEquals(new Locale("pl", "PL"), new Languages().langList.get(polish).langListLocale);
        list.performItemClick(list.getChildAt(polish - list.getFirstVisiblePosition()), polish, list.getAdapter().getItemId(polish));
        idle();

        // The choice is stored as its list index under LANGUAGE_KEY in the WSpreferences file; the
        // -1 default makes a missing value fail the check.
        assertEquals(polish, activity.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE).getInt(BaseActivity.LANGUAGE_KEY, -1));
        // After the app recreates the activity, the controller returns the new instance, so a
        // different reference proves the recreation happened.
        MainActivity recreated = controller.get();
        assertTrue("activity not recreated", recreated != activity);
        activity = recreated;
        assertEquals(new Locale("pl", "PL"), activity.getResources().getConfiguration().getLocales().get(0));

        tap(R.drawable.button_menu_language);
        list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(isChecked(list, polish));
        assertFalse(isChecked(list, 0));
    }

    /** BaseActivity applies the stored choice when an activity starts, not only after the menu. */
    @Test
    public void storedLanguageIsAppliedWhenTheAppStarts() {
        // commit writes synchronously, so index 2 is stored before the activity is created and
        // reads it; index 2 is expected to be the German locale.
        RuntimeEnvironment.getApplication().getSharedPreferences("WSpreferences", Context.MODE_PRIVATE)
                .edit().putInt(BaseActivity.LANGUAGE_KEY, 2).commit();
        start();
        assertEquals(new Locale("de", "DE"), activity.getResources().getConfiguration().getLocales().get(0));
    }

    private static boolean isChecked(ListView list, int position) {
        // Rows outside the laid-out range have no child view, so the adapter builds a fresh view
        // for that position to read its radio button.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null)
            row = list.getAdapter().getView(position, null, list);
        return ((RadioButton) row.findViewById(R.id.langListItemChecked)).isChecked();
    }

    @Test
    public void errorReportDialogHidesBannerAndSendsMail() {
        start();
        tap(R.drawable.button_menu_message);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyFeedbackDialog);
        assertTrue(dialog.isShowing());
        // The banner is hidden while the feedback dialog is showing.
        assertEquals(View.GONE, banner().getVisibility());

        ((EditText) dialog.findViewById(R.id.feedback_dlg_review)).setText("Sound stops at night");
        // The send button builds the mail from the typed text.
        dialog.findViewById(R.id.feedbackDlgButton).performClick();
        idle();

        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto: URI with no address.
        assertEquals("mailto:", mail.getDataString());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must name both the app and BuildConfig's version name; the subject is also
        // the failure message.
        assertTrue(subject, subject.contains(activity.getString(R.string.app_name)) && subject.contains(BuildConfig.VERSION_NAME));
        assertEquals("Sound stops at night", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Sending closes the dialog, and the banner comes back.
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void rateOtherAppsLicenceAndTermsOpenTheirPages() {
        start();
        // icons and uris are paired by index: each tapped row must start an ACTION_VIEW intent for
        // the URI at the same index.
        int[] icons = {R.drawable.button_menu_like, R.drawable.button_menu_more_apps,
                R.drawable.button_menu_licences, R.drawable.button_menu_termofuse};
        String[] uris = {"market://details?id=" + PKG, activity.getString(R.string.other_apps_url),
                activity.getString(R.string.licence_url), activity.getString(R.string.terms_of_use_url)};
        for (int i = 0; i < icons.length; i++) {
            // Each pass reopens the menu, since tap leaves it closed.
            tap(icons[i]);
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }
    }

    @Test
    public void shareSendsTextWithStoreLink() {
        start();
        tap(R.drawable.button_menu_share);
        Intent intent = nextStarted();
        // The share may arrive wrapped in a chooser; the wrapped intent is then taken from
        // EXTRA_INTENT so the checks apply to the send itself.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The store_app_url resource is formatted with the package name.
        assertTrue(text, text.contains(activity.getString(R.string.store_app_url, PKG)));
    }

    @Test
    public void notificationPermissionRowRequestsAndIsRemovedOnceGranted() {
        // Denied before start so the permission row is built with the menu.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        // Row count before the tap, to compare once the row is removed.
        int rows = menu().getCount();
        tap(R.drawable.button_menu_notifi_permission);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The shadow records the request without answering it, so the test grants the permission
        // and delivers the result to the activity itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertEquals(-1, row(R.drawable.button_menu_notifi_permission));
        assertEquals(rows - 1, menu().getCount()); // the ListView was notified
    }

    @Test
    public void batteryOptimisationRowOpensItsSettings() {
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // False means the package is still under battery optimisation, which is when the row is
        // shown.
        shadowOf(pm).setIgnoringBatteryOptimizations(PKG, false);
        start();
        tap(R.drawable.button_menu_battery_opt);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void conditionalRowsAreAbsentWhenNotNeeded() {
        // Both conditions are met before start, so neither conditional row should be built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(PKG, true);
        start();
        assertEquals(-1, row(R.drawable.button_menu_notifi_permission));
        assertEquals(-1, row(R.drawable.button_menu_battery_opt));
    }

    @Test
    public void removeAdsUnpaidShowsToastAndKeepsBanner() {
        start();
        tap(R.drawable.button_menu_removeads);
        // The toast's text view is found by its string anywhere in the decor view.
        TextView pill = findText(activity.getWindow().getDecorView(), activity.getString(R.string.ads_not_removed));
        assertNotNull(pill);
        assertEquals(View.VISIBLE, banner().getVisibility());
        // The row stays in the menu while the ads are not removed.
        assertTrue(row(R.drawable.button_menu_removeads) >= 0);

        // The bottom toast keeps its offset above the banner instead of covering it.
        idle();
        // Vertical positions are index 1 of getLocationInWindow; the pill's bottom, its top plus
        // its height, must not pass the banner's top. For example, a pill at 500 with height 40
        // ends at 540, which passes against a banner at 560.
        int[] pillAt = new int[2];
        int[] bannerAt = new int[2];
        pill.getLocationInWindow(pillAt);
        banner().getLocationInWindow(bannerAt);
        assertTrue(pillAt[1] + pill.getHeight() + " > " + bannerAt[1], pillAt[1] + pill.getHeight() <= bannerAt[1]);
    }

    @Test
    public void removeAdsPaidHidesBannerForGoodAndRemovesRow() {
        start();
        // Set after start, so the purchase is seen only when the row is tapped, not while the
        // activity is created.
        AdsRemovalBilling.setPurchasedForTest(true);
        tap(R.drawable.button_menu_removeads);
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(-1, row(R.drawable.button_menu_removeads));

        // Closing the feedback dialog does not bring the banner back, nor does a new activity.
        tap(R.drawable.button_menu_message);
        // Closing the feedback dialog shows the banner again in the unpaid test; here the banner
        // must stay hidden.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.GONE, banner().getVisibility());
        // recreate builds a new activity, which must again find the purchase, keep the banner
        // hidden and leave the row out.
        activity = controller.recreate().get();
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(-1, row(R.drawable.button_menu_removeads));
    }
}
