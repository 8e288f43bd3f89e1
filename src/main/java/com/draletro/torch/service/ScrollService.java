/*
 * Plays one of three short asset sounds through a single MediaPlayer from a bound service. A
 * client binds, receives a ScrollBinder and calls selectSound. A new index reloads the player
 * through playSound before starting it, while a repeated index calls start again on the clip that
 * is already prepared. The player is created on first use and released in onDestroy.
 */
package com.draletro.torch.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * 加载声音service
 */
public class ScrollService extends Service {
    private MediaPlayer player;

    /**
     * No switch case matches -1, so the first selectSound with 0, 1 or 2 always triggers a load.
     */
    private int soundIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but all binders act on this service's shared player and
        // soundIndex.
        return new ScrollBinder();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public void playSound() {
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // 紧跟着上一首的声音开始播放，因此需要重设
            if (player != null) {
                // setDataSource is only accepted in the Idle state, so reset is needed before a
                // second load or the call would throw IllegalStateException.
                player.stop();
                player.reset();
            }
            // Opened first as the fallback for any index other than 0, 1 or 2, including the
            // initial -1; a case that picks a file closes it first.
            AssetFileDescriptor fileDescriptor = getAssets().openFd("sound_on.mp3");
            switch (soundIndex) {
                case 0:
                    fileDescriptor.close();
                    fileDescriptor = getAssets().openFd("sound_on.mp3");
                    break;
                case 1:
                    fileDescriptor.close();
                    fileDescriptor = getAssets().openFd("sound_off.mp3");
                    break;
                case 2:
                    fileDescriptor.close();
                    fileDescriptor = getAssets().openFd("switch_level.mp3");
                    break;
            }

            // The offset and length pick the clip's byte range inside the packed asset. The
            // descriptor is closed as soon as this call returns.
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor
                    .getLength());
            fileDescriptor.close();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare is synchronous, so the clip is ready when selectSound calls start. An
            // IOException is only printed, which leaves the player unprepared.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class ScrollBinder extends Binder {

        public void selectSound(int soundMode) {
            if (soundIndex != soundMode) {
                soundIndex = soundMode;
                playSound();
            }

            // This runs even when the index is unchanged, so a repeated selection replays the
            // loaded clip without opening the asset again.
            if (player != null) {
                player.start();
            }
        }
    }
}
