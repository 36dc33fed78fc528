/*
 * Provides a lazily created shared helper that styles views and drives a three-choice actions pane
 * with postpone, confirm and decline items. initializeActionsPane pads the outer items, wires
 * click and touch listeners, then makes a first selection without animation. Every selection path
 * ends in setAction, which posts its work to the pane's queue, restyles the labels and icon tints,
 * scrolls the pane by an offset derived from the chosen item and notifies the listener. Other
 * helpers toggle an image's active look, tint a text field's cursor through reflection and log
 * clicks. The interface overrides forward to the default methods of the logging and resource
 * interfaces.
 */
package ru.lorravel.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.IncludeActionsPaneBinding;
import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.Operation;
import tech.brisavik.sdk.core.Transaction;

public class ViewEditor implements Logger, ResourcesAccessor {

    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    private static ViewEditor sInstance = null;

    private ViewEditor() {}

    /**
     * Creates the instance only when the field is still null, so callers share one object.
     */
    public static ViewEditor getInstance() {
        return sInstance == null ? sInstance = new ViewEditor() : sInstance;
    }

    /**
     * Sets up the pane once per binding. Listener l is captured by every handler and receives each
     * later selection. Any exception thrown during setup is logged and swallowed, so the pane may
     * be left partly wired.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initializeActionsPane(AppCompatActivity activity,
                                     IncludeActionsPaneBinding binding,
                                     OperationType initiallySetAction,
                                     OnActionChosenListener l)
    {
        try {
            ms("prepareActionsPane()");
            d("Passed action type: " + initiallySetAction);

            // Widths are read at call time; a view that has not been laid out yet reports 0, and
            // the padding below is then computed from zeros.
            final int paneWidth = binding.actionsPane.getWidth();
            final int postponeWidth = binding.actionPostpone.getWidth();
            final int confirmWidth = binding.actionConfirm.getWidth();
            final int declineWidth = binding.actionDecline.getWidth();

            d("Actions pane width: " + paneWidth);
            d("Postpone action width: " + postponeWidth);
            d("Confirm action width: " + confirmWidth);
            d("Decline action width: " + declineWidth);

            // Left padding of postpone becomes half of the pane's spare width, for example (1000 -
            // 200) / 2 = 400 for a 1000-wide pane and a 200-wide item.
            binding.actionPostpone.setPadding((paneWidth - postponeWidth) / 2,
                    binding.actionPostpone.getPaddingTop(),
                    binding.actionPostpone.getPaddingRight(),
                    binding.actionPostpone.getPaddingBottom());

            // Same arithmetic as above, but applied to decline's right padding, so the outer items
            // get space on their outer sides.
            binding.actionDecline.setPadding(binding.actionDecline.getPaddingLeft(),
                    binding.actionDecline.getPaddingTop(),
                    (paneWidth - declineWidth) / 2,
                    binding.actionDecline.getPaddingBottom());

            // Each click logs the enum name as the click source, then selects the matching action
            // with animation.
            binding.actionConfirm.setOnClickListener(v -> {
                registerClick(v, OperationType.OPERATION_TYPE_CONFIRM.name());
                setAction(activity, binding, OperationType.OPERATION_TYPE_CONFIRM, l, true);
            });

            binding.actionDecline.setOnClickListener(v -> {
                registerClick(v, OperationType.OPERATION_TYPE_DECLINE.name());
                setAction(activity, binding, OperationType.OPERATION_TYPE_DECLINE, l, true);
            });

            binding.actionPostpone.setOnClickListener(v -> {
                registerClick(v, OperationType.OPERATION_TYPE_POSTPONE.name());
                setAction(activity, binding, OperationType.OPERATION_TYPE_POSTPONE, l, true);
            });

            // On finger lift the pane picks an action from where the outer items now sit relative
            // to the pane's midpoint. Postpone is tested first, then decline, with confirm as the
            // fallback.
            binding.actionsPane.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    final int halfPaneWindowWidth = binding.actionsPane.getWidth() / 2;

                    int[] actionsPaneCoordinates = {0, 0};
                    binding.actionsPane.getLocationOnScreen(actionsPaneCoordinates);

                    int[] postponeCoordinates = {0, 0};
                    binding.actionPostpone.getLocationOnScreen(postponeCoordinates);
                    // Postpone's right edge measured from the pane's left edge on screen. For
                    // example, an offset of 100 plus a width of 450 gives 550, which is at least
                    // half of a 1000-wide pane (500), so postpone is chosen.
                    final int rightCornerOffset = (postponeCoordinates[0] - actionsPaneCoordinates[0]) +
                            binding.actionPostpone.getWidth();
                    d("Right corner offset of postpone: " + rightCornerOffset);
                    if (rightCornerOffset >= halfPaneWindowWidth) {
                        setAction(activity, binding, OperationType.OPERATION_TYPE_POSTPONE, l, true);
                        return true;
                    }

                    int[] declineCoordinates = {0, 0};
                    binding.actionDecline.getLocationOnScreen(declineCoordinates);
                    // Decline's left edge relative to the pane; if it has reached the midpoint or
                    // further left, decline wins.
                    final int leftCornerOffset = declineCoordinates[0] - actionsPaneCoordinates[0];
                    d("Left corner offset of postpone: " + leftCornerOffset);
                    if (leftCornerOffset <= halfPaneWindowWidth) {
                        setAction(activity, binding, OperationType.OPERATION_TYPE_DECLINE, l, true);
                        return true;
                    }

                    // Neither outer item crosses the midpoint, so the middle item is selected.
                    setAction(activity, binding, OperationType.OPERATION_TYPE_CONFIRM, l, true);
                    return true;
                }
                // Touches other than the lift are not consumed, so the pane still receives and
                // handles them.
                return false;
            });

            // The initial selection jumps without animation and still notifies l, so the listener
            // fires once during setup.
            setAction(activity, binding, initiallySetAction, l, false); // initializing state
        } catch (Exception e) {
            e("Caught exception while initializing actions pane", e);
        }
    }

    /**
     * Undoes both changes made by makeImageInactive: full opacity and no color filter.
     */
    public void makeImageActive(ImageView iv) {
        iv.setAlpha(1f);
        iv.clearColorFilter();
    }

