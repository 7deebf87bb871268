/*
 * Stand-in for the watchdog app, which these machines lack: the service that WatchDog binds,
 * printing each sign-on and sign-off with what it carried.
 */
package stubs;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class WatchDogApp {
    public static final ComponentName SERVICE =
            new ComponentName("com.sytavik.watchdog", "com.sytavik.watchdog.Service_WatchDog");

    /** Each sign-on and sign-off, as printed. */
    public final List<String> received = new ArrayList<>();
    private final Messenger messenger;

    public WatchDogApp(Consumer<String> out) {
        messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            Bundle data = (Bundle) msg.obj;
            String line = (msg.what == 1 ? "sign-on " : msg.what == 2 ? "sign-off " : msg.what + " ")
                    + data.getString("Package_Name") + " " + data.getString("Activity_Name");
            received.add(line);
            out.accept("watchdog <- " + line);
            return true;
        }));
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }
}
