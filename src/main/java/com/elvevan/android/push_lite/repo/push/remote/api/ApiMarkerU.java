/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.elvevan.android.push_lite.repo.push.remote.api;

public final class ApiMarkerU {
}