    /**
     * SRC_IN paints the image's opaque pixels in the gray color, and 0.7 alpha dims it further;
     * failures are logged only.
     */
    public void makeImageInactive(AppCompatActivity activity, ImageView iv) {
        try {
            Resources r = activity.getResources();
            iv.setColorFilter(new PorterDuffColorFilter(
                    r.getColor(R.color.colorGray3),
                    PorterDuff.Mode.SRC_IN
            ));
            iv.setAlpha(0.7f);
        } catch (Exception e) {
            e("Caught exception while making icon inactive", e);
        }
    }

    /**
     * Runs through post so the widths it reads are taken after pending layout work. The bold label
     * and the accent-tinted icon mark the chosen item, while the other two get the default
     * typeface and gray. smoothly selects an animated or an instant scroll.
     */
    private void setAction(AppCompatActivity activity,
                           IncludeActionsPaneBinding binding,
                           OperationType action, OnActionChosenListener l,
                           boolean smoothly)
    {
        // Let event setup all elements' layout parameters before
        // validating them
        binding.actionsPane.post(() -> {
            // The switch has no default case; an action other than these three leaves xOffset at 0
            // and changes no styles.
            int xOffset = 0;
            final Resources r = binding.getRoot().getContext().getResources();
            final int paneWidth = binding.actionsPane.getWidth();

            d("Setting action to: " + action + "; smoothly = " + smoothly);

            switch (action) {
                case OPERATION_TYPE_CONFIRM: {
                    binding.labelActionConfirm.setTypeface(Typeface.DEFAULT_BOLD);
                    binding.labelActionDecline.setTypeface(Typeface.DEFAULT);
                    binding.labelActionPostpone.setTypeface(Typeface.DEFAULT);

                    setIconBackgroundColor(binding.imageActionConfirm,
                            ThemesManager
                                    .getInstance()
                                    .getColor(activity, Theme.Colours.accentColor));
                    setIconBackgroundColor(binding.imageActionDecline,
                            r.getColor(R.color.colorGray2));
                    setIconBackgroundColor(binding.imageActionPostpone,
                            r.getColor(R.color.colorGray2));

                    // Offset of the middle of confirm measured from the pane's content start. For
                    // example, postpone width 600, confirm padding 0 and width 200 give 600 + 200
                    // / 2 = 700.
                    xOffset = binding.actionPostpone.getWidth() +
                            (binding.actionConfirm.getPaddingLeft() + binding.actionConfirm.getWidth()) / 2;
                    break;
                }

                case OPERATION_TYPE_DECLINE: {
                    binding.labelActionConfirm.setTypeface(Typeface.DEFAULT);
                    binding.labelActionDecline.setTypeface(Typeface.DEFAULT_BOLD);
                    binding.labelActionPostpone.setTypeface(Typeface.DEFAULT);

                    setIconBackgroundColor(binding.imageActionConfirm,
                            r.getColor(R.color.colorGray2));
                    setIconBackgroundColor(binding.imageActionDecline,
                            ThemesManager
                                    .getInstance()
                                    .getColor(activity, Theme.Colours.declineButton));
                    setIconBackgroundColor(binding.imageActionPostpone,
                            r.getColor(R.color.colorGray2));

                    // Skips past postpone and the whole of confirm, including its left padding,
                    // then adds half of decline's width plus padding.
                    xOffset = binding.actionPostpone.getWidth() +
                            binding.actionConfirm.getWidth() +
                            binding.actionConfirm.getPaddingLeft() +
                            (binding.actionDecline.getWidth() + binding.actionDecline.getPaddingLeft()) / 2;
                    break;
                }

                case OPERATION_TYPE_POSTPONE: {
                    binding.labelActionConfirm.setTypeface(Typeface.DEFAULT);
                    binding.labelActionDecline.setTypeface(Typeface.DEFAULT);
                    binding.labelActionPostpone.setTypeface(Typeface.DEFAULT_BOLD);

                    setIconBackgroundColor(binding.imageActionConfirm,
                            r.getColor(R.color.colorGray2));
                    setIconBackgroundColor(binding.imageActionDecline,
                            r.getColor(R.color.colorGray2));
                    setIconBackgroundColor(binding.imageActionPostpone,
                            r.getColor(R.color.colorGray3));

                    // Postpone uses half the pane width, so the scroll computed below becomes 0.
                    xOffset = paneWidth / 2;
                    break;
                }
            }

            // Distance between the pane's midpoint and the item's offset. Math.abs keeps it
            // non-negative, for example |500 - 700| = 200.
            int absXOffset = Math.abs((paneWidth / 2) - xOffset);

            if (smoothly) {
                binding.actionsPane.smoothScrollTo(absXOffset, 0);
            } else {
                binding.actionsPane.scrollTo(absXOffset, 0);
            }

            // Called after the scroll is requested, for every selection including the initial one.
            l.chosen(action);
        });
    }

