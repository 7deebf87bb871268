/*
 * Connects to a service in a separate watchdog app, found by explicit package and class name,
 * sends it a sign-on as soon as the connection comes up, and sends a sign-off on request.
 * bind_to_WatchDog has to run first, because onServiceConnected is what creates the Messenger and
 * sends the sign-on. abmelden sends the sign-off only while that Messenger exists, then unbinds if
 * the bind had been accepted. m_gebunden records whether bindService accepted the request, and
 * m_Messenger_WatchDog records whether the connection is live.
 */
package com.sytavik.knxpressoshelly.watchDog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.knxpressoshelly.MainActivity;
import com.sytavik.knxpressoshelly.MainApplication;

/**
 * Signs this app on with the watchdog app, so that it can start the app again through
 * MainActivity (extra Start=WatchDog) or end it (extra Finish), and signs it off again.
 */
public class WatchDog {
    private static final String TAG = "WatchDog : ";

    // Der Dienst der WatchDog App
    private static final String WATCHDOG_PACKAGE = "com.sytavik.watchdog";
    private static final String WATCHDOG_SERVICE = "com.sytavik.watchdog.Service_WatchDog";

    /**
     * These values go into Message.what through sende: 1 for the sign-on sent on connect, 2 for
     * the sign-off sent by abmelden.
     */
    private static final int WHAT_ANMELDEN = 1;
    private static final int WHAT_ABMELDEN = 2;

    private final Context m_Context;
    /**
     * This is true from a bindService call that returned true until abmelden unbinds, so
     * unbindService is called at most once per accepted bind.
     */
    private boolean m_gebunden = false;
    /**
     * Set in onServiceConnected. While it is null, the watchdog app was not reached.
     */
    private Messenger m_Messenger_WatchDog;

    /**
     * The connection is kept in a field because unbindService must be passed the same instance
     * that bindService received.
     */
    private final ServiceConnection m_Connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainApplication.Logger.info(TAG + "Verbunden mit WatchDog");
            // The sign-on is sent here and not in bind_to_WatchDog, because binding is
            // asynchronous and the Messenger only exists once the binder arrives.
            m_Messenger_WatchDog = new Messenger(service);
            sende(WHAT_ANMELDEN);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainApplication.Logger.info(TAG + "Verbindung mit WatchDog gelöst");
            // Clearing the Messenger makes a later abmelden skip the sign-off, while m_gebunden
            // still records the binding so that abmelden still unbinds.
            m_Messenger_WatchDog = null;
        }
    };

    public WatchDog(Context context) {
        m_Context = context;
    }

    public void bind_to_WatchDog() {
        final Intent intent = new Intent();
        intent.setClassName(WATCHDOG_PACKAGE, WATCHDOG_SERVICE);
        try {
            // BIND_AUTO_CREATE starts the watchdog service if needed; bindService returns false
            // when the component cannot be found, for example when the watchdog app is not
            // installed.
            m_gebunden = m_Context.bindService(intent, m_Connection, Context.BIND_AUTO_CREATE);
            if (!m_gebunden) {
                MainApplication.Logger.error(TAG + "konnte nicht an WatchDog gebunden werden");
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fehler beim Binden an WatchDog: {}", String.valueOf(e));
        }
    }

    public void abmelden() {
        // Without a live connection the sign-off is only logged, but the unbinding below still
        // runs.
        if (m_Messenger_WatchDog == null) {
            MainApplication.Logger.warn(TAG + "WatchDog nicht verbunden, keine Abmeldung");
        } else {
            sende(WHAT_ABMELDEN);
            // The Messenger is cleared straight away, so a second abmelden call sends no second
            // sign-off.
            m_Messenger_WatchDog = null;
        }
        if (m_gebunden) {
            // The flag is reset before unbinding, so even when unbindService throws, a repeated
            // call does not try again.
            m_gebunden = false;
            try {
                m_Context.unbindService(m_Connection);
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "Fehler bei unbind WatchDog e:{}", String.valueOf(e));
            }
        }
    }

    /**
     * Both messages carry this app's package and the activity that the watchdog starts.
     */
    private void sende(int what) {
        // The bundle goes into Message.obj; a Bundle is Parcelable, so it can cross into the
        // watchdog's process.
        Bundle bundel = new Bundle();
        bundel.putString("Package_Name", m_Context.getPackageName());
        bundel.putString("Activity_Name", MainActivity.class.getName());
        try {
            // A RemoteException, for example when the watchdog process has died, is only logged,
            // so neither caller learns that the message was lost.
            m_Messenger_WatchDog.send(Message.obtain(null, what, bundel));
        } catch (RemoteException e) {
            MainApplication.Logger.error(TAG + "Fehler beim senden an WatchDog what:{}  e:{}", what, e.toString());
        }
    }
}
