/*
 * Turns the ids that a ConstraintLayout Group references into the matching views under a binding's
 * root, in the group's id order; the class also keeps a lazily made singleton.
 */
package ru.lorravel.app.custom_views;

import android.view.View;

import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class CustomViewUtils {

    private static CustomViewUtils sInstance = null;

    private CustomViewUtils() {
    }

    public static CustomViewUtils getInstance() {
        if (sInstance == null) sInstance = new CustomViewUtils();
        return sInstance;
    }

    /**
     * Each id is looked up with findViewById on the root, and the cast to T is unchecked, so T
     * must fit every referenced view.
     */
    public static <T extends View> List<T> groupToList(final ViewBinding binding, final Group group) {
        return Arrays.stream(group.getReferencedIds())
                        .boxed()
                        .collect(Collectors.toList())
                        .stream().map(id -> (T) binding.getRoot().findViewById(id))
                        .collect(Collectors.toList());
    }
}
