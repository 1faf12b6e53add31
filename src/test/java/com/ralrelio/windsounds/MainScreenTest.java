/*
 * Robolectric tests that drive MainActivity through its views and check the players, views and
 * stored preferences behind them. start() builds and resumes an activity into controller and
 * activity, and tests that recreate or tear it down reassign both fields. Tracks are reported as
 * one hour long so that no playback completes during a test. Timers that run on real background
 * threads are handled by waitFor, which alternates real sleeps with looper time. The tests also
 * check PlayersGroupSettings and the bitmap loaders directly.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.soldanor.myutilities.BitmapLoader;
import com.soldanor.myutilities.BitmapLoaderFromFile;
import com.soldanor.myutilities.BitmapLoaderFromResource;
import com.soldanor.myutilities.ImageHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // One-hour tracks, so no player completes during a test; the 0 is no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        start();
    }

    private void start() {
        // setup() takes the activity through create, start and resume; start() is called again
        // after a teardown to get a new instance.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with real time for the AsyncTasks, until done or about 10 s have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 200 ms of real time so background threads can progress, then runs 1 s
        // of looper time for the results they post. It stops early once done holds and leaves the
        // asserting to the caller.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The gallery row of set `set`, laid out by the list (the header is row 0). */
    private View galleryRow(int set) {
        ListView list = activity.findViewById(R.id.gallery_list);
        // The adapter builds a new row on each call, so what a row shows comes from the adapter's
        // data and not from a view kept on screen.
        return list.getAdapter().getView(set + 1, null, list);
    }

    private View box(int player) {
        // Boxes of players 0, 1 and 2, in that order.
        int[] ids = {R.id.player_volume_box0, R.id.player_volume_box1, R.id.player_volume_box2};
        return activity.findViewById(ids[player]);
    }

    private static boolean showsText(View view, String text) {
        // Depth-first search for a TextView with exactly this text; a match counts only if it
        // isShown, and one shown match anywhere in a group is enough.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private SharedPreferences prefs() {
        // The same preferences file that Utilities.storeRated writes to.
        return activity.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsGalleryMenuMuteAndBanner() {
        ListView list = activity.findViewById(R.id.gallery_list);
        // Three sets remain once the header row is taken off the count.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertTrue(list.isShown());
        assertTrue(activity.findViewById(R.id.menu_button).isShown());
        assertTrue(activity.findViewById(R.id.mute).isShown());
        assertTrue(activity.findViewById(R.id.ad_banner).isShown());
        // The banner hides and comes back when asked.
        activity.hideAdMobBanner();
        assertFalse(activity.findViewById(R.id.ad_banner).isShown());
        activity.restoreAdMobBanner();
        assertTrue(activity.findViewById(R.id.ad_banner).isShown());
    }

    @Test
    public void likeStaysAfterRecreation() {
        // The like on set 1 must survive recreate(), and the neighbouring set 0 must stay unliked.
        galleryRow(1).findViewById(R.id.like).performClick();
        controller.recreate();
        activity = controller.get();
        assertTrue(galleryRow(1).findViewById(R.id.like).isSelected());
        assertFalse(galleryRow(0).findViewById(R.id.like).isSelected());
    }

    @Test
    public void playingASetAndGoingBack() throws Exception {
        // Tapping a set's image leaves the gallery and shows the set's picture.
        galleryRow(1).findViewById(R.id.gallery_image).performClick();
        assertFalse(activity.findViewById(R.id.gallery_list).isShown());
        assertTrue(activity.findViewById(R.id.set_picture).isShown());
        // Set 1 has the silence and base players and three additional ones (pairs "0,100,0,70,2,50,3,30").
        GroupedAudioPlayers players = activity.players;
        assertEquals(5, players.size());
        assertTrue(players.get(0).audioPlayer.isPlaying());
        assertTrue(players.get(1).audioPlayer.isPlaying());
        assertFalse("additional players start paused until switched on", players.get(2).audioPlayer.isPlaying());
        // The additional player runs at the volume control's scaled volume for its slot.
        assertEquals(activity.volumeControl.getScaledPlayerVolume(3), (int) players.get(3).fVolume);
        assertEquals(2, players.get(3).soundPos);

        // Back with the volume box open only hides the box.
        View volumeBox = activity.findViewById(R.id.volume_control_box);
        // The mute button opens the volume box, as volumeBoxShowsHidesAndDrivesThePlayers checks.
        activity.findViewById(R.id.mute).performClick();
        activity.onBackPressed();
        // Hiding the box may take looper and real time, so the test waits; meanwhile the set view
        // and the base player keep going.
        waitFor(() -> !volumeBox.isShown());
        assertFalse(volumeBox.isShown());
        assertTrue(activity.findViewById(R.id.set_picture).isShown());
        assertTrue(players.get(1).audioPlayer.isPlaying());

        // The second back closes the set and releases all players; the list then selects position
        // 2, which is set 1 plus the header.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.gallery_list).isShown());
        assertFalse(activity.findViewById(R.id.set_picture).isShown());
        assertEquals(0, players.size());
        assertEquals(2, ((ListView) activity.findViewById(R.id.gallery_list)).getSelectedItemPosition());
        // From the gallery, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeBoxShowsHidesAndDrivesThePlayers() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The stream starts at 5 so that the volume-up key has a step to take.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        galleryRow(0).findViewById(R.id.gallery_image).performClick();
        View volumeBox = activity.findViewById(R.id.volume_control_box);
        activity.findViewById(R.id.mute).performClick();
        assertTrue(volumeBox.isShown());
        activity.findViewById(R.id.mute).performClick();
        assertFalse(volumeBox.isShown());

        // The key raises the stream by one, to 6, and also opens the box.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(volumeBox.isShown());

        // Player 1's bar changes player 1 only; player 0's bar scales every player.
        GroupedAudioPlayers players = activity.players;
        SeekBar bar1 = box(1).findViewById(R.id.player_volume_control);
        // Calls the listener directly as a user change, with fromUser set to true.
        shadowOf(bar1).getOnSeekBarChangeListener().onProgressChanged(bar1, 40, true);
        assertEquals(40, (int) players.get(1).fVolume);
        SeekBar bar0 = box(0).findViewById(R.id.player_volume_control);
        // The master bar at 50 scales player 1's 40 to 40 × 50 / 100 = 20.
        shadowOf(bar0).getOnSeekBarChangeListener().onProgressChanged(bar0, 50, true);
        assertEquals(20, (int) players.get(1).fVolume);
        assertEquals(activity.volumeControl.getScaledPlayerVolume(2), (int) players.get(2).fVolume);

        // The toggle of an additional player starts and stops it, keeps the state and shows it.
        View toggle2 = box(2).findViewById(R.id.player_volume_control_mute);
        // getCurrent picks the state drawable shown now, which is the birds icon in its stopped
        // form.
        assertEquals(R.drawable.icon_birds_stopped, shadowOf(toggle2.getBackground().getCurrent()).getCreatedFromResId());
        // One click starts player 2, stores 0_Ply_2 as true and swaps the icon.
        toggle2.performClick();
        assertTrue(players.get(2).audioPlayer.isPlaying());
        assertTrue(prefs().getBoolean("0_Ply_2", false));
        assertEquals(R.drawable.icon_birds_playing, shadowOf(toggle2.getBackground().getCurrent()).getCreatedFromResId());
        toggle2.performClick();
        // idle runs posted work before the play flag and the stored value are checked.
        idle();
        assertFalse(players.get(2).play);
        assertFalse(prefs().getBoolean("0_Ply_2", true));

        // The box hides itself once VOLUME_CONTROL_VISIBILITY_TIME has passed without a touch (its
        // timer is an AsyncTask sleeping on a real thread).
        Thread.sleep(VolumeControl.VOLUME_CONTROL_VISIBILITY_TIME - 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(volumeBox.isShown());
        waitFor(() -> !volumeBox.isShown());
        assertFalse(volumeBox.isShown());
    }

    @Test
    public void changingAChannelsSoundPlaysItAndKeepsIt() {
        galleryRow(0).findViewById(R.id.gallery_image).performClick();
        activity.findViewById(R.id.mute).performClick();
        View toggle = box(2).findViewById(R.id.player_volume_control_mute);
        // A long-click on an additional player's toggle opens the sound dialog; populateItems lays
        // out the grid so that its children exist.
        toggle.performLongClick();
        GridView sounds = ShadowDialog.getLatestDialog().findViewById(R.id.add_sounds_list);
        assertNotNull(sounds);
        shadowOf(sounds).populateItems();
        // Set 0's channel 2 plays sound 1 (birds); the dialog offers the three others, by name.
        assertEquals(3, sounds.getChildCount());
        // Fire comes first when the offered names are sorted.
        View fire = sounds.getChildAt(0);
        assertEquals("Fire", ((TextView) fire.findViewById(R.id.addSoundListItemName)).getText().toString());
        fire.performClick();

        GroupedAudioPlayers.AudioPlayerHolder holder = activity.players.get(2);
        // After the pick, channel 2's soundPos is 2 and it plays, with its volume set to 80 and
        // scaled like the others.
        assertEquals(2, holder.soundPos);
        assertTrue(holder.audioPlayer.isPlaying());
        assertEquals(activity.volumeControl.getScaledPlayerVolume(2), (int) holder.fVolume);
        assertEquals(80, activity.volumeControl.getPlayerVolume(2));
        // The toggle now shows the new sound's icon.
        assertEquals(shadowOf(activity.getResources().getDrawable(R.drawable.icon_fire)).getCreatedFromResId(),
                shadowOf(toggle.getBackground()).getCreatedFromResId());

        // A full teardown and a new activity: the chosen sound must come back from storage and
        // start playing.
        controller.pause().stop().destroy();
        start();
        galleryRow(0).findViewById(R.id.gallery_image).performClick();
        assertEquals(2, activity.players.get(2).soundPos);
        assertTrue(activity.players.get(2).audioPlayer.isPlaying());
    }

    @Test
    public void rotationKeepsTheActivityAndItsPlayers() {
        galleryRow(0).findViewById(R.id.gallery_image).performClick();
        GroupedAudioPlayers players = activity.players;
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped to match the landscape orientation.
        rotated.screenWidthDp = rotated.screenHeightDp;
        rotated.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        // The activity and its players are unchanged, so the activity takes the configuration
        // change itself, and playback and the set view stay.
        assertSame(activity, controller.get());
        assertSame(players, activity.players);
        assertTrue(players.get(1).audioPlayer.isPlaying());
        assertTrue(activity.findViewById(R.id.set_picture).isShown());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileBitmapLoadsAtItsSampleSize() throws Exception {
        // An 800×400 image requested at 200×100: calculateInSampleSize doubles to 2 (400≥200,
        // 200≥100), then to 4 (200≥200, 100≥100), and stops before 8 (100<200), so the decoded
        // bitmap is 200×100. NATIVE graphics mode lets the PNG be really encoded and decoded.
        File file = new File(activity.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(activity);
        // The loader reads an ImageHolder tag; progress is null because no progress view takes
        // part.
        view.setTag(new ImageHolder(0, null));
        LruCache<String, Bitmap> cache = new LruCache<>(4);
        BitmapLoaderFromFile.loadBitmap(activity, file.getPath(), view, 200, 100, Bitmap.Config.ARGB_8888, cache);
        // The view's worker task is gone once loading has finished.
        waitFor(() -> BitmapLoader.getBitmapWorkerTask(view) == null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(100, shown.getHeight());
        // The shown bitmap is also cached under the file path.
        assertSame(shown, cache.get(file.getPath()));
    }

    @Test
    public void resourceBitmapDecodeClosesItsStream() {
        Resources res = activity.getResources();
        boolean[] closed = {false};
        // A Resources object over the same assets whose raw streams record in closed when they are
        // closed.
        Resources tracking = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new FilterInputStream(res.openRawResource(id)) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        // The decode must return a bitmap and close the stream it opened.
        assertNotNull(BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(activity, tracking, R.drawable.button_ok, 50, 50, Bitmap.Config.RGB_565));
        assertTrue(closed[0]);
    }

    @Test
    public void mutingTheStreamToasts() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Opens the volume box so that its system mute button is shown.
        activity.findViewById(R.id.mute).performClick();
        activity.findViewById(R.id.sys_volume_control_mute).performClick();
        // Muting drops the stream to 0 and shows mute_on; unmuting restores 5 and shows mute_off.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.mute_on)));
        activity.findViewById(R.id.sys_volume_control_mute).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.mute_off)));
    }

    @Test
    public void basePlayerTogglesMuteByVolume() {
        galleryRow(0).findViewById(R.id.gallery_image).performClick();
        activity.findViewById(R.id.mute).performClick();
        View toggle0 = box(0).findViewById(R.id.player_volume_control_mute);
        // The base player's toggle mutes through volume: the control reads 0, the stored value
        // reads back as -100, and the base player's fVolume is 0.
        toggle0.performClick();
        assertEquals(0, activity.volumeControl.getPlayerVolume(0));
        assertEquals(-100, VolumeControl.restoreBasePlayerVolume(activity));
        assertEquals(0, (int) activity.players.get(1).fVolume);
        // A second click brings 100 back in both places.
        toggle0.performClick();
        assertEquals(100, activity.volumeControl.getPlayerVolume(0));
        assertEquals(100, VolumeControl.restoreBasePlayerVolume(activity));
    }

    @Test
    public void playersSettingsLoadStoreAndScalePerSet() {
        Context context = RuntimeEnvironment.getApplication();
        // A negative base volume is stored before loading.
        VolumeControl.storeBasePlayerVolume(context, -30);
        PlayersGroupSettings settings = new PlayersGroupSettings(context);
        // Set 0 exists, so loading returns true.
        assertTrue(settings.loadPlayersSettings(0));
        // The silence player carries the set index and the clamped base volume; the first pair is the base sound's.
        assertEquals(4, settings.size());
        assertEquals(0, settings.get(0).soundVol);
        assertEquals(R.raw.wind_breeze, settings.get(1).soundId);
        assertEquals(R.raw.birds, settings.get(2).soundId);
        assertEquals(60, settings.get(2).soundVol);
        assertEquals(R.raw.rain, settings.get(3).soundId);
        // There is no set 3, so loading returns false.
        assertFalse(settings.loadPlayersSettings(3));

        settings.get(0).soundVol = 80;
        settings.get(3).soundPos = 3;
        settings.get(3).soundVol = 50;
        settings.storeAdditionalPlayerSettings(3);
        // 50 scaled by the base 80 gives 50 × 80 / 100 = 40; the base itself gives 80, and index 4
        // is past the four entries, giving 0.
        assertEquals(40, settings.getScaledPlayerVolume(3));
        assertEquals(80, settings.getScaledPlayerVolume(0));
        assertEquals(0, settings.getScaledPlayerVolume(4));

        PlayersGroupSettings reloaded = new PlayersGroupSettings(context);
        reloaded.loadPlayersSettings(0);
        // The stored position 3 reads back as R.raw.waves, with volume 50.
        assertEquals(R.raw.waves, reloaded.get(3).soundId);
        assertEquals(50, reloaded.get(3).soundVol);
        // Another set keeps its own defaults.
        reloaded.removeAllPlayers();
        reloaded.loadPlayersSettings(2);
        assertEquals(R.raw.waves, reloaded.get(2).soundId);
        assertEquals(3, reloaded.size());
    }
}
