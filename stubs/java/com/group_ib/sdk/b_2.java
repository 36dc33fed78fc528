package com.group_ib.sdk;

/**
 * Stand-in for a helper class of the Group-IB fraud-scoring SDK that the app calls before it
 * configures the SDK; the stand-in SDK has nothing to prepare.
 */
public final class b_2 {
    private b_2() {
    }

    public static void a() {
    }
}
