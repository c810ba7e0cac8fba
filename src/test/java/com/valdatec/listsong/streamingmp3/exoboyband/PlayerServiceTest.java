/*
 * Robolectric tests that drive PlayerService with a three-track playlist and check what it plays,
 * what it broadcasts and what its foreground notification shows. Helpers start the service through
 * a ServiceController and drain the main looper so that posted player callbacks run. Other helpers
 * inflate the notification's RemoteViews to read and click it, and bind PreviewActivity to the
 * same service instance. The service keeps its player and selected index in static fields, and the
 * tests read those directly.
 */
package com.valdatec.listsong.streamingmp3.exoboyband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Base track length in ms. Shadow players complete after this long, and each encoded URL adds
     * its track index to it.
     */
    private static final int DURATION = 200_000;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Three tracks with spaces in their URLs; the encoded URL of track i lasts DURATION + i ms. */
    private Intent playlist(String activity, int selected) {
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String url = "http://host/track " + i + ".mp3";
            songs.add(new ItemListTrack("id" + i, "Song " + i, url, "lyrics " + i));
            // Both the raw and the %20-encoded URL are registered, so playback works whichever
            // form the service sets. Only the encoded form's duration differs: track 1 lasts
            // 200001 ms, for example, so maxDurations shows which URL was chosen.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(DURATION, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.replace(" ", "%20")),
                    new MediaInfo(DURATION + i, 0));
        }
        return new Intent(app, PlayerService.class)
                .putExtra("SONGS", songs).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    private ServiceController<PlayerService> start(String activity, int selected) {
        ServiceController<PlayerService> controller =
                Robolectric.buildService(PlayerService.class, playlist(activity, selected)).create().startCommand(0, 1);
        // Runs the callbacks the player posted before any assertion looks at its state.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View notificationView(PlayerService service) {
        // Applies the last foreground notification's RemoteViews to a fresh layout so its texts
        // and buttons can be inspected. Each call inflates a new copy, so it reflects the latest
        // notification.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void click(PlayerService service, int id) {
        notificationView(service).findViewById(id).performClick();
        idle();
    }

    private String songName(PlayerService service) {
        return ((TextView) notificationView(service).findViewById(R.id.player_song_name)).getText().toString();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast backwards, so a repeated action yields its latest
        // intent.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    private static void assertPlaying(String url) {
        assertEquals(DataSource.toDataSource(url), shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    /** Opens the screen as the notification's content intent asks, bound to the running service. */
    private PreviewActivity openPreview(ServiceController<PlayerService> controller, Intent intent) {
        Intent bind = new Intent(app, PlayerService.class);
        // Routes the activity's bindService to this controller's binder. Without it, the bind made
        // in onStart never connects and the button does nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, PlayerService.class), controller.get().onBind(bind));
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static int shownImage() {
        // Reads which mipmap resource the shared static button was last given.
        return shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysSelectedTrackWithForegroundNotification() {
        PlayerService service = start("stream", 1).get();

        // The start broadcast echoes the selected index 1 in its SELECT extra.
        assertEquals(1, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Music Player", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", songName(service));
        assertPlaying("http://host/track%201.mp3");
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // A maximum of 200001 ms shows that the "stream" start used the encoded URL of track 1.
        assertEquals(DURATION + 1, service.maxDurations());

        // A second start with "offline" plays the raw URL, with its space kept.
        start("offline", 2);
        assertPlaying("http://host/track 2.mp3");
    }

    @Test
    public void notificationButtonsControlPlaybackAndWrap() {
        ServiceController<PlayerService> controller = start("stream", 2);
        PlayerService service = controller.get();
        openPreview(controller, new Intent());

        // Pause must stop the player, switch the preview image to play, and swap which
        // notification button is visible.
        click(service, R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shownImage());
        View view = notificationView(service);
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_play).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.player_pause).getVisibility());
        click(service, R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shownImage());

        // Next from the last index, 2, wraps to 0. The change broadcast carries that track's id
        // and lyrics.
        click(service, R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id0", change.getStringExtra("TRACKID"));
        assertEquals("lyrics 0", change.getStringExtra("LYRICS"));
        assertEquals("Song 0", songName(service));
        assertPlaying("http://host/track%200.mp3");

        // Previous from 0 wraps back to 2.
        click(service, R.id.player_previous);
        assertEquals(2, lastBroadcast(PlayerService.ACTION_PLAY_CHANGE).getIntExtra("SELECT", -1));
        assertEquals("Song 2", songName(service));

        // Broadcasts sent directly, with the package set, are expected to leave the index at 2 and
        // playback running.
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_NEXT).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(PlayerService.NOTIFY_PAUSE).setPackage(app.getPackageName()));
        idle();
        assertEquals(2, PlayerService.currentSelected);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void completionPlaysNextTrackWrappingToFirst() {
        start("stream", 2);
        // Track 2's encoded URL lasts DURATION + 2 ms, so advancing by that much is just long
        // enough for it to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 2));
        idle();

        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        // Completing the last track wraps to index 0, and that track's id is broadcast.
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id0", completed.getStringExtra("TRACKID"));
        assertPlaying("http://host/track%200.mp3");
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void boundClientSeeksThePlayingTrack() {
        ServiceController<PlayerService> controller = start("stream", 0);
        // onBind returns a PlayerBinder whose getService must be the running instance itself.
        PlayerService service = ((PlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();

        assertSame(controller.get(), service);
        service.seekPosition(60_000);
        idle();
        assertEquals(60_000, service.currentPositions());
    }

    @Test
    public void notificationOpensPreviewWhoseButtonTogglesPlayback() throws Exception {
        ServiceController<PlayerService> controller = start("stream", 1);
        // Firing the notification's content intent must start PreviewActivity carrying the
        // selected index and its lyrics.
        shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();

        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("lyrics 1", opened.getStringExtra("LYRICS"));
        openPreview(controller, opened);
        // Playback is running, so the button starts with the pause image; each click then toggles
        // the player.
        assertEquals(R.mipmap.pausse, shownImage());
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void destroyReleasesPlayerAndUnregistersReceiver() {
        ServiceController<PlayerService> controller = start("stream", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        // Destroy must release the player (END state), clear the static field and unregister the
        // notification receiver.
        controller.destroy();

        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(PlayerService.NOTIFY_NEXT)));
    }

    @Test
    public void playResumesWherePauseStopped() {
        PlayerService service = start("stream", 2).get();
        // 30 s of playback elapse before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        click(service, R.id.player_pause);
        click(service, R.id.player_play);
        // Play after pause resumes at 30000 ms instead of restarting the track.
        assertEquals(30_000, PlayerService.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void secondStartReleasesThePlayingPlayerAndKeepsOneReceiver() {
        ServiceController<PlayerService> controller = start("stream", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start command, start id 2, selecting track 1 on the same service instance.
        controller.withIntent(playlist("stream", 1)).startCommand(0, 2);
        idle();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying("http://host/track%201.mp3");
        // One next from 1 must land on 2; the test's name treats this as proof that a single
        // receiver handled the click.
        click(controller.get(), R.id.player_next);
        assertEquals(2, PlayerService.currentSelected);
    }

    @Test
    public void shuffledChangeBroadcastsThePlayingIndex() {
        // With "main" the order is shuffled, so only consistency is checked: each change broadcast
        // must name the index and id now selected.
        PlayerService service = start("main", 0).get();
        for (int i = 0; i < 20; i++) {
            click(service, R.id.player_next);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            assertEquals(PlayerService.currentSelected, change.getIntExtra("SELECT", -1));
            assertEquals("id" + PlayerService.currentSelected, change.getStringExtra("TRACKID"));
        }
    }
}
