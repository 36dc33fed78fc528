/*
 * Shows PIN entry progress as a row of dots, and render dims each dot past the filled count. The
 * dot views are collected from a layout group on construction, dropped on detach and collected
 * again on attach.
 */
package ru.lorravel.app.custom_views.pincode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;
import java.util.stream.IntStream;

import ru.lorravel.app.custom_views.CustomViewUtils;
import ru.lorravel.app.databinding.ViewPincodeBinding;

public class PinCodeView extends ConstraintLayout {

    private final ViewPincodeBinding binding = ViewPincodeBinding.inflate(LayoutInflater.from(getContext()), this);
    private List<View> dots;

    @Nullable
    private PinCodeViewState currentViewState;

    public PinCodeView(Context context) {
        super(context);
        dots = CustomViewUtils.groupToList(binding, binding.gDots);
    }

    public PinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dots = CustomViewUtils.groupToList(binding, binding.gDots);
    }

    /**
     * A true state dims the view to 0.2 alpha, and false shows it fully opaque.
     */
    private void alfaIf(final View v, final Boolean state) {
        v.setAlpha(state ? 0.2f : 1f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (dots == null) dots = CustomViewUtils.groupToList(binding, binding.gDots);
    }

    @Override
    protected void onDetachedFromWindow() {
        dots = null;
        super.onDetachedFromWindow();
    }

    /**
     * dots is null while detached, so render must run while attached. With four dots and
     * filledDots 2, dots 0 and 1 stay opaque and dots 2 and 3 are dimmed.
     */
    public void render(final PinCodeViewState viewState) {
        if (viewState.equals(currentViewState)) return;
        this.currentViewState = viewState;
        IntStream.range(0, dots.size())
                .forEach(i -> alfaIf(dots.get(i), i >= viewState.getFilledDots()));
    }
}
