/*
 * Passes in-process messages through the app-wide LocalBroadcastManager, which is obtained from
 * AlmandoApplication.getAppContext(), with each message identified only by its action string. An
 * instance owns one receiver, which register attaches for a given message ID and which forwards
 * each delivered intent to the current listener. The static sendMessage methods broadcast to every
 * receiver registered for that ID. Messages are only delivered between a register call and
 * unregister.
 */
package valvadex.ai_google.almando_control.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import valvadex.ai_google.almando_control.AlmandoApplication;

public class LocalMessenger {

    public static final String EVENT_SPEAKER_SELECTED = "EventSpeakerSelected";

    private LocalMessengerListener listener;

    public interface LocalMessengerListener {
        void onLocalMessageReceived(String messageID, Intent intent);
    }


    /**
     * With no listener, received messages are logged and then dropped until setListener is called.
     */
    public LocalMessenger(){
        listener = null;
    }

    public LocalMessenger(LocalMessengerListener listener){
        setListener(listener);
    }

    public void setListener(LocalMessengerListener listener){
        this.listener = listener;
    }

    public void register(String messageID){
        LocalBroadcastManager.getInstance(AlmandoApplication.getAppContext()).
                registerReceiver(mMessageReceiver,
                        new IntentFilter(messageID));
    }

    /**
     * Detaches the receiver from every message ID that was registered through this instance.
     */
    public void unregister(){
        LocalBroadcastManager.getInstance(AlmandoApplication.getAppContext()).
                unregisterReceiver(mMessageReceiver);
    }

    /**
     * Reads the listener at delivery time, so a setListener call made after register still applies
     * to later messages.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String messageID = intent.getAction();
            Log.d("LocalMessenger", "Got message: " + messageID);
            if (listener != null) {
                listener.onLocalMessageReceived(messageID, intent);
            }
        }
    };

    public static void sendMessage(String messageID){
        Log.d("LocalMessenger", "Broadcasting message: " + messageID);
        Intent message = new Intent(messageID);
        LocalBroadcastManager.getInstance(AlmandoApplication.getAppContext()).
                sendBroadcast(message);
    }

    /**
     * Only the extras of paramIntent are copied; its own action is replaced by messageID.
     */
    public static void sendMessage(String messageID, Intent paramIntent){
        Log.d("LocalMessenger", "Broadcasting message: " + messageID);
        Intent message = new Intent(messageID);
        message.putExtras(paramIntent);
        LocalBroadcastManager.getInstance(AlmandoApplication.getAppContext()).
                sendBroadcast(message);
    }
}
