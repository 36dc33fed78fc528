/*
 * Callback that KeyBoardView fires when its backspace button is tapped.
 */
package ru.lorravel.app.custom_views.keyboard;

@FunctionalInterface
public interface OnRightButtonClicked {
    void rightClicked();
}
