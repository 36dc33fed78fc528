/*
 * Keeps key bytes in a static map from long handles to TimestampedData, shared by every caller in
 * the process. putEntry stores bytes; getKeyBytes, getEntry and hasKey read them; removeEntry and
 * removeUserKeys drop them. removeExpired prunes entries by comparing each entry's timestamp with
 * a caller-supplied clock and SyncTimeUtils.timeoutMillis, while persistAll resets every timestamp
 * to a given time.
 */
package tech.brisavik.sdk.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Temporary storage for keys
 */

class KeyCache {
    private static HashMap<Long, TimestampedData> entries = new HashMap<>();

    protected static HashMap<Long, TimestampedData> getEntries() {
        // Hands back a fresh empty map whenever the field is null, so callers never receive null.
        if (null == entries) {
            entries = new HashMap<>();
        }

        return entries;
    }

    protected static void removeExpired(long currentTimestamp) {
        try {
            Set<Long> passwordHandlesToCheck = getEntries().keySet();
            ArrayList<Long> handlesToRemove = new ArrayList<>();
            for (Long currentHandle : passwordHandlesToCheck) {
                TimestampedData timestampedData = getEntries().get(currentHandle);
                // A handle is collected when isExpired is false, meaning its age (currentTimestamp
                // minus the stored timestamp) is at least timeoutMillis: with timeout T, an entry
                // stamped at t is collected once the clock reaches t + T. Handles mapped to null
                // are never collected.
                if (timestampedData != null && !isExpired(timestampedData, currentTimestamp)) {
                    handlesToRemove.add(currentHandle);
                }
            }
            //removal must happen outside of the iteration over the key set
            for (Long currentHandle : handlesToRemove) {
                removeEntry(currentHandle);
            }
        } catch (Exception e) {
            PcLogger.error("HandleHelper", "Caught exception while checking keys", e);
        }
    }

    protected static void putEntry(long handle, byte[] keys) {
        getEntries().put(handle, new TimestampedData(keys));
    }

    protected static void removeUserKeys(PCUser user) {
        // Drops both the password and the credentials handle; HashMap.remove on an absent key does
        // nothing, so a user with only one cached entry is fine.
        getEntries().remove(user.passwordHandle);
        getEntries().remove(user.credentialsHandle);
    }

    //true while the entry is still within the timeout
    private static boolean isExpired(TimestampedData timestampedData, long currentTimestamp) {
        return timestampedData != null && (currentTimestamp - timestampedData.getTimestamp() < SyncTimeUtils.timeoutMillis);
    }

    protected static byte[] copyRange(byte source[], int from, int to) {
        // Arrays.copyOfRange takes from inclusive and to exclusive, so (0, len/2) and (len/2, len)
        // split an array in two. For an odd length, the extra byte goes to the second half.
        return source == null ? null : Arrays.copyOfRange(source, from, to);
    }

    protected static byte[] getKeyBytes(long handle) {
        // Returns null both for an unknown handle and for an entry whose data is null.
        return getEntries().containsKey(handle) ?
                getEntries().get(handle).getData() : null;
    }

    protected static TimestampedData getEntry(long handle) {
        return (TimestampedData) getEntries().get(handle);
    }

    protected static boolean hasKey(long handle) {
        TimestampedData data = getEntry(handle);
        return data != null && data.getData() != null;
    }

    protected static void removeEntry(long handle) {
        getEntries().remove(handle);
    }

    protected static void persistAll(long currentTimestamp) {
        try {
            // Setting every timestamp to currentTimestamp restarts each entry's age, so
            // removeExpired measures from this moment.
            for (Long handle : getEntries().keySet())
                getEntries().get(handle).setTimestamp(currentTimestamp);
        } catch (Exception e) {
            PcLogger.error("HandleHelper", "Caught exception while saving keys", e);
        }
    }
}
