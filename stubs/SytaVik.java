/*
 * Stand-in for the host app sytaVik (com.sytavik.sytavik), which these machines lack: its
 * service Service_externe_Apps, reached through a Messenger, written from the plug-in's side of
 * the protocol. It binds the service that registers with 102, sends 100 for each element of the
 * elements file, prints what the plug-in sends, answers 119 with 120 and, as a licence authority
 * that can't be had, always refuses: it answers each 107 with 123.
 */
package stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SytaVik {
    public static final ComponentName SERVICE =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    /** One line of the elements file: id, name element's id, device type, parameters. */
    public record Element(int id, int nameId, String type, String[] parameter) {
        static Element parse(String line) {
            String[] f = line.trim().split("\\s+", 4);
            return new Element(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2],
                    f.length > 3 ? f[3].split(",", -1) : new String[0]);
        }
    }

    public static List<Element> readElements(List<String> lines) {
        List<Element> elements = new ArrayList<>();
        for (String line : lines) {
            if (!line.isBlank() && !line.trim().startsWith("#")) elements.add(Element.parse(line));
        }
        return elements;
    }

    private final Context context;
    private final List<Element> elements;
    private final Consumer<String> out;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private final Map<Integer, String[]> objectNames = new HashMap<>();
    /** Every message the plug-in sent, as printed. */
    public final List<String> received = new ArrayList<>();
    private Messenger plugIn;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            plugIn = new Messenger(service);
            for (Element element : elements) {
                Bundle data = new Bundle();
                data.putInt("Element_ID", element.id());
                data.putInt("Element_Name_ID", element.nameId());
                data.putStringArray("Parameter", element.parameter());
                data.putString("Logger_Level", "INFO");
                send(Message.obtain(null, 100, data));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            plugIn = null;
        }
    };

    public SytaVik(Context context, List<Element> elements, Consumer<String> out) {
        this.context = context;
        this.elements = elements;
        this.out = out;
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    public String[] objectNames(int element) {
        return objectNames.get(element);
    }

    private boolean handle(Message msg) {
        Bundle data = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
        String line;
        switch (msg.what) {
            case 102:
                line = "102 registration app=" + data.getString("APP_Name") + " package="
                        + data.getString("Package_Name") + " service=" + data.getString("Service_Name");
                Intent intent = new Intent().setClassName(data.getString("Package_Name"), data.getString("Service_Name"));
                intent.putExtra("extern", "sytaVik");
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                break;
            case 101: {
                String[] names = objectNames.get(msg.arg1);
                String name = names != null && msg.arg2 < names.length ? names[msg.arg2] : "?";
                line = "101 value element=" + msg.arg1 + " object=" + msg.arg2 + " (" + name + ") value="
                        + data.getString("Objekt_Wert_to_sytaVik");
                break;
            }
            case 103:
                line = "103 info element=" + msg.arg1 + " " + data.getString("Info");
                break;
            case 107:
                objectNames.put(msg.arg1, data.getStringArray("Objekt_NAME "));
                line = "107 objects element=" + msg.arg1 + " names=" + Arrays.toString(data.getStringArray("Objekt_NAME "))
                        + " types=" + Arrays.toString(data.getIntArray("Objekt_Type"))
                        + " flags=" + Arrays.toString(data.getIntArray("Objekt_Flag"));
                send(Message.obtain(null, 123));
                break;
            case 119:
                line = "119 watchdog element=" + msg.arg1;
                send(Message.obtain(null, 120));
                break;
            default:
                line = msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2;
        }
        received.add(line);
        out.accept("sytaVik <- " + line);
        return true;
    }

    /** 108: the value of one object, flagged as new. */
    public void set(int element, int object, String value) {
        String[] names = objectNames.get(element);
        int count = Math.max(names == null ? 0 : names.length, object + 1);
        String[] values = new String[count];
        boolean[] update = new boolean[count];
        values[object] = value;
        update[object] = true;
        Bundle data = new Bundle();
        data.putInt("Element_ID", element);
        data.putStringArray("Objekt_Wert_from_sytaVik", values);
        data.putBooleanArray("Objekt_update_from_sytaVik", update);
        send(Message.obtain(null, 108, data));
    }

    public void level(String level) {
        Bundle data = new Bundle();
        data.putString("Logger_Level", level);
        send(Message.obtain(null, 126, data));
    }

    public void stop() {
        send(Message.obtain(null, 105));
    }

    private void send(Message msg) {
        msg.replyTo = messenger;
        out.accept("sytaVik -> " + msg.what);
        try {
            if (plugIn == null) {
                out.accept("sytaVik: the plug-in's service is not bound, " + msg.what + " dropped");
            } else {
                plugIn.send(msg);
            }
        } catch (RemoteException e) {
            out.accept("sytaVik: " + e);
        }
    }
}
