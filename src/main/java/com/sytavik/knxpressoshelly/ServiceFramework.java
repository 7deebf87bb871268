/*
 * Runs as a foreground Android service that binds to the sytaVik service through Messengers and
 * turns each element it receives into a running device object. Parameters arrive as what 100 and
 * start a Check_Device on its own thread. That check comes back as what 1206 with a detected type
 * string, and the handler then builds the matching device, starts its thread, files it in the list
 * for that type, and reports name, status and resolved object names to sytaVik. From then on,
 * device values posted as what 1003 or 1204 are forwarded as what 101, and what 108 from sytaVik
 * is routed to the device whose ID matches. IncomingHandler runs on the main looper and also
 * drives the timers: 1000 ends the service when no parameters come, 1023 binds the watchdog, and
 * 1002 with its 120 reply forms a heartbeat, while beende_Service tears everything down in a fixed
 * order.
 */
package com.sytavik.knxpressoshelly;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.knxpressoshelly.devices.Check_Device;
import com.sytavik.knxpressoshelly.devices.Device_Button1;
import com.sytavik.knxpressoshelly.devices.Device_Shelly1;
import com.sytavik.knxpressoshelly.devices.Device_Shelly1_Plus;
import com.sytavik.knxpressoshelly.devices.Device_Shelly25_Relay;
import com.sytavik.knxpressoshelly.devices.Device_ShellyPlugS_Plug2;
import com.sytavik.knxpressoshelly.devices.Device_Shelly_DoorWindow;
import com.sytavik.knxpressoshelly.devices.Device_Shelly_Flood;
import com.sytavik.knxpressoshelly.devices.Device_Shelly_H_T;
import com.sytavik.knxpressoshelly.devices.Device_Shelly_Motion2;
import com.sytavik.knxpressoshelly.devices.HTTP;
import com.sytavik.knxpressoshelly.watchDog.WatchDog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Foreground service that connects to sytaVik through a bound Messenger and receives element
 * parameters. It identifies each Shelly device with a Check_Device thread, then runs one device
 * object per element and relays values in both directions. Devices are kept in one list per type.
 */
public class ServiceFramework extends Service {

    /**
     * Set true in onCreate and false in onDestroy. Because it is static, other components in the
     * same process can read it without holding a reference to the service instance; it only
     * reflects the last of those two callbacks.
     */
    public static boolean isRunning = false;
    private final String TAG = "ServiceFramework : ";
    /**
     * Evaluated once per instance from the runtime class, so it holds the fully qualified name of
     * this service class. setBundelInfo sends it to sytaVik under "Service_Name" on the bind
     * intent and in the what 102 registration.
     */
    private final String NameService =  this.getClass().getName();
    /**
     * Only the startforeground action sets this. It becomes "unknown" when the intent has no
     * extras, otherwise it takes the "VERSION" extra. On a system restart with a null intent it is
     * still empty, so the notification title ends in just " V".
     */
    private String version = "";
    /**
     * Created in onCreate with the application context. It is bound only when what 1023 fires 25 s
     * after the start action. beende_Service deregisters it unless called with force set.
     */
    private WatchDog watchDog;
    /**
     * Stays -1 until the first element delivers parameters in message 100. While it is -1, message
     * 1002 sends nothing to sytaVik.
     */
    private int m_ID_Watchdog = -1;

    /**
     * An alias of this, so code inside the inner handler class can pass the service as owner to
     * Check_Device and every device constructor without writing ServiceFramework.this.
     */
    final ServiceFramework m_Service_Framework = this;
    /**
     * One instance shared with the WebServer and with the constructors of most device classes.
     * Device_Shelly_H_T and Device_Shelly_Flood are built without it.
     */
    private final IP_Adress_to_ID iP_Adress_to_ID;
    /**
     * One list per device class, each filled only by the matching what 1206 branch. The order of
     * these lists matters in two places: what 123 counts devices across them in a fixed sequence,
     * and what 108 searches them all before choosing which match to use.
     */
    public final List<Device_Shelly25_Relay> m_Device_Shelly25;
    public final List<Device_Shelly1_Plus> m_Device_Shelly1_Plus;
    public final List<Device_Shelly1> m_Device_Shelly1;
    public final List<Device_ShellyPlugS_Plug2> m_Plug2_Device_ShellyPlugs;
    public final List <Device_Button1> m_Device_Button1;
    public final List <Device_Shelly_H_T> m_Device_Shelly_H_T;
    public final List <Device_Shelly_Motion2> m_Device_Shelly_Motion2;
    public final List <Device_Shelly_Flood> m_Device_Shelly_Flood;
    public final List <Device_Shelly_DoorWindow> m_Device_Shelly_DoorWindow;
    /**
     * Holds the checks that have started but have not yet reported back via what 1206. Each is
     * removed when its report is handled, whatever the detected type. Any still in this list when
     * the service ends get alles_beenden.
     */
    public final List <Check_Device> m_Check_Device;

    /**
     * Stays null when the start action has not run yet or when the WebServer constructor threw an
     * IOException. That is why every use below checks for null first.
     */
    private WebServer webServer;
    /**
     * Built on the main looper in the constructor, so every what code handled by IncomingHandler
     * runs on the main thread. Work from device threads and check threads is therefore serialized
     * with the list changes made here. beende_Service clears and nulls it.
     */
    private Handler handler;
    private Messenger messenger;
    /**
     * Set in onServiceConnected and cleared on disconnect. While it is null, send_to_sytaVik
     * drops messages and only logs.
     */
    private Messenger messenger_sytaVik;
    /**
     * A single instance is used for both bindService and unbindService. Android matches an unbind
     * to the exact connection object that was bound, so it is created once in the constructor and
     * kept final.
     */
    private final RemoteServiceConnection m_Connection;

    /**
     * Null until showNotification runs, and replaced on every call to it. The copy action, what
     * 123 and what 1005 all modify this same builder and post it again.
     */
    private NotificationCompat.Builder m_builder;


    /**
     * Runs before onCreate, when the service has no usable Context yet. It therefore only creates
     * plain objects. The Handler can be made here because Looper.getMainLooper() needs no Context.
     */
    public ServiceFramework() {
        this.iP_Adress_to_ID = new IP_Adress_to_ID();
        this.m_Device_Shelly25 = new ArrayList<>();
        this.m_Device_Shelly1_Plus = new ArrayList<>();
        this.m_Device_Shelly1 = new ArrayList<>();
        this.m_Plug2_Device_ShellyPlugs = new ArrayList<>();
        this.m_Device_Button1 = new ArrayList<>();
        this.m_Device_Shelly_H_T = new ArrayList<>();
        this.m_Device_Shelly_Motion2 = new ArrayList<>();
        this.m_Device_Shelly_Flood = new ArrayList<>();
        this.m_Device_Shelly_DoorWindow = new ArrayList<>();
        this.m_Check_Device = new ArrayList<>();

        // IncomingHandler is passed as the Handler.Callback. Because it returns true for every
        // message, the Handler's own handleMessage is never reached.
        this.handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        // This messenger is returned from onBind and set as replyTo on every outgoing message, so
        // replies from sytaVik land in IncomingHandler.
        this.messenger = new Messenger(handler);
        this.m_Connection = new RemoteServiceConnection();
    }

