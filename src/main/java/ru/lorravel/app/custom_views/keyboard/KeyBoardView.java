/*
 * Hosts an inflated keypad layout and turns taps into callbacks: each number button reports its
 * own text through OnKeypadButtonClicked, and the backspace button calls OnRightButtonClicked.
 * Every constructor runs init after the layout is already inflated into this view, and init
 * collects the keypad views once. render then applies a KeyboardViewState by enabling or disabling
 * those views, and it skips any state equal to the last one applied.
 */
package ru.lorravel.app.custom_views.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import logging.LoggerDefaults;
import ru.lorravel.app.R;
import ru.lorravel.app.custom_views.CustomViewUtils;
import ru.lorravel.app.databinding.ViewKeyboardBinding;
import ru.lorravel.app.utils.interfaces.Logger;
import tech.brisavik.sdk.v5.utils.SdkError;

public class KeyBoardView extends ConstraintLayout implements Logger {

    /**
     * Field initializers run right after super(), so the layout is already inflated into this view
     * when init looks up its groups.
     */
    private final ViewKeyboardBinding binding = ViewKeyboardBinding.inflate(LayoutInflater.from(getContext()), this);
    private List<View> keypad;
    /**
     * Holds the last applied state; it is null before the first render, so the first call never
     * matches and always applies.
     */
    @Nullable
    private KeyboardViewState currentState = null;

    static {
        // Creates the shared CustomViewUtils instance when this class is first loaded.
        CustomViewUtils.getInstance();
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.KeyboardView,
                0,
                0
        );

        // The TypedArray is recycled in finally, so it goes back even if reading an attribute
        // throws.
        try {
            a.getString(0);
        } finally {
            a.recycle();
        }
        keypad = CustomViewUtils.groupToList(binding, binding.gKeypad);
        // Each number button sends its displayed text, so a button showing 7 reports "7". The
        // listener field is read at tap time, so setOnKeypadButtonClicked must be called before
        // the user taps.
        for (final TextView view : CustomViewUtils.<TextView>groupToList(binding, binding.gNumbers)) {
            view.setOnClickListener(e -> onKeypadButtonClicked.keyClicked(view.getText().toString()));
        }
        // Backspace maps to the right-button callback, which likewise must be set before a tap.
        binding.tvBackspace.setOnClickListener(v -> onRightButtonClicked.rightClicked());
    }

    public KeyBoardView(final Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public KeyBoardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public KeyBoardView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    public KeyBoardView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    public void render(final KeyboardViewState viewState) {
        // viewState must be non-null, since equals is called on it.
        if (viewState.equals(currentState)) return;
        this.currentState = viewState;
        // Every view in the keypad group takes the state's enabled flag; the backspace button is
        // then set from its own flag.
        for (final View v : keypad) {
            v.setEnabled(viewState.getEnabled());
        }
        binding.tvBackspace.setEnabled(viewState.getBackspaceButtonEnabled());
    }

    /**
     * The Logger methods below pass this view to the matching LoggerDefaults call.
     */
    @Override
    public void d(final String s) {
        LoggerDefaults.d(this, s);
    }

    @Override
    public void e(final String s) {
        LoggerDefaults.e(this, s);
    }

    @Override
    public void i(final String s) {
        LoggerDefaults.i(this, s);
    }

    @Override
    public void mf(final String s) {
        LoggerDefaults.mf(this, s);
    }

    @Override
    public void ms(final String s) {
        LoggerDefaults.ms(this, s);
    }

    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    @Override
    public void v(final String s) {
        LoggerDefaults.v(this, s);
    }

    @Override
    public void w(final String s) {
        LoggerDefaults.w(this, s);
    }

    @Override
    public void e(final String s, final Throwable e) {
        LoggerDefaults.e(this, s, e);
    }

    @Override
    public void w(final String s, final Throwable e) {
        LoggerDefaults.w(this, s, e);
    }

    @Override
    public void e(final SdkError error) {
        LoggerDefaults.e(this, error);
    }

    private OnKeypadButtonClicked onKeypadButtonClicked;

    public void setOnKeypadButtonClicked(final OnKeypadButtonClicked onKeypadButtonClicked) {
        this.onKeypadButtonClicked = onKeypadButtonClicked;
    }

    private OnLeftButtonClicked onLeftButtonClicked;

    public void setOnLeftButtonClicked(final OnLeftButtonClicked onLeftButtonClicked) {
        this.onLeftButtonClicked = onLeftButtonClicked;
    }

    private OnRightButtonClicked onRightButtonClicked;

    public void setOnRightButtonClicked(final OnRightButtonClicked onRightButtonClicked) {
        this.onRightButtonClicked = onRightButtonClicked;
    }
}