    /**
     * A single-color state list applies the same tint in every view state.
     */
    private void setIconBackgroundColor(ImageView iv, int color) {
        iv.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Reads the cursor resource id and the editor object from private fields of TextView, loads
     * that drawable, tints it, then writes it into the editor's cursor field. Any missing field or
     * failed access lands in the catch and leaves the cursor unchanged.
     */
    public void setCursorColor(EditText editText, int color) {
        try {
            Field mCursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableResField.setAccessible(true);
            int mCursorDrawableRes = mCursorDrawableResField.getInt(editText);

            Field mEditorField = TextView.class.getDeclaredField("mEditor");
            mEditorField.setAccessible(true);
            Object mEditor = mEditorField.get(editText);

            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The same tinted drawable instance fills both slots of the array.
            Drawable[] drawables = {drawable, drawable};

            Field mCursorDrawableField = mEditor.getClass().getDeclaredField("mCursorDrawable");
            mCursorDrawableField.setAccessible(true);
            mCursorDrawableField.set(mEditor, drawables);
        } catch (Exception e) {
            // Only the message is logged here, without the caught exception.
            e("Caught exception trying to change cursor color");
        }
    }

    //
    // Interface implementations
    //

    @Override
    public String tag() {
        // Each override in this block forwards to the default method of Logger or
        // ResourcesAccessor and adds no behavior of its own.
        return Logger.super.tag();
    }

    @Override
    public Context getContext() {
        return ResourcesAccessor.super.getContext();
    }

    @Override
    public Resources getResources() {
        return ResourcesAccessor.super.getResources();
    }

    @Override
    public String getString(int resId, Object... args) {
        return ResourcesAccessor.super.getString(resId, args);
    }

    @Override
    public String getQuantityString(int resId, int quantity) {
        return ResourcesAccessor.super.getQuantityString(resId, quantity);
    }

    @Override
    public float getDimension(int resId) {
        return ResourcesAccessor.super.getDimension(resId);
    }

    @Override
    public boolean isOnline() {
        return ResourcesAccessor.super.isOnline();
    }

    @Override
    public void v(String message) {
        Logger.super.v(message);
    }

    @Override
    public void d(String message) {
        Logger.super.d(message);
    }

    @Override
    public void i(String message) {
        Logger.super.i(message);
    }

    @Override
    public void w(String message) {
        Logger.super.w(message);
    }

    @Override
    public void e(String message) {
        Logger.super.e(message);
    }

    @Override
    public void w(String message, Throwable e) {
        Logger.super.w(message, e);
    }

    @Override
    public void e(String message, Throwable e) {
        Logger.super.e(message, e);
    }

    @Override
    public void e(tech.brisavik.sdk.v5.utils.SdkError error) {
        Logger.super.e(error);
    }

    @Override
    public void mf(String methodName) {
        Logger.super.mf(methodName);
    }

    @Override
    public void ms(String methodName) {
        Logger.super.ms(methodName);
    }

    /**
     * Receives every action chosen through setAction, from clicks, touch release and the initial
     * setup alike.
     */
    public interface OnActionChosenListener {
        void chosen(OperationType action);
    }

    /**
     * Builds one warning-level log line describing the clicked view and its subject. Any exception
     * is logged and swallowed, so logging never interrupts the click handler.
     */
    public void registerClick(View view, Object source) {
        try {
            // The tag is cast to String; a tag of another type throws here and is only logged.
            final String tag = (String) view.getTag();

            String interpretation = null;

            // CheckBox and RadioButton are tested before TextView because both are TextView
            // subclasses, so their checked state is logged instead of their text.
            if (view instanceof CheckBox) {
                boolean checked = ((CheckBox) view).isChecked();
                interpretation = checked ? "checked" : "unchecked";

            } else if (view instanceof RadioButton) {
                boolean checked = ((RadioButton) view).isChecked();
                interpretation = checked ? "checked" : "unchecked";
            } else if (view instanceof TextView) {
                interpretation = ((TextView) view).getText().toString();
            }

            // Known entity types are described by kind and id. A String source is used as is,
            // anything else through toString(), and a null source stays null and appears as "null"
            // in the log.
            String sourceClass = null;
            if (source != null) {
                if (source instanceof PCUser) {
                    PCUser u = (PCUser) source;
                    sourceClass = "PCUser " + u.getUserId();
                } else if (source instanceof Transaction) {
                    Transaction t = (Transaction) source;
                    sourceClass = "PCTransaction " + t.getId();
                } else if (source instanceof Operation) {
                    Operation o = (Operation) source;
                    sourceClass = "PCOperation " + o.getId();
                } else if (source instanceof String) {
                    sourceClass = (String) source;
                } else {
                    sourceClass = source.toString();
                }
            }

            // Logs the view's class name, id, hash code, tag, interpretation and source, for
            // example "#clicked CheckBox/…/… [tag@checked] sbj=…".
            w("#clicked " + view.getClass().getSimpleName() + "/" +
                    view.getId() + "/" + view.hashCode() + " [" + tag + "@" +
                    interpretation + "] sbj=" + sourceClass);
        } catch (Exception e) {
            e("Caught exception registering a click", e);
        }
    }
}
