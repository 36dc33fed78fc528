/*
 * Callback that receives the text of the number key the user tapped.
 */
package ru.lorravel.app.custom_views.keyboard;

@FunctionalInterface
public interface OnKeypadButtonClicked {
    void keyClicked(String key);
}
