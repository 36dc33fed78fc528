package tech.brisavik.kyc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tech.brisavik.sdk.core.PayControlSdk;

/**
 * What the KYC SDK needs from the core SDK: its context, the corrected time, whether the device is
 * online, and a store of raw data objects, each under an id and a place name. Deletions are placed
 * first and carried out by performPlacedTasks; an edit task is written when it finishes.
 * The app hands one to KYC.getInstance().init after PayControlSdk.init.
 */
public class PCSDKCore {
    private static final String PREFS_NAME = "tech.brisavik.kyc.objects";

    private final List<String> placedDeletions = new ArrayList<>();

    Context getContext() {
        return PayControlSdk.getContext();
    }

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    long getApproximateTime() {
        return PayControlSdk.getServerTime();
    }

    boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    List<PCObject> getAllObjectsWithPlace(String place) {
        List<PCObject> objects = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            try {
                JSONObject record = new JSONObject((String) entry.getValue());
                if (place.equals(record.optString("place"))) {
                    objects.add(new PCObject(entry.getKey(), record.optString("data")));
                }
            } catch (Exception e) {
                Logger.e("PCSDKCore", "Skipping unreadable object " + entry.getKey(), e);
            }
        }
        return objects;
    }

    PCObjectEditor createObjectEditor(String id) {
        return new PCObjectEditor(id);
    }

    void deleteObject(String id) {
        placedDeletions.add(id);
    }

    void deleteAllObjectsWithKey(String place) {
        for (PCObject object : getAllObjectsWithPlace(place)) {
            placedDeletions.add(object.getId());
        }
    }

    void performPlacedTasks() {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (String id : placedDeletions) {
            editor.remove(id);
        }
        placedDeletions.clear();
        editor.commit();
    }

    /**
     * Writes the object's data and place; result code 0 when it is stored.
     */
    int storeObject(String id, String place, byte[] data) {
        try {
            JSONObject record = new JSONObject();
            record.put("place", place);
            record.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            return getPrefs().edit().putString(id, record.toString()).commit() ? 0 : 1;
        } catch (Exception e) {
            Logger.e("PCSDKCore", "Cannot store object " + id, e);
            return 1;
        }
    }
}
