package resources;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

/**
 * The bodies of {@link ResourcesAccessor}'s default methods, over the application that
 * {@link #init} stores.
 */
public final class ResourcesAccessorKt {
    private static Application sApplication;

    private ResourcesAccessorKt() {
    }

    public static void init(Application application) {
        sApplication = application;
    }

    public static Context getContext(ResourcesAccessor accessor) {
        return sApplication;
    }

    public static Resources getResources(ResourcesAccessor accessor) {
        return accessor.getContext().getResources();
    }

    public static String getString(ResourcesAccessor accessor, int id, Object... formatArgs) {
        // without arguments the text stays as written: callers format templates such as %1$s themselves
        return formatArgs.length == 0 ? accessor.getResources().getString(id) : accessor.getResources().getString(id, formatArgs);
    }

    /** The quantity is also the format argument, as the plurals' %d expects. */
    public static String getQuantityString(ResourcesAccessor accessor, int id, int quantity) {
        return accessor.getResources().getQuantityString(id, quantity, quantity);
    }

    public static float getDimension(ResourcesAccessor accessor, int id) {
        return accessor.getResources().getDimension(id);
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(ResourcesAccessor accessor) {
        ConnectivityManager manager = (ConnectivityManager) accessor.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
