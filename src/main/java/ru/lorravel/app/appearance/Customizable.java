/*
 * Declares one method through which an implementer exposes an array of Android views.
 */
package ru.lorravel.app.appearance;

import android.view.View;

public interface Customizable {
    View[] getCustomizableViews();
}
