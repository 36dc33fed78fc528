/*
 * Returns an empty array of views for any argument; the argument is not read.
 */
package ru.lorravel.app.appearance;

import android.view.View;

public final class CustomizableViews {
    public static View[] getViews(Customizable customizable) {
        return new View[0];
    }
}
