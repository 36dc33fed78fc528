package com.elvevan.android.push_lite.repo.push.local.messages.idsstorage;

import java.util.Set;

/**
 * A stored set of message ids.
 */
public interface IdsStorage {
    void addId(String messageId);

    /** Some stored id, or "" when there is none. */
    String getNextId();

    Set<String> getAllIds();

    void addIdsSet(Set<String> messageIds);

    void removeId(String messageId);

    void removeIds(Set<String> messageIds);

    void removeAllIds();
}
