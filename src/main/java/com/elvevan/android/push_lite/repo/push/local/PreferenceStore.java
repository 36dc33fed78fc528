package com.elvevan.android.push_lite.repo.push.local;

import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress;

import java.util.Set;

/**
 * What the SDK keeps on the device: its registration, the ids waiting to be reported to the
 * server, sync tokens, and the pushes already handled.
 */
public interface PreferenceStore {
    /** This installation's id, made on first use. */
    String getDeviceUuid();

    void setDeviceUuid(String deviceUuid);

    /** The address the server gave at registration; null before. */
    DeviceAddress getDeviceAddress();

    void setDeviceAddress(DeviceAddress deviceAddress);

    /** The push token last registered. */
    String getLocalPushToken();

    void setLocalPushToken(String localPushToken);

    String getLibVersion();

    void setLibVersion(String libVersion);

    void addUnreadMessageIds(Set<String> messageIds);

    /** Ids read on the device and not yet reported as read. */
    Set<String> getUnreadMessageIds();

    void removeUnreadMessages();

    void addReceivedMessageIds(Set<String> messageIds);

    /** Ids synced and not yet reported as received. */
    Set<String> getReceivedMessageIds();

    void removeReceivedMessages();

    String getSyncToken(String serverId);

    void setSyncToken(String syncToken, String serverId);

    boolean isPushReceived(String serverMessageId);

    void markPushReceived(String serverMessageId);

    boolean isTechnicalPushReceived(String serverMessageId);

    void markTechnicalPushReceived(String serverMessageId);

    boolean containsSessionKey(String sessionKey);

    void addSessionKey(String sessionKey);
}
