/*
 * Value object carrying how many PIN dots are filled; equality and hash depend only on that count.
 */
package ru.lorravel.app.custom_views.pincode;

import java.util.Objects;

public final class PinCodeViewState {

    private final int filledDots;
    public PinCodeViewState(int filledDots) {
        this.filledDots = filledDots;
    }

    public int getFilledDots() {
        return filledDots;
    }

    /**
     * True only when exactly four dots are filled, so 3 or 5 both give false.
     */
    public boolean isFilledDots() {
        return filledDots == 4;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PinCodeViewState)) return false;
        PinCodeViewState pinCodeViewState = (PinCodeViewState) o;
        return filledDots == pinCodeViewState.filledDots;
    }

    @Override
    public int hashCode() {
        return Objects.hash(filledDots);
    }
}
