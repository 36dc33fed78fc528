/*
 * Holds three flags for the keypad view and has no setters; equals and hashCode compare all three
 * flags, which KeyBoardView.render relies on to skip repeated states.
 */
package ru.lorravel.app.custom_views.keyboard;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public final class KeyboardViewState {

    @NotNull
    private Boolean isEnabled = true;

    @NotNull
    private Boolean isClearButtonEnabled = false;

    @NotNull
    private Boolean isBackspaceButtonEnabled = false;

    /**
     * Defaults are keypad enabled, and clear and backspace buttons disabled.
     */
    public KeyboardViewState() {
    }

    /**
     * Arguments must be non-null, since equals calls equals on each field.
     */
    public KeyboardViewState(@NotNull Boolean isEnabled, @NotNull Boolean isClearButtonEnabled, @NotNull Boolean isBackspaceButtonEnabled) {
        this.isEnabled = isEnabled;
        this.isClearButtonEnabled = isClearButtonEnabled;
        this.isBackspaceButtonEnabled = isBackspaceButtonEnabled;
    }


    public @NotNull Boolean getEnabled() {
        return isEnabled;
    }

    public @NotNull Boolean getClearButtonEnabled() {
        return isClearButtonEnabled;
    }

    public @NotNull Boolean getBackspaceButtonEnabled() {
        return isBackspaceButtonEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyboardViewState)) return false;
        KeyboardViewState that = (KeyboardViewState) o;
        // Boxed Booleans are compared with equals rather than ==, so two separately boxed true
        // values still match.
        return isEnabled.equals(that.isEnabled) && isClearButtonEnabled.equals(that.isClearButtonEnabled) && isBackspaceButtonEnabled.equals(that.isBackspaceButtonEnabled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isEnabled, isClearButtonEnabled, isBackspaceButtonEnabled);
    }
}