    /**
     * Returns null once beende_Service has run, because the field is cleared at the end of
     * teardown.
     */
    public Handler get_Handler() {
        return this.handler;
    }


    /**
     * isRunning is set before anything else so that other components reading it see the service as
     * soon as creation begins.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        MainApplication.Logger.info("ServiceFramework : onCreate"  );
        // The channel must exist before showNotification builds against "sytaVik Shelly" on
        // Android 8 and later.
        createNotificationChannel();
        // Built with the application context so it does not hold on to the service. Binding is
        // deferred to what 1023.
        watchDog = new WatchDog(getApplicationContext());
    }


    /**
     * Only clears the flag and logs. Devices, the web server and the sytaVik binding are released
     * in beende_Service, whose stopSelf leads here.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        MainApplication.Logger.info("ServiceFramework : onDestroy"  );
    }

    /**
     * Only logs. Removing the task does not stop this service or any of its devices.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MainApplication.Logger.warn("ServiceFramework :  onTaskRemoved – Task wurde entfernt");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The boolean overload of stopForeground, where true also removes the notification.
     * beende_Service uses it below API 24, where the int-flag overload is not available.
     */
    private void stopForeground_KleinerSDK24(){
        stopForeground(true);
    }
    /**
     * Called by Android when a foreground service type has used up its time limit. Teardown runs
     * with force false, so the watchdog is still deregistered.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        MainApplication.Logger.warn("ServiceFramework : onTimeout: type={}   reason={}   (System-Timeout)",
                startId,
                fgsType);
        // Zeit ist um – Service sauber abbauen
        beende_Service(false);
    }


    /**
     * The action string selects the path. The start and stop actions return different restart
     * modes: START_NOT_STICKY after stopping or copying, and START_REDELIVER_INTENT otherwise, so
     * the system redelivers the last intent if it kills the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainApplication.Logger.info("ServiceFramework : onStartCommand flags={} startId={}", flags, startId);

        // Both flags are only logged; neither changes what the method does next.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            MainApplication.Logger.info("ServiceFramework : -> REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) != 0) {
            MainApplication.Logger.info("ServiceFramework : -> RETRY");
        }


        // Neustart durch das System: Vordergrund-Notification wieder anzeigen
        if (intent == null) {
            MainApplication.Logger.warn("ServiceFramework : ###onStartCommand intent == null (Restart durch System)");

            // showNotification must run before startForeground because m_builder is only created
            // there. On this path no web server is started and nothing binds to sytaVik.
            showNotification();
            startForeground(333, m_builder.build());
            return START_REDELIVER_INTENT; // neu starten lassen
        }
        MainApplication.Logger.info("ServiceFramework : onStartCommand action={} ", intent.getAction());

        // An intent without an action does nothing here beyond asking for redelivery.
        if(intent.getAction() == null){
            return START_REDELIVER_INTENT;
        }

        MainApplication.Logger.warn("ServiceFramework : ###onStartCommand action: {}", intent.getAction());


        switch (intent.getAction()) {

            case "com.sytavik.knxpressoframework.action.copyLoggerFiles":
                // The log files are copied only on Android 10 and later. The what 1005 below is
                // queued on every version, so the action's text and colour are reset after one
                // second either way.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Silence is switched on only around this one update, so the change to the
                    // "OK" title posts without sound. It is then switched back off for later posts
                    // of the same builder.
                    m_builder.setSilent(true);

                    setColorTextFromNotification( getString(R.string.notification_text_copy_Logger_Files_OK),ContextCompat.getColor(this, R.color.colorFileTansferPush));
                    m_builder.setSilent(false);

                    // The log directory path comes from a JVM system property whose key is a
                    // string resource. The entries of that directory are handed to
                    // Files_sytaVik_PlugIn for copying.
                    String path =  System.getProperty(getString(R.string.key_LogHome));
                    File file = new File(path);

                    Files_sytaVik_PlugIn files_clear = new Files_sytaVik_PlugIn(getApplicationContext());
                    files_clear.copyLoggerFiles(file.listFiles());
                }
                // After one second, what 1005 puts the original copy title and the green colour
                // back on the notification action.
                handler.sendEmptyMessageDelayed(1005, 1000);
                return START_NOT_STICKY;


            // Start sequence: read the version, post the foreground notification, start the web
            // server, bind to sytaVik, then arm the two timers. If the bind fails, the activity is
            // told and the service ends before any timer is queued.
            case "com.sytavik.knxpressoshelly.action.startforeground":
                MainApplication.Logger.warn("ServiceFramework : ###Starte Service");

                Bundle bd_version  = intent.getExtras();
                if(bd_version == null) {
                    this.version = "unknown";
                } else {
                    // getString returns null when the extras lack "VERSION", and the title then
                    // shows "null" after " V".
                    this.version = bd_version.getString("VERSION");
                }

                showNotification();
                // The ID 333 is shared with setColorTextFromNotification, so its updates replace
                // this foreground notification instead of adding a second one.
                startForeground(333, m_builder.build());

                //web Server starten
                try{
                    // The web server receives this service's messenger and the shared address map.
                    // If its constructor fails, the field stays null and startup continues without
                    // it.
                    webServer = new WebServer(messenger,iP_Adress_to_ID);
                } catch (IOException e){
                    MainApplication.Logger.error("ServiceFramework : Fehler bei instanzierenn vom WebSerber e: {}", String.valueOf(e));
                }

                if( ! bind_to_Service()){
                    // Tells the activity that sytaVik is missing, then stops.
                    intentToActivty(MainActivity.Start_durch_kein_sytaVik_vorhanden);
                    MainApplication.Logger.error("ServiceFramework : sytaVik nicht vorhanden" );
                    beende_Service();
                    return START_REDELIVER_INTENT;
                }
                // 1000 fires after 10 s unless what 100 removes it first. For example, parameters
                // arriving at 4 s cancel it, while none by 10 s ends the service. 1023 binds the
                // watchdog after 25 s.
                handler.sendEmptyMessageDelayed(1000, 10000);
                handler.sendEmptyMessageDelayed(1023, 25000);
            return START_REDELIVER_INTENT;

            // Both stop actions lead to the same teardown with watchdog deregistration. Returning
            // START_NOT_STICKY keeps the system from restarting the service afterwards.
            case "com.sytavik.knxpressoshelly.action.stopforeground":
                MainApplication.Logger.info("ServiceFramework : Stop Service");
                beende_Service();
            return START_NOT_STICKY;

            case "StopService":
                beende_Service();
            return START_NOT_STICKY;

            // An unknown action is logged, and then the method falls through to
            // START_REDELIVER_INTENT.
            default:
                MainApplication.Logger.error("Unexpected value: {}", intent.getAction());
                break;
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * The colour is set on the builder, and the action is found by its current title. The title
     * may be either the normal copy text or the "OK" text, so the same method can switch it both
     * ways: copying sets "OK", and what 1005 sets it back. The builder is reposted as ID 333 only
     * when POST_NOTIFICATIONS is granted; otherwise the change stays in the builder until the next
     * post.
     */
    private void setColorTextFromNotification(@NonNull String text, int color){
        m_builder.setColor(color);
        for(NotificationCompat.Action action : m_builder.mActions) {
            if(action.title.equals(getString(R.string.notification_text_copy_Logger_Files)) || action.title.equals(getString(R.string.notification_text_copy_Logger_Files_OK))){
                action.title = text;
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(333, m_builder.build());
        }
    }


    /**
     * Android calls this when the last client has unbound. Here it ends the whole service,
     * including every device.
     */
    @Override
    public boolean onUnbind(Intent intent) { //intent: was Gebunden war
        MainApplication.Logger.info("Application onUnbind keiner mehr am Service gebunden" );
        if(intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{}  Identifier:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            } else {
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{} xyyx", intent.getPackage(), intent.getDataString());
            }
        } else {
            MainApplication.Logger.info("Application onUnbind  ohne  Package xyyx");
        }
        beende_Service();
        // Falls true, wird onRebind genutzt.
        return false;
    }

