/*
 * Shows a single image button that pauses or resumes the track PlayerService is playing. The
 * activity binds to the already running service in onStart and unbinds in onStop. Clicks reach the
 * service only while that binding is connected.
 */
package com.valdatec.listsong.streamingmp3.exoboyband;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;

/**
 * The screen the player's notification opens. Its one button toggles playback through the running
 * PlayerService; PlayerService.pauseTrack sets the button's image.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so that PlayerService can reach the button. Each onCreate replaces it, so it refers
     * to the screen created most recently.
     */
    public static ImageButton playPauseButton;

    PlayerService playerService;

    /**
     * The service is bound without BIND_AUTO_CREATE: it must be started with its playlist first,
     * and a binding that created it would leave onDestroy unregistering a receiver never registered.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playPauseButton = new ImageButton(this);
        // The first image comes from the service's static player: pause while it plays, and play
        // when the player is null or not playing.
        boolean playing = PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying();
        playPauseButton.setImageResource(playing ? R.mipmap.pausse : R.mipmap.playys);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before the connection, or after the service disconnects, do
                // nothing.
                if (playerService != null)
                    playerService.pauseTrack();
            }
        });
        setContentView(playPauseButton);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onStop() {
        // This unbind pairs with the bind in onStart, so each visible period holds exactly one
        // binding.
        unbindService(connection);
        super.onStop();
    }
}
