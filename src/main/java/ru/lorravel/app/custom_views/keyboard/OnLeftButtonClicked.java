/*
 * Callback for the keypad's left button, taking no arguments.
 */
package ru.lorravel.app.custom_views.keyboard;

@FunctionalInterface
public interface OnLeftButtonClicked {
    void leftClicked();
}
