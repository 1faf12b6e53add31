/*
 * Robolectric tests for LoopedPlayer and GroupedAudioPlayers, run over ShadowMediaPlayer with
 * simulated time advanced on the main looper. setUp records every MediaPlayer created during a
 * test in created. The helpers then pick a player's MediaPlayers by source resource and check
 * which are started and how loud they are. The tests cover group start, volume changes, the
 * crossfade hand-over near a track's end, pause, stop and release, an unplayable resource, the
 * volume curve and its clamping, the loudest-player query and the periodic interruption.
 */
package com.ralrelio.windsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest
{
    /**
     * Track length given to every created MediaPlayer and to the metadata of R.raw.silence; the
     * loop count, the hand-over window and the expected 4-second duration are all derived from it.
     */
    private static final int DURATION_MS = 4000;
    private static final int CROSS = LoopedPlayer.CROSS_FADING_TIME_MS;
    /**
     * Filled by the create listener; JUnit makes a fresh instance per test, so it holds only that
     * test's MediaPlayers.
     */
    private final List<MediaPlayer> created = new ArrayList<>();
    private Context context;
    /**
     * Read by the info provider when it is called, not when it is registered, so a test may change
     * it before creating players, as interruptingTimeOfFifteenMinutesOrLessIsIgnored does.
     */
    private int mediaDuration = DURATION_MS;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // The lambda reads mediaDuration at call time, and the 0 means no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(mediaDuration, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        // LoopedPlayer.getTrackDuration reads the duration through MediaMetadataRetriever.
        Resources res = context.getResources();
        // Builds an android.resource URI in the type/package:entry form for R.raw.silence and
        // registers DURATION_MS as its duration; no other resource gets metadata.
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(context.getPackageName())
                .appendPath(res.getResourceTypeName(R.raw.silence))
                .appendPath(res.getResourcePackageName(R.raw.silence) + ":" + res.getResourceEntryName(R.raw.silence)).build();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(DURATION_MS));
    }

    private static void idle(long ms)
    {
        // Moves the main looper clock forward by ms and runs every message due in that span, which
        // advances the players' positions and fires their scheduled fades and hand-overs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<MediaPlayer> mediaPlayersOf(int resId)
    {
        // Matches on getSourceResId, so a crossfading player yields two entries and a plain one
        // yields one.
        List<MediaPlayer> result = new ArrayList<>();
        for (MediaPlayer player : created)
            if (shadowOf(player).getSourceResId() == resId)
                result.add(player);
        return result;
    }

    private static List<MediaPlayer> started(List<MediaPlayer> players)
    {
        List<MediaPlayer> result = new ArrayList<>();
        for (MediaPlayer player : players)
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
                result.add(player);
        return result;
    }

    private static float heardVolume(List<MediaPlayer> players)
    {
        List<MediaPlayer> playing = started(players);
        // Fails unless exactly one MediaPlayer is started, so call it only outside a crossfade;
        // the left volume stands for the level heard.
        assertEquals(1, playing.size());
        return shadowOf(playing.get(0)).getLeftVolume();
    }

    @Test
    public void groupPlaysBothBackendsUntilPausedStoppedOrReleased()
    {
        GroupedAudioPlayers group = new GroupedAudioPlayers(context);
        LoopedPlayer plain = LoopedPlayer.create(context, R.raw.silence, false);
        LoopedPlayer fading = LoopedPlayer.create(context, R.raw.rain, true);
        group.add(plain, 60, 0, true);
        group.add(fading, 60, 1, true);
        List<MediaPlayer> plainPlayers = mediaPlayersOf(R.raw.silence);
        List<MediaPlayer> fadingPlayers = mediaPlayersOf(R.raw.rain);
        // The plain player has one MediaPlayer and the crossfading one has two, and the hand-over
        // loop below switches between those two.
        assertEquals(1, plainPlayers.size());
        assertEquals(2, fadingPlayers.size());
        // A call in a state that a device refuses, such as start() after stop() without
        // prepare(), fails the test.
        for (MediaPlayer player : created)
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        group.start();
        idle(1000);
        assertTrue(plain.isPlaying());
        assertTrue(fading.isPlaying());
        assertEquals(4, group.getTrackDuration(0));
        assertEquals(4, group.getTrackDuration(1));
        // Both backends start at the group volume 60, converted through the curve.
        float start = GroupedAudioPlayers.convertIntVolumeToFloatVolume(60);
        assertEquals(start, heardVolume(plainPlayers), 1e-4);
        assertEquals(start, heardVolume(fadingPlayers), 1e-4);
        // 90 maps to 0.5 on the curve, which volumeCurveAndClamping also pins.
        group.setVolume(90);
        assertEquals(0.5f, heardVolume(plainPlayers), 1e-4);
        assertEquals(0.5f, heardVolume(fadingPlayers), 1e-4);
        // updateVolume is relative: 90 - 40 = 50, and both backends follow it.
        group.updateVolume(-40);
        float fifty = GroupedAudioPlayers.convertIntVolumeToFloatVolume(50);
        assertEquals(fifty, heardVolume(plainPlayers), 1e-4);
        assertEquals(fifty, heardVolume(fadingPlayers), 1e-4);

        // Over five loops: never silent, and each wrap of the position is the other MediaPlayer
        // taking over near the end.
        int lastPosition = fading.getCurrentPosition();
        // The MediaPlayer heard now, kept so that each wrap can be checked to change it.
        MediaPlayer heard = started(fadingPlayers).get(0);
        int handOvers = 0;
        for (int t = 0; t < 5 * DURATION_MS; t += 100)
        {
            idle(100);
            assertTrue(fading.isPlaying());
            assertFalse(started(fadingPlayers).isEmpty());
            int position = fading.getCurrentPosition();
            if (position < lastPosition)
            {
                // A wrap may come at most one step before DURATION_MS - CROSS, where the crossfade
                // begins, and the new position must be at most one step past zero.
                assertTrue(lastPosition >= DURATION_MS - CROSS - 100);
                assertTrue(position <= 100);
                MediaPlayer next = null;
                // The started MediaPlayer whose raw position equals the reported one is the one
                // heard after the wrap.
                for (MediaPlayer player : started(fadingPlayers))
                    if (shadowOf(player).getCurrentPositionRaw() == position)
                        next = player;
                assertNotSame(heard, next);
                heard = next;
                handOvers++;
            }
            lastPosition = position;
        }
        // The track is already about 1 s in when the loop begins, and each hand-over comes CROSS
        // before the end, so the test accepts five or six wraps.
        assertTrue("hand-overs: " + handOvers, handOvers >= 5 && handOvers <= 6);

        group.pause();
        // Waits out a fade of one crossfade length plus one step before checking that nothing is
        // left started.
        idle(CROSS + 100);
        assertFalse(plain.isPlaying());
        assertFalse(fading.isPlaying());
        assertTrue(started(created).isEmpty());

        group.start();
        idle(CROSS + 100);
        assertEquals(2, started(created).size());
        group.stop();
        idle(CROSS + 100);
        assertFalse(plain.isPlaying());
        assertFalse(fading.isPlaying());
        assertTrue(started(created).isEmpty());

        group.start();
        idle(CROSS + 100);
        assertTrue(fading.isPlaying());
        // Under the ASSERT behaviour set above, the plain MediaPlayer reaching STARTED again after
        // stop shows that no call was made in a refused state.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(plainPlayers.get(0)).getState());
        group.release(false);
        idle(CROSS + 100);
        assertFalse(plain.isPlaying());
        assertFalse(fading.isPlaying());
        // After release, every MediaPlayer of both backends must be in END.
        for (MediaPlayer player : created)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void crossfadeStartsTheOtherPlayerCrossFadingTimeBeforeTheEnd()
    {
        // Outside a group, so the first MediaPlayer runs at full volume 1.
        LoopedPlayer fading = LoopedPlayer.create(context, R.raw.rain, true);
        List<MediaPlayer> players = mediaPlayersOf(R.raw.rain);
        fading.start(100);
        // Stops 100 ms before the crossfade window opens, so only one MediaPlayer is started.
        idle(DURATION_MS - CROSS - 100);
        MediaPlayer first = started(players).get(0);
        // The other of the two MediaPlayers, which has not started yet.
        MediaPlayer second = players.get(0) == first ? players.get(1) : players.get(0);
        assertEquals(1, started(players).size());
        assertEquals(1f, shadowOf(first).getLeftVolume(), 1e-4);

        // 400 ms later the window is open: both are started, one falling and one rising, each
        // strictly between 0 and 1.
        idle(400);
        assertEquals(2, started(players).size());
        float out = shadowOf(first).getLeftVolume();
        float in = shadowOf(second).getLeftVolume();
        assertTrue("fading out: " + out, out > 0f && out < 1f);
        assertTrue("fading in: " + in, in > 0f && in < 1f);
        // A further 100 ms must move both volumes further in their own directions.
        idle(100);
        assertTrue(shadowOf(first).getLeftVolume() < out);
        assertTrue(shadowOf(second).getLeftVolume() > in);

        // After another 400 ms the first has finished, and only the second plays, at full volume.
        idle(400);
        assertEquals(1, started(players).size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        assertEquals(1f, shadowOf(second).getLeftVolume(), 1e-4);
        // The second player started CROSS_FADING_TIME_MS before the first one's end.
        assertEquals(DURATION_MS + 100 - (DURATION_MS - CROSS), fading.getCurrentPosition(), 60);
    }

    @Test
    public void unplayableResourceGivesASilentPlayer() throws Exception
    {
        // Registering an IOException for R.raw.fire's resource URI makes setting it as a data
        // source fail; create must still return a player, and start leaves it silent.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.fire),
                new IOException("unplayable"));
        LoopedPlayer fading = LoopedPlayer.create(context, R.raw.fire, true);
        fading.start(50);
        assertFalse(fading.isPlaying());
    }

    @Test
    public void volumeCurveAndClamping()
    {
        // Pins both ends (0 and 1), two inner points and the clamping of -20 and 250; the loop
        // checks that the curve rises strictly across 0..100.
        assertEquals(0f, GroupedAudioPlayers.convertIntVolumeToFloatVolume(0), 0f);
        assertEquals(0.1505f, GroupedAudioPlayers.convertIntVolumeToFloatVolume(50), 1e-3);
        assertEquals(0.5f, GroupedAudioPlayers.convertIntVolumeToFloatVolume(90), 1e-4);
        assertEquals(1f, GroupedAudioPlayers.convertIntVolumeToFloatVolume(100), 0f);
        assertEquals(0f, GroupedAudioPlayers.convertIntVolumeToFloatVolume(-20), 0f);
        assertEquals(1f, GroupedAudioPlayers.convertIntVolumeToFloatVolume(250), 0f);
        for (int v = 1; v < 100; v++)
            assertTrue(GroupedAudioPlayers.convertIntVolumeToFloatVolume(v) > GroupedAudioPlayers.convertIntVolumeToFloatVolume(v - 1));

        GroupedAudioPlayers group = new GroupedAudioPlayers(context);
        group.add(LoopedPlayer.create(context, R.raw.silence, false), 50, 0, true);
        ShadowMediaPlayer player = shadowOf(mediaPlayersOf(R.raw.silence).get(0));
        // The per-player setVolume clamps 130 to 100 in fVolume and to 1 in the MediaPlayer.
        group.setVolume(0, 130);
        assertEquals(100f, group.get(0).fVolume, 0f);
        assertEquals(1f, player.getLeftVolume(), 0f);
        // From 100, a change of -150 would give -50, which is clamped to 0.
        group.updateVolume(0, -150);
        assertEquals(0f, group.get(0).fVolume, 0f);
        assertEquals(0f, player.getLeftVolume(), 0f);
        // The group-wide setVolume clamps in the same way.
        group.setVolume(250);
        assertEquals(100f, group.get(0).fVolume, 0f);
        assertEquals(1f, player.getLeftVolume(), 0f);
    }

    @Test
    public void maxPlayerVolumePrefersPlayingPlayers()
    {
        GroupedAudioPlayers group = new GroupedAudioPlayers(context);
        // Only the first player is added with true, and start plays only that one.
        group.add(LoopedPlayer.create(context, R.raw.wind_breeze, false), 30, 0, true);
        group.add(LoopedPlayer.create(context, R.raw.wind_storm, false), 80, 1, false);
        // Nothing plays yet, so the result is the largest of all volumes, 80.
        assertEquals(80, group.getMaxPlayerVolume());
        group.start();
        idle(100);
        // Once the first player plays, its 30 is returned over the louder paused one.
        assertEquals(30, group.getMaxPlayerVolume());
        group.setVolume(0, 0);
        // A playing player at volume 0 no longer counts, so the paused player's 80 comes back.
        assertEquals(80, group.getMaxPlayerVolume());
    }

    @Test
    public void interruptingTimeOfFifteenMinutesOrLessIsIgnored()
    {
        // A looping ShadowMediaPlayer doubles its pending completion events on every loop, so
        // here no track ends within the simulated 20 minutes.
        mediaDuration = (int) Duration.ofHours(1).toMillis();
        GroupedAudioPlayers group = new GroupedAudioPlayers(context);
        LoopedPlayer plain = LoopedPlayer.create(context, R.raw.silence, false);
        LoopedPlayer fading = LoopedPlayer.create(context, R.raw.rain, true);
        group.add(plain, 50, 0, true);
        group.add(fading, 50, 1, true);
        group.setInterruptingTime(20);
        group.setInterruptingTime(15);
        group.start();

        // A 15-minute interval would interrupt here; the 20-minute one kept does not.
        idle(Duration.ofMinutes(15).toMillis());
        assertTrue(plain.isPlaying());
        // One plain MediaPlayer and one of the two crossfade MediaPlayers are started.
        assertEquals(2, started(created).size());

        // At 20 minutes every player pauses to let its wake lock go, then resumes.
        idle(Duration.ofMinutes(5).toMillis());
        assertFalse(plain.isPlaying());
        assertTrue(started(created).isEmpty());
        // After AUDIO_INTERRUPTING_RELEASE_TIME both players are expected to be playing again.
        idle(LoopedPlayer.AUDIO_INTERRUPTING_RELEASE_TIME);
        assertTrue(plain.isPlaying());
        assertTrue(fading.isPlaying());
        assertEquals(2, started(created).size());
    }
}
