package com.group_ib.sdk;

import android.app.Application;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Group-IB fraud-scoring SDK (a vendor AAR that no registry serves). It keeps what
 * the app configures (target URL, customer id, capabilities, attributes, session id) and whether it
 * runs; it collects and sends nothing. Member names are the ones the app calls.
 */
public class MobileSdk {
    public enum Capability {
        LocationCapability,
        AccessPointsCollectionCapability,
        CellsCollectionCapability
    }

    private static MobileSdk sInstance;

    private final Application application;
    private final Set<Capability> capabilities = EnumSet.noneOf(Capability.class);
    private final Map<String, String> attributes = new HashMap<>();
    private int logLevel;
    private String targetUrl;
    private String customerId;
    private String sessionId;
    private boolean running;

    private MobileSdk(Application application) {
        this.application = application;
    }

    /** Drops the instance made before, if any. */
    public static void f() {
        if (sInstance != null) {
            sInstance.q();
        }
        sInstance = null;
    }

    /** The instance for the application. */
    public static synchronized MobileSdk g(Application application) {
        if (sInstance == null) {
            sInstance = new MobileSdk(application);
        }
        return sInstance;
    }

    /** Log level. */
    public MobileSdk m(int level) {
        logLevel = level;
        return this;
    }

    /** Target URL. */
    public MobileSdk o(String url) {
        targetUrl = url;
        return this;
    }

    /** Customer id. */
    public MobileSdk l(String id) {
        customerId = id;
        return this;
    }

    /** Enables a capability. */
    public MobileSdk e(Capability capability) {
        capabilities.add(capability);
        return this;
    }

    /** Sets an attribute. */
    public MobileSdk j(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    /** Session id. */
    public MobileSdk n(String id) {
        sessionId = id;
        return this;
    }

    /** Starts. */
    public void h() {
        running = true;
    }

    /** Stops. */
    public void q() {
        running = false;
    }
}
