/*
 * Stand-in for Android's part in binding services (Robolectric shadow of ContextImpl): every
 * bind to a component that the start has routed goes to the stand-in or service it names, the
 * way Android's ActivityManager hands a bound service's binder to the caller. Binds to
 * anything else stay with Robolectric.
 */
package stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AndroidBinds extends ShadowContextImpl {
    /** What a bind to a component gets: a binder, null for a service that offers none. */
    private static final Map<ComponentName, Function<Intent, IBinder>> routes = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();

    public static void reset() {
        routes.clear();
        bound.clear();
    }

    /** A component that is not routed and not installed: bindService answers false. */
    public static void missing(ComponentName component) {
        routes.put(component, null);
    }

    public static void route(ComponentName component, Function<Intent, IBinder> onBind) {
        routes.put(component, onBind);
    }

    public static boolean isBound(ComponentName component) {
        return bound.containsValue(component);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        if (component == null || !routes.containsKey(component)) {
            return super.bindService(intent, connection, flags);
        }
        Function<Intent, IBinder> onBind = routes.get(component);
        if (onBind == null) {
            return false;
        }
        bound.put(connection, component);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!bound.containsKey(connection)) return;  // unbound in the meantime
            IBinder binder = onBind.apply(intent);
            if (binder == null) {
                connection.onNullBinding(component);
            } else {
                connection.onServiceConnected(component, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (bound.remove(connection) == null) {
            super.unbindService(connection);
        }
    }
}
