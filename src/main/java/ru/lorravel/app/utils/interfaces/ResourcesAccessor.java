package ru.lorravel.app.utils.interfaces;

import android.content.Context;
import android.content.res.Resources;

import resources.ResourcesAccessorKt;

/**
 * Access to the application's context and resources from classes that have no context of their
 * own. {@link ResourcesAccessorKt#init} must have run (the application does it in onCreate).
 */
public interface ResourcesAccessor {
    default Context getContext() {
        return ResourcesAccessorKt.getContext(this);
    }

    default Resources getResources() {
        return ResourcesAccessorKt.getResources(this);
    }

    default String getString(int id, Object... formatArgs) {
        return ResourcesAccessorKt.getString(this, id, formatArgs);
    }

    default String getQuantityString(int id, int quantity) {
        return ResourcesAccessorKt.getQuantityString(this, id, quantity);
    }

    default float getDimension(int id) {
        return ResourcesAccessorKt.getDimension(this, id);
    }

    default boolean isOnline() {
        return ResourcesAccessorKt.isOnline(this);
    }
}