    /**
     * onUnbind returns false, so Android sends new clients to onBind rather than here. This method
     * only logs.
     */
    @Override
    public void onRebind(Intent intent) {
        MainApplication.Logger.info("Application onRebind");
        if(intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            } else {
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  xyyx", intent.getPackage(), intent.getDataString());
            }
        } else {
            MainApplication.Logger.info("Application onRebind  ohne  Package  xyyx");
        }
    }

    /**
     * sytaVik binds back to this service. The "extern" extra names the caller and is only logged.
     * The activity is told to close, the heartbeat is started, and the returned binder belongs to
     * messenger, so sytaVik's messages arrive in IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String wer = intent.getStringExtra("extern");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainApplication.Logger.info("Application onBind  Package: {}  data:{}  Identifier:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier(), wer);
        } else {
            MainApplication.Logger.info("Application onBind  Package: {}  data:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), wer);
        }
        intentToActivty(MainActivity.Start_durch_activity_beenden_weil_mit_sytaVik_verbunden);
        // Starts the heartbeat: what 1002 sends what 119, and sytaVik's what 120 reply queues the
        // next 1002 ten seconds later.
        handler.sendEmptyMessageDelayed(1002, 10000);
        return messenger.getBinder();
    }




    //region RemoteServiceConnection
    private class RemoteServiceConnection implements ServiceConnection {

        /**
         * Called asynchronously after bind_to_Service has returned true; the bind call itself does
         * not wait for this.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MainApplication.Logger.info("onServiceConnected xyyx");
            // Wraps sytaVik's binder. From now on send_to_sytaVik can deliver.
            messenger_sytaVik = new Messenger(service);
            MainApplication.Logger.info(TAG + "Verbunden mit sytaVik");
            // Registration is delayed by one second, through what 1212, rather than sent from
            // inside the callback.
            handler.sendEmptyMessageDelayed(1212, 1000);
        }

        /**
         * After this, send_to_sytaVik drops every message until onServiceConnected runs again. A
         * reconnect queues what 1212 again, so registration is repeated.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            MainApplication.Logger.info(TAG + "Verbindung mit sytaVik gelöst  xyyx");
            messenger_sytaVik = null;
        }


        @Override
        public void onNullBinding(ComponentName name) {
            //Die Komponente wurde gefunden, aber sie bietet keinen Binder an. In diesem Fall wird diese Methode aufgerufen,
            //anstatt onServiceConnected().
            MainApplication.Logger.error("onNullBinding xyyx" );
            // The toast is shown at once. The unbind is posted to the main looper one second
            // later, and any exception it throws (for example, when teardown has already unbound)
            // is ignored.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), Toast.LENGTH_LONG).show();
            if(m_Connection != null){
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try{
                        unbindService(m_Connection);
                    } catch (Exception ignored)
                    {}
                }, 1000);
            }
        }
    }
    //endregion

    //region IncomingHandler -------------------------------------------------------------------------------------------------------------
    private class IncomingHandler implements Handler.Callback {
        /**
         * The outer try catches any exception, so one malformed message is logged instead of
         * crashing the main thread. Every message is reported as handled by returning true.
         */
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            try {
                switch (msg.what) {
                    case 100:
                        // The first parameters cancel the 10 s "not started by sytaVik" timer.
                        // Later what 100 messages find nothing to remove.
                        handler.removeMessages(1000);
                        if (msg.obj != null) {
                            // The cast assumes the message carries a Bundle. Any other object
                            // throws ClassCastException, which the outer catch logs.
                            Bundle data = (Bundle) msg.obj;
                            // Falls back to "WARN" when sytaVik sends no level.
                            MainApplication.setLoggerLevel(data.getString("Logger_Level", "WARN"));

                            String[] para = data.getStringArray("Parameter");
                            if (para != null) {
                                // getInt returns 0 when "Element_ID" is missing. A second what 100
                                // with the same ID starts another check and later another device,
                                // because nothing here looks for an existing one.
                                int deviceID = data.getInt("Element_ID");
                                if(m_ID_Watchdog == -1) {
                                    // Only the first element sets the watchdog ID. For example,
                                    // elements 7 and then 12 leave it at 7.
                                    m_ID_Watchdog = deviceID;
                                }
                                Check_Device device = new Check_Device(m_Service_Framework, deviceID,data.getInt("Element_Name_ID"), para);
                                new Thread(device).start();
                                // The check is added to the list after its thread has started. Its
                                // what 1206 report is handled on this same main thread, which
                                // cannot happen until this message has finished, so the add always
                                // comes before the removal.
                                m_Check_Device.add(device);

                            } else {
                                MainApplication.Logger.error(TAG + "Prameter = null" );
                            }
                        } else {
                            MainApplication.Logger.error(TAG + "Message WHAT__sytaVik_____nach_EXTERN_set_Parameter empfangen aber obj" );
                        }
                        break;

                    case 105:
                        MainApplication.Logger.info(TAG + "service soll durch sytaVik beendet werden" );
                        // Shuts down at sytaVik's request, including watchdog deregistration.
                        beende_Service();
                        break;

                    case 120:
                        // Heartbeat reply from sytaVik. The next 1002 fires 10 s later and
                        // cancels the pending 1001. Because 1002 arms 1001 for 12 s after sending,
                        // the reply must come within about 2 s (12 − 10) or 1001 fires first.
                        // Example: a reply after 3 s puts the next 1002 at 13 s, one second after
                        // 1001 has already run.
                        handler.sendEmptyMessageDelayed(1002, 10000);
                        break;


                    case 1023:
                        // Runs 25 s after the start action; before that, the watchdog exists but
                        // is not bound.
                        watchDog.bind_to_WatchDog();
                        break;


                    case 123: {
                        try {
                            MainApplication.Logger.info("ServiceFramework : keine Lizens");
                            // The base licence text is extended with the first parameter of each
                            // kept device, each followed by ", ". For example, with two kept
                            // devices whose first parameters are A and B, the text is the base
                            // text plus "A, B, ".
                            StringBuilder text = new StringBuilder(ServiceFramework.this.getApplicationContext().getString(R.string.notification_text_Main_no_License));

                            int count = 0;
                            // One running count covers all nine lists in this order, so only the
                            // first 10 devices overall survive. Example: with 4 Shelly25 and 8
                            // Shelly1, all 4 Shelly25 and the first 6 Shelly1 are kept, the last 2
                            // Shelly1 are removed and ended, and so is every device of a later
                            // list. Iterating a copy lets remove() run without a
                            // ConcurrentModificationException.
                            for(Device_Shelly25_Relay dev: new ArrayList<>(ServiceFramework.this.m_Device_Shelly25)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Shelly25.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_Shelly1 dev: new ArrayList<>(ServiceFramework.this.m_Device_Shelly1)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Shelly1.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_Shelly1_Plus dev: new ArrayList<>(ServiceFramework.this.m_Device_Shelly1_Plus)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Shelly1_Plus.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_ShellyPlugS_Plug2 dev: new ArrayList<>(ServiceFramework.this.m_Plug2_Device_ShellyPlugs)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Plug2_Device_ShellyPlugs.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_Button1 dev: new ArrayList<>(ServiceFramework.this.m_Device_Button1)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Button1.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_Shelly_H_T dev: new ArrayList<>(ServiceFramework.this.m_Device_Shelly_H_T)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Shelly_H_T.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_Shelly_Motion2 dev: new ArrayList<>(ServiceFramework.this.m_Device_Shelly_Motion2)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Shelly_Motion2.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_Shelly_Flood dev: new ArrayList<>(ServiceFramework.this.m_Device_Shelly_Flood)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Shelly_Flood.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }
                            for(Device_Shelly_DoorWindow dev: new ArrayList<>(ServiceFramework.this.m_Device_Shelly_DoorWindow)) {
                                count++;
                                if(count > 10) {//mehr als 10 Geräte ohne Lizenz nicht möglich
                                    ServiceFramework.this.m_Device_Shelly_DoorWindow.remove(dev);
                                    geraet_beenden(dev);
                                } else {
                                    text.append(dev.get_Parameter()[0]);
                                    text.append(", ");
                                }
                            }

                            // The text is posted under ID 0, separate from the foreground ID 333,
                            // using the shared builder. Because the content text stays set in
                            // m_builder, later posts of the builder, such as the copy action, show
                            // this licence text too.
                            androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(getApplicationContext());
                            ServiceFramework.this.m_builder.setContentText(text.toString());
                            if (ActivityCompat.checkSelfPermission(ServiceFramework.this.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                                notificationManager.notify(0, ServiceFramework.this.m_builder.build());
                            } else {
                                MainApplication.Logger.error(TAG + "Permission POST_NOTIFICATIONS fehlt");
                            }
                        } catch (Exception e1) {
                            MainApplication.Logger.error(TAG + "Feher bei keiner Lizenz e:{}", String.valueOf(e1));
                        }
                        break;
                    }

                    case 1000:
                        // Queued 10 s after the start action and cancelled only by message 100.
                        // Reaching it means sytaVik never sent parameters.
                        MainApplication.Logger.error("ServiceFramework : service darf nur von sytaVik gestartet werden" );
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), Toast.LENGTH_LONG).show();
                        beende_Service();
                        break;


                    // Queued 1 s after onServiceConnected. Registers this app with sytaVik as
                    // what 102, carrying app name, package and service class.
                    case 1212:
                        //sytaVik gefunden
                        send_to_sytaVik(Message.obtain(null, 102, setBundelInfo()));
                        break;

                    // Only logs. The service keeps running when sytaVik stops answering.
                    case 1001:
                        MainApplication.Logger.error("ServiceFramework : sytaVik anwortet nicht mehr exters App beenden" );
                        break;

                    // Sends the watchdog element ID to sytaVik as what 119 and rearms the 1001
                    // no-answer timer. The removeMessages call before it keeps at most one 1001
                    // pending.
                    case 1002:
                        // The loop continues only through what 120: this case does not queue
                        // another 1002 itself. Without a reply, 1001 fires 12 s later and the
                        // heartbeat stops.
                        if(m_ID_Watchdog != -1) {
                            send_to_sytaVik(m_ID_Watchdog);
                            MainApplication.Logger.info("ServiceFramework : Watchdog an sytaVik m_ID_Watchdog: {}", m_ID_Watchdog);
                        } else {
                            MainApplication.Logger.error("ServiceFramework : !!!!! Fehler m_ID_Watchdog: -1");
                        }
                        handler.removeMessages(1001);
                        handler.sendEmptyMessageDelayed(1001, 12000);
                        break;

                    case 1003:
                        // Sent by device threads: arg1 is the device ID, arg2 the object index,
                        // obj the value string. Forwarded to sytaVik as what 101.
                        send_to_sytaVik_Wert(msg.arg1,msg.arg2,(String)msg.obj);
                        break;

                    case 1005:
                        // Returns the notification action to the normal copy title and the green
                        // colour after the "OK" state shown by the copy action.
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;

                    // Accepted without a log, unlike the default branch, which reports unknown
                    // what codes.
                    case 122:
                    break;


                    case 126: {
                        // Unlike what 100, no fallback level is given, so a missing "Logger_Level"
                        // passes null to setLoggerLevel.
                        Bundle data = (Bundle) msg.obj;
                        MainApplication.setLoggerLevel(data.getString("Logger_Level"));
                        break;
                    }

                    case 1204:
                        MainApplication.Logger.debug(TAG + "WHAT__Shelly________nach_Shelly_send_Status beginn" );
                        // Same forwarding as what 1003, with a debug log in front of it.
                        send_to_sytaVik_Wert(msg.arg1,msg.arg2,(String)msg.obj);
                        break;

                    case 1206: //kommt von den extra thread wenn die Instanz des Zensor fertig ist


                        // msg.obj must be the Check_Device that reported. For each known type, a
                        // branch builds the device, adds it to its list, starts its thread,
                        // reports the type name and an "OK" status, sends the resolved object
                        // names, detaches the check's web server listener and drops the check.
                        Check_Device dev_Check = (Check_Device)msg.obj;

                        // A null type string makes this switch throw. The outer catch then logs
                        // it, and the check stays in m_Check_Device until shutdown.
                        switch (dev_Check.get_device_Type()) {
                            case "PlusPlugS":
                            case "Plus1":
                            case "Plus1PM": {
                                String device_name = "unknown";
                                // Maps the three type strings to the name reported to sytaVik; all
                                // three are handled by the same Device_Shelly1_Plus class.
                                switch (dev_Check.get_device_Type()) {
                                    case "PlusPlugS":
                                        device_name = "shelly PlugS";
                                        break;
                                    case "Plus1":
                                        device_name = "shelly1 Plus";
                                        break;
                                    case "Plus1PM":
                                        device_name = "shelly1PM Plus";
                                        break;
                                }

                                // The final constructor argument is true only for "PlusPlugS",
                                // which tells this shared class that it is running the plug
                                // variant.
                                Device_Shelly1_Plus dev = new Device_Shelly1_Plus(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter(), iP_Adress_to_ID, dev_Check.get_device_Type().equals("PlusPlugS"));
                                m_Device_Shelly1_Plus.add(dev);
                                new Thread(dev).start();

                                // Two IDs are used: the type name goes to get_DeviceID and the
                                // status text to get_ID. Either report is skipped when its ID is
                                // -1.
                                if(dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name);
                                }
                                if(dev_Check.get_Parameter() != null)
                                {
                                    if(dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }

                                    // The last list entry is the device just added, since the list
                                    // only changes on this thread.
                                    Device_Shelly1_Plus dev_shelly1_plus = m_Device_Shelly1_Plus.get(m_Device_Shelly1_Plus.size()-1);
                                    // get_Objekt_Namen holds string resource IDs. They are
                                    // resolved here so sytaVik receives the text from this app's
                                    // resources.
                                    String[] objektname = new String[dev_shelly1_plus.get_Objekt_Namen().length];
                                    for(int i = 0;i < dev_shelly1_plus.get_Objekt_Namen().length;i++) {
                                        objektname[i] =  getResources().getString(dev_shelly1_plus.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(),  objektname, dev_shelly1_plus.get_Objekt_Typen(), dev_shelly1_plus.get_Objekt_Flags());
                                }

                                if(webServer != null){
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                // An unknown type goes to default, which removes the check
                                // device and its listener too.
                                m_Check_Device.remove(dev_Check);
                                break;
                            }

                            case "SHSW-25":
                                // The SHSW-25 type gets a Device_Shelly25_Relay and is reported as
                                // "shelly25".
                                Device_Shelly25_Relay dev = new Device_Shelly25_Relay(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter(),iP_Adress_to_ID);
                                m_Device_Shelly25.add(dev);
                                new Thread(dev).start();

                                if(dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), "shelly25");
                                }
                                if(dev_Check.get_Parameter() != null)
                                {
                                    if(dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }
                                    // The last entry is the device just added above, read back
                                    // from the list like in the other branches.
                                    Device_Shelly25_Relay dev_shelly25 = m_Device_Shelly25.get(m_Device_Shelly25.size()-1);
                                    String[] objektname = new String[dev_shelly25.get_Objekt_Namen().length];
                                    for(int i = 0;i < dev_shelly25.get_Objekt_Namen().length;i++) {
                                        objektname[i] =  getResources().getString(dev_shelly25.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(),  objektname, dev_shelly25.get_Objekt_Typen(), dev_shelly25.get_Objekt_Flags());
                                }

                                if(webServer != null){
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                m_Check_Device.remove(dev_Check);
                                break;

                            case "SHSW-PM":
                            // Both types share Device_Shelly1. For example, "SHSW-PM" is reported
                            // as "shelly1PM" and "SHSW-1" as "shelly1".
                            case "SHSW-1": {
                                    String device_name = "shelly1";

                                    if (dev_Check.get_device_Type().equals("SHSW-PM")) {
                                        device_name = "shelly1PM";
                                    }
                                    Device_Shelly1 dev_shelly1 = new Device_Shelly1(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter(),iP_Adress_to_ID);
                                    m_Device_Shelly1.add(dev_shelly1);
                                    new Thread(dev_shelly1).start();

                                    if (dev_Check.get_DeviceID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name);
                                    }
                                    if (dev_Check.get_Parameter() != null) {
                                        if (dev_Check.get_ID() != -1) {
                                            send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                        }

                                        Device_Shelly1 dev_shelly1_L = m_Device_Shelly1.get(m_Device_Shelly1.size() - 1);

                                        String[] objektname = new String[dev_shelly1_L.get_Objekt_Namen().length];
                                        for (int i = 0; i < dev_shelly1_L.get_Objekt_Namen().length; i++) {
                                            objektname[i] = getResources().getString(dev_shelly1_L.get_Objekt_Namen()[i]);
                                        }
                                        send_to_sytaVik_set_Objektname(dev_Check.get_ID(), objektname, dev_shelly1_L.get_Objekt_Typen(), dev_shelly1_L.get_Objekt_Flags());
                                    }

                                    if (webServer != null) {
                                        webServer.removeListener(dev_Check.getHandle());
                                    }

                                    m_Check_Device.remove(dev_Check);
                                    break;
                            }

                            case "SHPLG-S":
                            case "SHPLG2-1":
                                // The same name string is both reported to sytaVik and passed into
                                // the constructor. "SHPLG2-1" gives "Shelly Plug 2", and "SHPLG-S"
                                // keeps "Shelly Plug S".
                                String device_name_plug2 = "Shelly Plug S";
                                if (dev_Check.get_device_Type().equals("SHPLG2-1")) {
                                    device_name_plug2 = "Shelly Plug 2";
                                }
                                Device_ShellyPlugS_Plug2 dev_plug2 = new Device_ShellyPlugS_Plug2(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter(), iP_Adress_to_ID, device_name_plug2);
                                m_Plug2_Device_ShellyPlugs.add(dev_plug2);
                                new Thread(dev_plug2).start();

                                if(dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name_plug2);
                                }
                                if(dev_Check.get_Parameter() != null)
                                {
                                    if(dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }
                                    Device_ShellyPlugS_Plug2 dev_plugs_plus2 = m_Plug2_Device_ShellyPlugs.get(m_Plug2_Device_ShellyPlugs.size()-1);
                                    String[] objektname = new String[dev_plugs_plus2.get_Objekt_Namen().length];
                                    for(int i = 0;i < dev_plugs_plus2.get_Objekt_Namen().length;i++) {
                                        objektname[i] =  getResources().getString(dev_plugs_plus2.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(),  objektname, dev_plugs_plus2.get_Objekt_Typen(), dev_plugs_plus2.get_Objekt_Flags());
                                }

                                if(webServer != null){
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                m_Check_Device.remove(dev_Check);
                                break;

                            case "SHBTN-1":
                            // Both button variants are reported to sytaVik as "Shelly Button 1".
                            case "SHBTN-2": {
                                String device_name = "Shelly Button 1";

                                Device_Button1 dev_Button1 = new Device_Button1(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter(),iP_Adress_to_ID);
                                m_Device_Button1.add(dev_Button1);
                                new Thread(dev_Button1).start();

                                if (dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name);
                                }
                                if (dev_Check.get_Parameter() != null) {
                                    if (dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }
                                    String[] objektname = new String[dev_Button1.get_Objekt_Namen().length];
                                    for (int i = 0; i < dev_Button1.get_Objekt_Namen().length; i++) {
                                        objektname[i] = getResources().getString(dev_Button1.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(), objektname, dev_Button1.get_Objekt_Typen(), dev_Button1.get_Objekt_Flags());
                                }

                                if (webServer != null) {
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                m_Check_Device.remove(dev_Check);
                                break;
                            }

                            case "SHHT-1": {
                                String device_name = "Shelly H&T";

                                // Built without the shared address map, unlike the relay, plug,
                                // button, motion and door/window devices.
                                Device_Shelly_H_T dev_HT = new Device_Shelly_H_T(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter());
                                m_Device_Shelly_H_T.add(dev_HT);
                                new Thread(dev_HT).start();

                                if (dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name);
                                }
                                if (dev_Check.get_Parameter() != null) {
                                    if (dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }
                                    String[] objektname = new String[dev_HT.get_Objekt_Namen().length];
                                    for (int i = 0; i < dev_HT.get_Objekt_Namen().length; i++) {
                                        objektname[i] = getResources().getString(dev_HT.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(), objektname, dev_HT.get_Objekt_Typen(), dev_HT.get_Objekt_Flags());
                                }

                                if (webServer != null) {
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                m_Check_Device.remove(dev_Check);
                                break;
                            }

                            case "SHMOS-02": {
                                String device_name = "Shelly Motion2";

                                Device_Shelly_Motion2 dev_motion2 = new Device_Shelly_Motion2(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter(),iP_Adress_to_ID);
                                m_Device_Shelly_Motion2.add(dev_motion2);
                                new Thread(dev_motion2).start();

                                if (dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name);
                                }
                                if (dev_Check.get_Parameter() != null) {
                                    if (dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }
                                    String[] objektname = new String[dev_motion2.get_Objekt_Namen().length];
                                    for (int i = 0; i < dev_motion2.get_Objekt_Namen().length; i++) {
                                        objektname[i] = getResources().getString(dev_motion2.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(), objektname, dev_motion2.get_Objekt_Typen(), dev_motion2.get_Objekt_Flags());
                                }

                                if (webServer != null) {
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                m_Check_Device.remove(dev_Check);
                                break;
                            }
                            case "SHWT-1": {
                                String device_name = "Shelly Flood";

                                Device_Shelly_Flood dev_shelly_flood = new Device_Shelly_Flood(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter());
                                // The thread starts before the device is added to its list. what
                                // 108 lookups also run on the main thread, so they cannot see the
                                // gap between the two steps.
                                new Thread(dev_shelly_flood).start();
                                m_Device_Shelly_Flood.add(dev_shelly_flood);

                                if (dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name);
                                }
                                if (dev_Check.get_Parameter() != null) {
                                    if (dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }
                                    String[] objektname = new String[dev_shelly_flood.get_Objekt_Namen().length];
                                    for (int i = 0; i < dev_shelly_flood.get_Objekt_Namen().length; i++) {
                                        objektname[i] = getResources().getString(dev_shelly_flood.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(), objektname, dev_shelly_flood.get_Objekt_Typen(), dev_shelly_flood.get_Objekt_Flags());
                                }

                                if (webServer != null) {
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                m_Check_Device.remove(dev_Check);
                                break;
                            }
                            case "SHDW-2": {
                                String device_name = "Shelly Door Window";

                                MainApplication.Logger.info(TAG + "Gerät: {} instanzieren", dev_Check.get_device_Type());
                                // Also started before being added to the list, like the flood
                                // device, and built with the shared address map.
                                Device_Shelly_DoorWindow dev_shelly_doorwindow = new Device_Shelly_DoorWindow(m_Service_Framework, dev_Check.get_ID(), dev_Check.get_Parameter(),iP_Adress_to_ID);
                                new Thread(dev_shelly_doorwindow).start();
                                m_Device_Shelly_DoorWindow.add(dev_shelly_doorwindow);
                                // This branch detaches the web server listener before reporting to
                                // sytaVik, while the other branches do it afterwards.
                                if (webServer != null) {
                                    webServer.removeListener(dev_Check.getHandle());
                                }

                                if (dev_Check.get_DeviceID() != -1) {
                                    send_to_sytaVik_info(dev_Check.get_DeviceID(), device_name);
                                }
                                if (dev_Check.get_Parameter() != null) {
                                    if (dev_Check.get_ID() != -1) {
                                        send_to_sytaVik_info(dev_Check.get_ID(), "OK " + dev_Check.get_Parameter()[0]);
                                    }
                                    String[] objektname = new String[dev_shelly_doorwindow.get_Objekt_Namen().length];
                                    for (int i = 0; i < dev_shelly_doorwindow.get_Objekt_Namen().length; i++) {
                                        objektname[i] = getResources().getString(dev_shelly_doorwindow.get_Objekt_Namen()[i]);
                                    }
                                    send_to_sytaVik_set_Objektname(dev_Check.get_ID(), objektname, dev_shelly_doorwindow.get_Objekt_Typen(), dev_shelly_doorwindow.get_Objekt_Flags());
                                }
                                m_Check_Device.remove(dev_Check);
                                break;
                            }
                            // An unknown type is logged, no device is created, and the check
                            // device is dropped.
                            default:
                                MainApplication.Logger.error(TAG + "!!!!! Fehler Geräte Type unbekannt :{}", dev_Check.get_device_Type());
                                if(webServer != null){
                                    webServer.removeListener(dev_Check.getHandle());
                                }
                                m_Check_Device.remove(dev_Check);
                        }
                        break;

                    case 108:
                        try {
                            // Values and update flags are parallel arrays from sytaVik. A missing
                            // "Element_ID" reads as 0 and usually matches no device.
                            Bundle objekt = (Bundle) msg.obj;
                            String[] objektwerte_update = objekt.getStringArray("Objekt_Wert_from_sytaVik");
                            boolean[] objektwerte_flag_update = objekt.getBooleanArray("Objekt_update_from_sytaVik");
                            int elementID = objekt.getInt("Element_ID");

                            //nur sicherheitshalber wen string null ist
                            if (objektwerte_update != null) {
                                // The received array is changed in place: null or empty entries
                                // become "0". For example, ["", null, "21.5"] becomes ["0", "0",
                                // "21.5"].
                                for (int i = 0; i < objektwerte_update.length; i++) {
                                    String test = objektwerte_update[i];
                                    if (test != null) {
                                            if (test.isEmpty()) {
                                                objektwerte_update[i] = "0";
                                            }
                                    } else {
                                        objektwerte_update[i] = "0";
                                    }
                                }
                            }

                            // Every list is searched, with the first match in each kept. Delivery
                            // then follows a fixed priority: Device_Shelly1_Plus first, then
                            // Device_Shelly1, relay, plug, button, H&T, motion, flood,
                            // door/window. If two lists hold the same ID, only the earlier one in
                            // this chain receives the values.
                            Device_Shelly1 dev1 = null;
                            Device_Shelly1_Plus dev1_Plus = null;
                            Device_Shelly25_Relay dev2_5 = null;
                            Device_ShellyPlugS_Plug2 dev_plugs = null;
                            Device_Button1 dev_button1 = null;
                            Device_Shelly_H_T dev_HT = null;
                            Device_Shelly_Motion2 dev_motion = null;
                            Device_Shelly_Flood dev_flood = null;
                            Device_Shelly_DoorWindow dev_door_window = null;

                            for (Device_Shelly1 dev : m_Device_Shelly1) {//Device_Shelly1
                                if (dev.get_ID() == elementID) {
                                    dev1 = dev;
                                    break;
                                }
                            }
                            for (Device_Shelly1_Plus dev : m_Device_Shelly1_Plus) {//Device_Shelly1_Plus
                                if (dev.get_ID() == elementID) {
                                    dev1_Plus = dev;
                                    break;
                                }
                            }
                            for (Device_Shelly25_Relay dev : m_Device_Shelly25) {//Device_Shelly25_Relay
                                if (dev.get_ID() == elementID) {
                                    dev2_5 = dev;
                                    break;
                                }
                            }
                            for (Device_ShellyPlugS_Plug2 dev : m_Plug2_Device_ShellyPlugs) {
                                if (dev.get_ID() == elementID) {
                                    dev_plugs = dev;
                                    break;
                                }
                            }
                            for (Device_Button1 dev : m_Device_Button1) {//Device_Button1
                                if (dev.get_ID() == elementID) {
                                    dev_button1 = dev;
                                    break;
                                }
                            }
                            for (Device_Shelly_H_T dev : m_Device_Shelly_H_T) {
                                if (dev.get_ID() == elementID) {
                                    dev_HT = dev;
                                    break;
                                }
                            }
                            for (Device_Shelly_Motion2 dev : m_Device_Shelly_Motion2) {
                                if (dev.get_ID() == elementID) {
                                    dev_motion = dev;
                                    break;
                                }
                            }
                            for (Device_Shelly_Flood dev : m_Device_Shelly_Flood) {
                                if (dev.get_ID() == elementID) {
                                    dev_flood = dev;
                                    break;
                                }
                            }
                            for (Device_Shelly_DoorWindow dev : m_Device_Shelly_DoorWindow) {
                                if (dev.get_ID() == elementID) {
                                    dev_door_window = dev;
                                    break;
                                }
                            }

                            // Without update flags, nothing is delivered, even when the values and
                            // a matching device are present.
                            if (objektwerte_flag_update != null) {
                                if (dev1_Plus != null) {
                                    dev1_Plus.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                } else if (dev1 != null) {
                                    dev1.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                }else if (dev2_5 != null) {
                                    dev2_5.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                }else if (dev_plugs != null) {
                                    dev_plugs.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                }else if (dev_button1 != null) {
                                    dev_button1.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                } else if (dev_HT != null) {
                                    dev_HT.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                } else if (dev_motion != null) {
                                    dev_motion.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                } else if (dev_flood != null) {
                                    dev_flood.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                } else if (dev_door_window != null) {
                                    dev_door_window.kommunikationsobjekt_empfangen(objektwerte_update, objektwerte_flag_update);
                                } else {
                                    MainApplication.Logger.error(TAG + "Objekt update empfanen aber kein Gerät mit diesr ID gefunden:{}",  elementID);
                                }
                            } else {
                                MainApplication.Logger.error(TAG + "objektwerte_flag_update == null" );
                            }
                        } catch (Exception e2) {
                            MainApplication.Logger.error(TAG + "schwerwiegender Fehler #1  e:{}", String.valueOf(e2));
                        }
                        break;


                    default://alle anderen
                        // Unknown what codes are only logged; the message is still reported as
                        // handled.
                        MainApplication.Logger.error(TAG + "nicht behandeltes waht bekommen:{}", msg.what);
                        break;
                }
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "schwerwiegender Hauptswitch what:{}   e:{}", msg.what, e.toString());
            }
            return true;
        }

    }
    //endregion

    //region -------------------------------------------------------------------------------------------------------------
    public boolean bind_to_Service() {
        // Targets sytaVik's service by explicit package and class name. It attaches the same
        // registration bundle used by what 1212, plus the app name under "extern".
        final Intent intent = new Intent();
        // Explizite Komponente setzen (Package + FQCN)
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

        Bundle bundelExtern = setBundelInfo();
        intent.putExtras(bundelExtern);

        intent.putExtra("extern",getString(R.string.app_name));
        // BIND_AUTO_CREATE starts sytaVik's service if it is not running. BIND_ABOVE_CLIENT ranks
        // it above this service, and BIND_IMPORTANT asks that it be treated as foreground for as
        // long as the binding holds.
        int flags = Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT;

        try {
                // true wenn gefunden und gebunden, false bei nicht gefunden/nicht erlaubt
                final boolean ok = this.bindService(intent, m_Connection, flags);
                if (!ok) {
                    MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");
                    return false;
                }

        } catch (SecurityException sec) {
            MainApplication.Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(sec));
            return false;
        } catch (IllegalArgumentException iae) {
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(iae));
            return false;
        } catch (Exception ex) {
            MainApplication.Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(ex));
            return false;
        }
        MainApplication.Logger.info(" verbinde mit sytaVik xyyx");

        // True only means the bind request was accepted. The usable Messenger arrives later in
        // onServiceConnected.
        return true;
    }

    /**
     * A new Bundle is made on each call, because it is attached to an intent or a message that is
     * sent off.
     */
    private Bundle setBundelInfo() {
        Bundle bundel = new Bundle();
        bundel.putString("APP_Name", getApplicationContext().getResources().getString(R.string.app_name));
        bundel.putString("Package_Name",getPackageName());
        bundel.putString("Service_Name",this.NameService);
        return bundel;
    }

    /**
     * Sent as what 103, with the ID in arg1, arg2 set to 0, and the text under "Info".
     */
    void send_to_sytaVik_info(int ID_DEVICE, String text){
        Bundle msg_d = new Bundle();
        msg_d.putString("Info", text);
        send_to_sytaVik(Message.obtain(null, 103, ID_DEVICE, 0, msg_d));//an sytaVik
    }

    /**
     * Sent as what 119, with the ID in arg1 and no Bundle; this is the heartbeat payload of what
     * 1002.
     */
    void send_to_sytaVik(int ID_to_Send){
        send_to_sytaVik(Message.obtain(null, 119, ID_to_Send, 0));
    }

    /**
     * Every outgoing message carries replyTo = messenger so sytaVik answers into
     * IncomingHandler. A RemoteException, when sytaVik's side is gone, is only logged.
     */
    void send_to_sytaVik(Message action_msg) {
        try {
            action_msg.replyTo = messenger;
            if(messenger_sytaVik != null) {
                messenger_sytaVik.send(action_msg);
            } else {
                MainApplication.Logger.error("ServiceFramework : Fehler beim senden nach sytaVik what:{} messenger_sytaVik == null ", action_msg.what);
            }
        } catch (RemoteException e) {
            MainApplication.Logger.error("ServiceFramework : Fehler beim senden nach sytaVik what:{}  e:{}", action_msg.what, e.toString());
        }
    }

    /**
     * what 101: arg1 is the device ID, arg2 the object index, the value goes under
     * "Objekt_Wert_to_sytaVik".
     */
    void send_to_sytaVik_Wert(int ID_DEVICE, int objekt_index, String wert) {
        MainApplication.Logger.debug("ServiceFramework : send_to_sytaVik_Wert beginn  id: {}   objektindex:{}   wert: {}", ID_DEVICE,objekt_index,wert);
        Bundle msg_d = new Bundle();
        msg_d.putString("Objekt_Wert_to_sytaVik", wert);
        // The value travels in a Bundle as obj because a Messenger crossing processes can only
        // carry Parcelable objects there.
        send_to_sytaVik(Message.obtain(null, 101, ID_DEVICE, objekt_index, msg_d));
    }

    /**
     * Sent as what 107, with the ID in arg1 and the names, types and flags in one Bundle. When
     * names is null, nothing is sent, while null types or flags are put as they are.
     */
    void send_to_sytaVik_set_Objektname(int ID_DEVICE, String[] names, int[] typen, int[] flags){
        Message action_msg = null;
        try {
            if(names != null) {
                Bundle msg_d = new Bundle();
                msg_d.putStringArray("Objekt_NAME ", names);
                msg_d.putIntArray("Objekt_Type", typen);
                msg_d.putIntArray("Objekt_Flag", flags);
                action_msg = Message.obtain(null, 107, ID_DEVICE, 0, msg_d);
            }
            if(action_msg != null) {
                send_to_sytaVik(action_msg);
            }
        } catch (Exception e3) {
            MainApplication.Logger.error("ServiceFramework : Fehler be end_to_sytaVik_get_Parameter e:{}", String.valueOf(e3));
        }
    }

    /**
     * The activity intent is wrapped in a PendingIntent and sent at once, which starts
     * MainActivity with the given text under BundleServiceFramework. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing PendingIntent with request code 0, so the latest text is the one
     * delivered.
     */
    private void intentToActivty(String txt) {//raus aus dem Service rein zu activty
        Intent fullscreenIntent = new Intent(getApplicationContext(), MainActivity.class);
        fullscreenIntent.putExtra(MainActivity.BundleServiceFramework, txt);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, fullscreenIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}", e.toString());
        }

    }

    /**
     * Normal teardown, including watchdog deregistration.
     */
    public void beende_Service() {
        beende_Service(false);
    }

    /**
     * Ends a device that is dropped while it runs. Its thread may not yet have made its handler or
     * queued its first requests, so the end is sent from the main thread a little later, and
     * again until the handler is there.
     */
    private void geraet_beenden(HTTP dev) {
        // Retries every 100 ms for as long as alles_beenden throws NullPointerException, with no
        // limit on attempts. Each try runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                dev.alles_beenden();
            } catch (NullPointerException e) {
                geraet_beenden(dev);
            }
        }, 100);
    }


    /**
     * Teardown order: unbind from sytaVik, clear notifications, stop every device, deregister
     * from the watchdog unless force, stop the web server, drop queued messages, leave the
     * foreground, stop. Afterwards handler and messenger are null, so get_Handler returns null.
     */
    public void beende_Service(boolean force) {
        MainApplication.Logger.info(TAG + "Service beenden " );
        try {
            // Teardown can run more than once, for example from what 105 and then onUnbind. A
            // second unbindService throws IllegalArgumentException, and this catch keeps it from
            // stopping the rest of the teardown.
            if (this.m_Connection != null) {
                MainApplication.Logger.info(TAG + "Verbindung trennen");
                this.unbindService(this.m_Connection); // vom sytaVik unbinden
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fehler bei unbind Service ist ein exception aufgetreten e:{}", String.valueOf(e));
        }

        // Clears all of this app's notifications, including the licence notification posted under
        // ID 0.
        NotificationManagerCompat.from(this).cancelAll();


        // Each device is ended in place. The lists themselves are not cleared.
        for(Device_Shelly1_Plus dev: this.m_Device_Shelly1_Plus) {
            dev.alles_beenden();
        }
        for(Device_Shelly1 dev: this.m_Device_Shelly1) {
            dev.alles_beenden();
        }
        for(Device_Shelly25_Relay dev: this.m_Device_Shelly25) {
            dev.alles_beenden();
        }
        for(Device_ShellyPlugS_Plug2 dev: this.m_Plug2_Device_ShellyPlugs) {
            dev.alles_beenden();
        }
        for(Device_Button1 dev: this.m_Device_Button1) {
            dev.alles_beenden();
        }
        for(Device_Shelly_H_T dev: this.m_Device_Shelly_H_T) {
            dev.alles_beenden();
        }
        for(Device_Shelly_Motion2 dev: this.m_Device_Shelly_Motion2) {
            dev.alles_beenden();
        }
        for(Device_Shelly_Flood dev: this.m_Device_Shelly_Flood) {
            dev.alles_beenden();
        }
        for(Device_Shelly_DoorWindow dev: this.m_Device_Shelly_DoorWindow) {
            dev.alles_beenden();
        }
        // Checks whose what 1206 report never arrived are ended here as well.
        for(Check_Device dev: this.m_Check_Device) {
            dev.alles_beenden();
        }

        // Every call shown in this class passes false, so the watchdog is deregistered on each of
        // these paths.
        if(! force) {
            watchDog.abmelden();
        } else {
            MainApplication.Logger.error("ServiceFramework : Verbindung trennen ohne Abmeldung !!!!");
        }

        if(this.webServer != null) {
            this.webServer.beenden();
        }

        if(this.handler != null) {
            try {
                // Drops every pending timer, including 1000, 1001 and 1002, so none of them fires
                // after shutdown.
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            } catch (Exception e) {
                MainApplication.Logger.error("ServiceFramework : Fehler beim beenden   e:{}", String.valueOf(e));
            }
        }


        //und hier muss das ganze im service auch enden (stopSelf)
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            stopForeground_KleinerSDK24();
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        // stopSelf leads to onDestroy, which clears isRunning.
        stopSelf();//onDestroy wird gerufen

        // After this, send_to_sytaVik would set replyTo to null on any message still sent.
        messenger = null;
        MainApplication.Logger.info(TAG + "Service beenden ende" );
    }

    /**
     * Passes the listener to the web server; it does nothing when the server was never created or
     * failed to start. The checks' listeners are removed again in what 1206.
     */
    public void setHandleToWebServer(Handler handleToWebServer) {
        if(webServer != null){
            webServer.setListener(handleToWebServer);
        }
    }

    private void createNotificationChannel() {
        //Build.VERSION_CODES.O = 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The ID must match CHANNEL_ID in showNotification. IMPORTANCE_LOW posts without
            // sound, and creating a channel that already exists does not add a second one.
            NotificationChannel serviceChannel = new NotificationChannel(
                        "sytaVik Shelly",
                        getString(R.string.channel_name),
                        NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    /**
     * Builds a new m_builder on each call, which discards any earlier licence text or changed
     * action title. Tapping the notification opens MainActivity with the main action in a cleared
     * task.
     */
    private void showNotification( ) {
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.setAction("com.sytavik.knxpressoshelly.action.main");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.setPackage(getPackageName());

        PendingIntent pendingForegroundIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//api 31
            // From API 31 on, Android requires a mutability flag on every PendingIntent, so
            // FLAG_MUTABLE is passed there and 0 on older versions.
            pendingForegroundIntent = PendingIntent.getActivity(this, 0, startIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingForegroundIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
        }

        // Notification-Builder erstellen
        String CHANNEL_ID = "sytaVik Shelly";
        m_builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // The title joins the app name, " V" and the version. For example, version "2.0" gives a
        // title ending in " V2.0".
        m_builder.setContentTitle(this.getString(R.string.app_name) + " V" + this.version)
                .setTicker(getString(R.string.notification_ticker))
                        .setSound(null)
                        .setSilent(true)
                        .setContentText(getString(R.string.notification_text_Main))
                        .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                        .setContentIntent(pendingForegroundIntent);


        try {
            m_builder.setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            if(icon != null) {
                // The large icon is scaled to 128 by 128 pixels without filtering. A resource that
                // fails to decode is skipped, and the notification then has no large icon.
                Bitmap scaled = Bitmap.createScaledBitmap(icon, 128, 128, false);
                m_builder.setLargeIcon(scaled);
            }


            //Build.VERSION_CODES.O = 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Aktion zum Kopieren der Logger-Dateien
                Intent intent = new Intent(this, ServiceFramework.class);
                // The action restarts this service with the copy action, which is handled in
                // onStartCommand.
                intent.setAction("com.sytavik.knxpressoframework.action.copyLoggerFiles");
                intent.setPackage(getPackageName());

                PendingIntent pendingFileIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//api 31
                    pendingFileIntent = PendingIntent.getService(this, 0, intent,  PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingFileIntent = PendingIntent.getService(this, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationCompat.Action action;
                // This title is the text setColorTextFromNotification looks for when it switches
                // the action to "OK" and back.
                action = new NotificationCompat.Action(null, getString(R.string.notification_text_copy_Logger_Files), pendingFileIntent);
                m_builder.addAction(action);
            }

        }catch (Exception e) {
            MainApplication.Logger.error("ServiceFramework : bei setLageIcon beim Notification bilder  e:{}",String.valueOf(e));
        }
    }
    //endregion
}
