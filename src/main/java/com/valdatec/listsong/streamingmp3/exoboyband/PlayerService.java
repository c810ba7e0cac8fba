/*
 * Plays a list of tracks through one shared MediaPlayer in an Android service that is both started
 * and bound, and keeps a foreground notification whose buttons control playback. onStartCommand
 * reads the list, the selected index and an activity tag from the intent, broadcasts the start,
 * builds the notification, then creates a fresh player that prepares asynchronously and starts in
 * its prepared callback. Button presses in the notification come back as broadcasts to
 * playerReceiver, which toggles playback or moves the index and calls changeTrack; onCompletion
 * advances the index the same way when a track ends. The static fields share the list, index, tag,
 * player and duration with activities, and each track change releases the old player before
 * building a new one.
 */
package com.valdatec.listsong.streamingmp3.exoboyband;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

public class PlayerService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String INTENT_BASE_NAME = "com.valdatec.listsong.streamingmp3.exoboyband.PlayerService";
    /**
     * Sent from onCompletion with the new index ("SELECT") and track id ("TRACKID").
     */
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";

    /**
     * Unlike the other actions these are bare strings: PLAY_START comes from onStartCommand with
     * "SELECT"; PLAY_CHANGE comes from changeTrack with "SELECT", "TRACKID" and "LYRICS".
     */
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";

    static public String trackID;
    /**
     * URL of the current track. Spaces become %20 unless the activity tag is "offline", in which
     * case the stored path is used unchanged.
     */
    public static String track_url_start;

    /**
     * The one player in use: null before the first start command and after onDestroy, and replaced
     * by a new instance on every track change.
     */
    public static MediaPlayer mediaPlayer = null;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<ItemListTrack>();
    /**
     * Index into songArray; next and previous wrap around at either end of the list.
     */
    public static int currentSelected;
    /**
     * Activity tag from the start intent: "main" makes every track change pick a random index, and
     * "offline" keeps URLs unescaped.
     */
    public static String currentActivity;
    /**
     * Duration in milliseconds of the last prepared track, written in the prepared callbacks; it
     * stays 0 until the first track has prepared.
     */
    public static int durt = 0;

    /**
     * Actions of the notification button broadcasts, registered in onStartCommand's filter and
     * matched in playerReceiver.
     */
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME + "musicplayer.play";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME + "musicplayer.pause";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME + "musicplayer.next";
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME + "musicplayer.close";

    private static final String EXTRA_CONTROL_TOKEN = INTENT_BASE_NAME + ".CONTROL_TOKEN";
    /**
     * Random per service instance and added to every control intent by controlIntent;
     * playerReceiver ignores any broadcast that lacks this exact value.
     */
    private final String controlToken = UUID.randomUUID().toString();

    final IBinder mBinder = new PlayerBinder();
    /**
     * Null until noti runs; the receiver and the track-change methods reuse it to rewrite the song
     * name and repost the notification.
     */
    NotificationCompat.Builder not;
    RemoteViews contentView;
    /**
     * Keeps repeated start commands from registering playerReceiver a second time.
     */
    boolean receiverRegistered;

    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.start();
        if (mp == mediaPlayer)
            mediaPlayer.start();
    }

    /**
     * Relies on the extras "SONGS" (an ArrayList of ItemListTrack), "SELECTED" and "ACTIVITY"
     * being present. Returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes any earlier foreground notification before noti posts a new one for this list.
        stopForeground(true);

        // For example "My Song.mp3" becomes "My%20Song.mp3".
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        }

        Intent playStartIntent = new Intent();
        playStartIntent.setAction(ACTION_PLAY_START);
        playStartIntent.setPackage(getPackageName());
        playStartIntent.putExtra("SELECT", currentSelected);
        sendBroadcast(playStartIntent);

        noti(songArray, currentSelected);

        // Drops the player from a previous start command, so a new list never plays alongside the
        // old one.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once; playback starts and durt is set only when the
                // listener below fires.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();

                    }
                });
            } catch (Exception e) {}
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        // Registers on the first start command only; the flag is set afterwards so later commands
        // skip registration.
        if (!receiverRegistered)
            registerReceiver(playerReceiver, intentFilter);
        receiverRegistered = true;

        return START_NOT_STICKY;
    }



    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Drops broadcasts that have no action or whose token does not match this instance's
            // controlToken.
            if (intent.getAction() == null
                    || !controlToken.equals(intent.getStringExtra(EXTRA_CONTROL_TOKEN))) {
                return;
            }

            // Play and pause both call pauseTrack, which toggles on the player's real state; the
            // branches differ only in which notification button is shown.
            if (intent.getAction().equals(NOTIFY_PLAY)) {

                not.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                not.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                // Reusing id 5 replaces the existing notification in place instead of adding
                // another one.
                startForeground(5, not.build());


            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                not.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                not.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);

                pauseTrack();
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // With 4 tracks, index 3 wraps to 0. In "main" mode changeTrack then ignores this
                // index and picks a random one.
                if (currentSelected == songArray.size() - 1)
                    currentSelected = 0;
                else
                    currentSelected++;
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process at once, so onDestroy is not reached.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when going back from the first one
                if (currentSelected == 0)
                    currentSelected = songArray.size() - 1;
                else
                    currentSelected--;
                changeTrack(currentSelected);
                not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, not.build());
            }

        }
    };

    /**
     * Lets a client bound in the same process get the service instance directly.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Toggles playback through mPausePlay and sets PreviewActivity's static button image: pausse
     * after playback resumes, playys after it pauses. Does nothing while the player is null.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable drawable = null;
            if (mPausePlay(mediaPlayer.getCurrentPosition())) {
                Resources res = getResources();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.pausse);
                }

                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }

            } else {
                Resources res = getResources();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    drawable = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drawable = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Switches to the track at position, broadcasts ACTION_PLAY_CHANGE, then rebuilds the player
     * and updates the notification if one exists.
     */
    public void changeTrack(int position) {

        currentSelected = position;

        // In "main" mode the position argument is replaced by a random index in [0, size).
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());//TODO:for shuffle
        }

        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        // The broadcast goes out before the new player is built, so listeners get the new index
        // while the track is still loading.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.setPackage(getPackageName());
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);

        // Stops and releases the old player before replacing it, so its resources are freed and it
        // cannot keep playing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {

            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    //Called when the media file is ready for playback.
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });


            } catch (Exception e) {}
        }
        // not is null if noti has never run; in that case the notification is left alone.
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }
    }

    /**
     * Returns true when it started playback and false when it paused. Before starting, it seeks to
     * the position given by the caller.
     */
    public boolean mPausePlay(int currentPosition) {
        boolean ret = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ret = false;
        } else {
            mediaPlayer.seekTo(currentPosition);
            mediaPlayer.start();
            ret = true;
        }

        return ret;
    }

    /**
     * Also resumes playback, even if the player was paused.
     */
    public void seekPosition(int pos) {
        mediaPlayer.seekTo(pos);
        mediaPlayer.start();
    }

    /**
     * Reports 0 until the first track has prepared.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Needs a non-null player; after onDestroy it would throw.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs for every player, because each new instance gets this as its completion listener. It
     * advances with wrap-around (random index in "main"), broadcasts ACTION_PLAY_COMPLETED without
     * lyrics, then rebuilds the player the same way changeTrack does.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (currentSelected == songArray.size() - 1)
            currentSelected = 0;
        else
            currentSelected++;

        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }//TODO:for shuffle
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }


        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.setPackage(getPackageName());
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        if (!mediaPlayer.isPlaying()) {

            try {

                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    //Called when the media file is ready for playback.
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        mediaPlayer.start();
                        durt = mediaPlayer.getDuration();
                    }
                });


            } catch (Exception e) {}
        }
        if (not != null) {
            not.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, not.build());
        }

    }

    /**
     * Calls stop only while the player is playing, then always releases it and clears the field.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Frees the player and unregisters the control receiver before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playerReceiver != null)
            unregisterReceiver(playerReceiver);
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Builds the foreground notification for the track at position. Tapping it opens
     * PreviewActivity with the index, the lyrics and the "NOTI" marker; FLAG_UPDATE_CURRENT with
     * request code 0 replaces the extras of any earlier PendingIntent for that activity.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int position) {

        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.putExtra("SELECT", position);
        notificationIntent.putExtra("LYRICS", searchArray.get(position).getTrackLyrics());
        notificationIntent.putExtra("NOTI", "notification");
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Views need to be set in the requesting package

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        // Keeps the builder in not, so later updates can change the text of the custom view and
        // repost.
        not = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(position).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .setCustomContentView(contentView);

        not.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(position).getTrackName());

        //set listener
        setListeners(contentView);

        // Posting with id 5 makes the service run in the foreground while a track is active.
        startForeground(5, not.build());

    }

    /**
     * Wires the five notification buttons to broadcast PendingIntents. Each uses request code 0,
     * but each has a different action, so the system keeps five separate PendingIntents instead of
     * merging them.
     */
    public void setListeners(RemoteViews view) {
        try {
            //control buttons
            Intent previous = controlIntent(NOTIFY_PREVIOUS);
            PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(getApplicationContext(),
                    0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingIntentPrevious);

            Intent exit = controlIntent(NOTIFY_CLOSE);
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(getApplicationContext(),
                    0, exit, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingIntentClose);

            Intent pause = controlIntent(NOTIFY_PAUSE);
            PendingIntent pendingIntentPaused = PendingIntent.getBroadcast(getApplicationContext(),
                    0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingIntentPaused);

            Intent next = controlIntent(NOTIFY_NEXT);
            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(),
                    0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingIntentNext);

            Intent play = controlIntent(NOTIFY_PLAY);
            PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(),
                    0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingIntentPlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Limits the intent to this app's package and attaches controlToken, so playerReceiver accepts
     * it.
     */
    private Intent controlIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONTROL_TOKEN, controlToken);
        return intent;
    }
}
