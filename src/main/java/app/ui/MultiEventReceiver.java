/*
 * Serves three unrelated broadcasts from one receiver class, chosen by the kind fixed at
 * construction. Kind 1 repositions a DynamicDialogView when the configuration changes. Kind 2 logs
 * the intent and finishes the PlayerActivity when the detached USB device equals the one the
 * activity holds. Any other kind turns phone-call state changes into audio focus changes for a
 * DabAudioFocusListener. This includes kind 3, which the single-argument constructor sets.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.privilia.garberel.activity.DynamicDialogView;
import com.privilia.garberel.activity.PlayerActivity;

import androidx.core.content.IntentCompat;
import util.AppLog;
import dab.media.DabAudioFocusListener;

public final class MultiEventReceiver extends BroadcastReceiver {
    /**
     * Cast on each receive to the type its kind expects, so a kind paired with the wrong target
     * fails with ClassCastException only when a broadcast arrives.
     */
    public final Object target;
    public final int kind;

    public MultiEventReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind){
            case 1: {
                DynamicDialogView dialogView = (DynamicDialogView) target;
                if ("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction())) {
                    dialogView.updatePosition();
                }
                break;
            }

            case 2: {
                PlayerActivity activity = (PlayerActivity) target;
                AppLog.debug("h: " + intent.toString());
                AppLog.debug("h: " + intent.getExtras().toString());
                if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    UsbDevice device;
                    // From API 33 the device extra is read through IntentCompat. Older releases
                    // use the untyped getParcelableExtra under the key "device".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = IntentCompat.getParcelableExtra(intent, "device", UsbDevice.class);
                    } else {
                        device = intent.getParcelableExtra("device");
                    }
                    AppLog.debug("PlayerActivity/onReceive: USB device detached: " + device.getDeviceName());
                    // Other detached devices are only logged; only the device the activity holds
                    // ends the app.
                    if (device.equals(activity.usbDevice)) {
                        AppLog.debug("PlayerActivity/onReceive: USB device gone -> finish");
                        activity.finishTheApp();
                    }
                }
                break;
            }

            default: {
                DabAudioFocusListener listener = (DabAudioFocusListener) target;
                // Unlike kinds 1 and 2, this branch checks the intent for null before it reads the
                // action.
                if (intent != null && "android.intent.action.PHONE_STATE".equals(intent.getAction())) {
                    String state = intent.getStringExtra("state");
                    AppLog.debug("PhoneCallReceiver: State changed to " + state);
                    // Ringing or off-hook is reported as a transient focus loss, idle as a
                    // gain. Any other state leaves focus untouched.
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                            || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                    } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
                    }
                }
                break;
            }
        }
    }

    /**
     * Kind 3 has no case of its own, so its broadcasts go to the default branch.
     */
    public MultiEventReceiver(DabAudioFocusListener listener) {
        this.kind = 3;
        this.target = listener;
    }

}
