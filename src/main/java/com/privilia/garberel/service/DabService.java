package com.privilia.garberel.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;

import app.dab.DabThread;
import app.dab.service.MessageHandler;
import app.ui.MultiEventReceiver;
import dab.media.DabAudioFocusListener;
import dab.media.DabMediaSessionCallback;
import dab.media.DabServiceBinder;
import util.AppLog;

/**
 * The foreground service that keeps the radio playing while the player is away: it holds the DAB
 * thread, the media session with its notification (id 1447), and the audio focus request.
 * PlayerActivity starts and binds it, then hands it the tuner's USB device and its message handler.
 */
public class DabService extends Service {
    /** The id of the playback notification. */
    public static final int NOTIFICATION_ID = 1447;
    /** The notification channel of the playback notification. */
    public static final String CHANNEL_ID = "dab_playback";

    public DabThread dabThread;
    public UsbDevice usbDevice;
    /** The player's handler: session, notification and focus events are posted to it. */
    public Handler playerActivityHandler;

    public AudioManager audioManager;
    public DabAudioFocusListener focusListener;
    public AudioFocusRequest focusRequest;
    /** Tells the focus listener of phone calls (READ_PHONE_STATE): a call pauses, idle resumes. */
    public MultiEventReceiver phoneStateReceiver;

    public MediaSessionCompat mediaSession;
    public NotificationCompat.Builder notificationBuilder;
    public PlaybackStateCompat.Builder playbackStateBuilder;

    private final DabServiceBinder binder = new DabServiceBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug("DabService/onCreate");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        focusListener = new DabAudioFocusListener(this);
        // The service owns the focus listener, so it registers the phone-state receiver that
        // reports a ringing or off-hook phone to it as a transient loss and idle as a gain.
        phoneStateReceiver = new MultiEventReceiver(focusListener);
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        mediaSession = new MediaSessionCompat(this, "DabService");
        mediaSession.setCallback(new DabMediaSessionCallback(this));
        playbackStateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
        mediaSession.setActive(true);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, PlayerActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.radio)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    /**
     * A start puts the service in the foreground, as startForegroundService requires; the
     * "STOP_SERVICE" action then stops the radio and the service, a media button goes to the
     * session.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setForegroundRunning(true);
        if (intent != null && "STOP_SERVICE".equals(intent.getAction())) {
            AppLog.debug("DabService/onStartCommand: STOP_SERVICE");
            stopDabService();
        } else {
            // Media buttons forwarded by MediaButtonReceiver reach the session's callback.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The DAB thread's handler, or null while the thread has not reached its looper. */
    public MessageHandler getDabHandler() {
        DabThread thread = dabThread;
        return thread != null ? thread.eventHandler : null;
    }

    /** Shows the playback notification and keeps the service in the foreground, or leaves it. */
    public void setForegroundRunning(boolean foreground) {
        if (foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notificationBuilder.build());
            }
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    /**
     * Stops the radio: the DAB thread de-initialises the tuner and closes its database
     * (message 5), the audio focus is given back and the service leaves the foreground and stops.
     */
    public void stopDabService() {
        AppLog.debug("DabService/stopDabService");
        Handler handler = getDabHandler();
        if (handler != null) {
            handler.sendEmptyMessage(5);
        }
        dabThread = null;
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        setForegroundRunning(false);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        AppLog.debug("DabService/onDestroy");
        unregisterReceiver(phoneStateReceiver);
        mediaSession.release();
        super.onDestroy();
    }
}
