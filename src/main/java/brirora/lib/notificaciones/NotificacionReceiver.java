package brirora.lib.notificaciones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the daily reminder check scheduled by {@link NotificacionHelper}. */
public class NotificacionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificacionHelper.compruebaYEnvia(context);
    }
}
