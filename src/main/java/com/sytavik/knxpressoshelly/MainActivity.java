/*
 * Start screen that reads the launching intent's extras to decide whether to stop the service and
 * close, close at once, or show a status text and close itself on a timer. It also asks for
 * runtime permissions and, once their result arrives, starts ServiceFramework as a foreground
 * service. onCreate handles the intent, and onRequestPermissionsResult sets isPermissionsOK and
 * calls starteService. The static handlerTimer, closeTask and isDialog are shared by every
 * instance, so a later launch can cancel or run the close task that an earlier instance scheduled.
 * An open battery-optimization dialog changes how that later launch finishes.
 */
package com.sytavik.knxpressoshelly;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends AppCompatActivity {
    /**
     * Set only in onRequestPermissionsResult; a newly created instance starts with false.
     */
    private boolean isPermissionsOK = false;
    /**
     * Cleared when the launch says the service must not be started; every starteService call in
     * this class checks it first.
     */
    private boolean serviceStarten = true;
    /**
     * Request code passed by askPermissions and matched again in onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST = 203;

    /**
     * Intent extra key whose value is compared with the two constants below.
     */
    public static final String BundleServiceFramework = "Framework";

    static final String Start_durch_kein_sytaVik_vorhanden = "kein_sytavik";
    static final String Start_durch_activity_beenden_weil_mit_sytaVik_verbunden = "beenden";

    /**
     * True while the battery-optimization dialog is shown; static so that a later launch with the
     * beenden extra finishes only itself instead of running closeTask and removing the task.
     */
    private static boolean isDialog = false;

    /**
     * Static together with closeTask, so the Runnable posted by one instance can be removed by the
     * next instance's onCreate.
     */
    private static Handler handlerTimer = null;
    /**
     * The lambda captures the instance that created it, so running it from another instance
     * finishes the first instance's task.
     */
    private static Runnable closeTask = null;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApplication.Logger.info("onDestroy");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.Logger.info("onCreate isRun:{}", ServiceFramework.isRunning);
        setContentView(R.layout.activity_main);
        setFullScreen(this);

        TextView start = findViewById(R.id.textViewStartScreen);

        // Permissions are requested only when the service's static running flag is still false.
        if(ServiceFramework.isRunning) {
            if(start != null) start.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
        } else {
            if(start != null) start.setText(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik);
            if (shouldAskPermissions()) {
                askPermissions();
            }
        }

        TextView onlySytavikText = findViewById(R.id.textViewStartNurSytavik);
        // Called after setContentView so the version TextView already exists; the returned info is
        // not used here.
        getInfo(this);
        Intent intent = getIntent();
        if(intent != null) {
            // The profile extra is read with the typed call from API 33, with the deprecated
            // untyped call on API 23 to 32, and ignored below that.
            if(intent.hasExtra("profile")) {
                UserHandle myUser;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    myUser = intent.getParcelableExtra("profile", UserHandle.class);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    myUser = getUserHandle(intent);
                } else {
                    myUser = null;
                }
                if (myUser != null) {
                    // Only a handle equal to this process's own user changes the text here; if the
                    // service is not running, this also blocks starting it from this screen.
                    if (myUser.equals(android.os.Process.myUserHandle())) {
                        MainApplication.Logger.error("von User gestartet");
                        if (ServiceFramework.isRunning) {
                            if (start != null) start.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft);
                        } else {
                            if (start != null) start.setText(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht);
                            serviceStarten = false;
                        }
                        if (!ServiceFramework.isRunning)
                            onlySytavikText.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
                    }
                }
            }

            // finishAndRemoveTask does not return from onCreate, so this branch still goes on to
            // the timer and battery check below.
            String extra = intent.getStringExtra("Finish");
            if (extra != null) {
                MainApplication.Logger.warn("WatchDog APP soll beendet werden von:{}", extra);
                // The StopService action reaches ServiceFramework through startService.
                Intent intService = new Intent(this, ServiceFramework.class);
                intService.setAction("StopService");
                startService(intService);
                finishAndRemoveTask();
            } else {
                extra = intent.getStringExtra("Start");
                // A WatchDog start only logs and then falls through to the timer below.
                if (extra != null && extra.equals("WatchDog")) {
                    MainApplication.Logger.warn("WatchDog APP soll gestartet werden");
                } else {
                    extra = intent.getStringExtra(BundleServiceFramework);
                    // With Start_durch_kein_sytaVik_vorhanden, the not-available text is shown and
                    // the service start is blocked.
                    if (extra != null && extra.equals(Start_durch_kein_sytaVik_vorhanden)) {
                        MainApplication.Logger.info("Activity sytaVik nicht vorhanden");
                        if (start != null) start.setText(getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden));
                        onlySytavikText.setText(R.string.Meldung_auf_Startbildschirm_Service_sytaVik);
                        serviceStarten = false;
                    } else if (extra != null && extra.equals(Start_durch_activity_beenden_weil_mit_sytaVik_verbunden)) {
                        MainApplication.Logger.info("Activity beenden");
                        if (closeTask != null && handlerTimer != null) {

                            // The posted task is removed first so it cannot run again later on its
                            // own.
                            handlerTimer.removeCallbacks(closeTask);

                            // With no dialog open, the earlier instance's task is closed right
                            // away; with the dialog open, it is left alone.
                            if (!isDialog) closeTask.run();
                            closeTask = null;
                        }
                        // Without a dialog the whole task is removed; with one, only this new
                        // instance finishes, so the dialog stays up.
                        if (!isDialog) {
                            finishAffinity();
                            finishAndRemoveTask();
                        } else {
                            finish();
                        }
                        return;
                    }
                }
            }

            MainApplication.Logger.info("Activity nach zeit beenden");
            // A new Handler and task replace the static ones, so only the latest instance's close
            // is tracked.
            handlerTimer = new Handler(Looper.getMainLooper());
            closeTask = () -> {
                finishAffinity();
                finishAndRemoveTask();
            };

            // The screen closes itself 33000 ms (33 s) after creation unless a beenden launch
            // cancels it first.
            handlerTimer.postDelayed(closeTask, 33000);

            // isPermissionsOK is still false in a newly created instance, so the start normally
            // happens in onRequestPermissionsResult.
            if (serviceStarten && isPermissionsOK) {
                starteService();
            }
        }

        // Check if app in battery saver/whitelist/...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The dialog appears only when the app is not exempt from battery optimization and a
            // battery is reported present.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                if(hasDeviceBattery()) {
                    final AlertDialog dialog;
                    isDialog = true;
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle))
                            .setMessage(getString(R.string.Meldung_Dialog_BatterieoptiemierungText))
                            .setPositiveButton("Ok", (dialog1, which) -> {
                                // Ok opens the system request to exempt this package, then clears
                                // isDialog and closes the whole task.
                                Intent intent1 = new Intent();
                                intent1.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                intent1.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                startActivity(intent1);
                                isDialog = false;
                                finishAffinity();
                                finishAndRemoveTask();
                            })
                            .show();

                    // The dialog's message view exists only after show(), so the styling comes
                    // after it.
                    TextView textView = dialog.findViewById(android.R.id.message);
                    // The cast applies to getTextSize() before the doubling, so 42.5 px becomes 42
                    // and h = 84; the icon is scaled to 84 by 84 px from the size before it is set
                    // to 15 sp.
                    int h = (int) textView.getTextSize() * 2;
                    textView.setTextSize(15);
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
                    dialog.setIcon(new BitmapDrawable(this.getResources(), Bitmap.createScaledBitmap(icon, h, h, false)));
                }
            }
        }
    }

    /**
     * Looks up this package's info with the API 33 flags overload or the older int overload,
     * writes "V" plus versionName into the version TextView when it is present, and returns null
     * if the package is not found.
     */
    static PackageInfo getInfo(MainActivity mainActivity) {
        PackageInfo packageInfo = null;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            }

            TextView textView = mainActivity.findViewById(R.id.textViewVersion);
            if (textView != null) {
                textView.setText("V" + packageInfo.versionName);
            }
            MainApplication.Logger.info("Vorlauf Start {} V{}", mainActivity.getResources().getString(R.string.app_name), packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("onCreatePermissions -------------    ", e);
        }
        return packageInfo;
    }

    /**
     * Works on any Activity, choosing the AppCompat or the framework action bar by the activity's
     * type.
     */
    public static void setFullScreen(Activity act) {
        Window window = act.getWindow();
        // Vollbild
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(window, window.getDecorView());
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        // Wenn in die Leisten gewischt wird, bedeutet dies eine temporaere Aktion,
        // die nachher wieder verschwindet
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // hide the ActionBar
        if (act instanceof AppCompatActivity) {
            ActionBar aB = ((AppCompatActivity) act).getSupportActionBar();
            if (aB != null) aB.hide();
        } else {
            android.app.ActionBar aB = act.getActionBar();
            if (aB != null) aB.hide();
        }
        // Screenshots verhindern
        act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Path for the profile extra before API 33, using the untyped getParcelableExtra with its
     * deprecation warning suppressed locally.
     */
    private UserHandle getUserHandle(Intent intent) {
        @SuppressWarnings("deprecation")
        UserHandle handel = intent.getParcelableExtra("profile");
        return handel;
    }

    /**
     * Does nothing while ServiceFramework already runs; otherwise it sends an explicit intent with
     * the startforeground action and the VERSION extra, using startForegroundService from API 26
     * and startService below that.
     */
    private void starteService() {
        MainApplication.Logger.info("starte Foreground Service");


        if (ServiceFramework.isRunning) {
            return;
        }
        PackageInfo info = getInfo(this);

        // A null PackageInfo or a refused start ends in this catch and is only logged.
        try {
            Intent intent = new Intent(this, ServiceFramework.class);
            intent.setPackage(getPackageName());
            intent.putExtra("VERSION", info.versionName);
            intent.setAction("com.sytavik.knxpressoshelly.action.startforeground");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MainActivityApiHelper.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            MainApplication.Logger.error("starteService Error e:", e);
        }
    }

    /**
     * Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent; a missing
     * EXTRA_PRESENT counts as a battery being present.
     */
    private boolean hasDeviceBattery(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        Intent batteryStatus = registerReceiver(null, ifilter);

        return batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }


    /**
     * True from API 23 on, where permissions are requested at runtime.
     */
    protected boolean shouldAskPermissions() {
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * API 33 and up request notification permission, below API 30 external storage read and write,
     * and API 30 to 32 a single empty name.
     */
    protected void askPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        } else {
            permissions = new String[]{
                    ""
            };
        }
        MainActivityApiHelper.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are left to the superclass.
        if (MY_PERMISSIONS_REQUEST == requestCode) {
            if (grantResults.length == 0) {
                MainApplication.Logger.warn("Permission nOK");
            } else {
                // Denials are only logged, and empty permission names are skipped.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (!permissions[i].isEmpty()) {
                            MainApplication.Logger.warn("Permission: {}  ist nicht garantiert", permissions[i]);
                        }
                    }
                }
            }
            // Set after any result for this request code, granted or not, so the service start
            // below does not depend on the grants.
            isPermissionsOK = true;
            if (serviceStarten) starteService();
        }

    }
}
