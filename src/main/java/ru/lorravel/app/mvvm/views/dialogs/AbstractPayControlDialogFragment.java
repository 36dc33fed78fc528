/*
 * Base for the app's full-screen dialogs: onCreateDialog inflates the subclass's binding, fetches
 * the view model shared with the host activity, lets the subclass fill its views, applies the
 * current theme to the subclass's customizable views, and puts the layout in a titleless,
 * transparent window. Subclasses must supply getViewBinding and may override initializeViews and
 * getCustomizableViews, which can rely on mBinding and mViewModel being set by then. Logging calls
 * are forwarded to LoggerDefaults with this dialog as the source.
 */
package ru.lorravel.app.mvvm.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewbinding.ViewBinding;

import logging.LoggerDefaults;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.CustomizableViews;
import ru.lorravel.app.appearance.Customizable;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.mvvm.views.activities.AbstractPayControlActivity;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.v5.utils.SdkError;

public abstract class AbstractPayControlDialogFragment<BINDING extends ViewBinding, VIEW_MODEL extends AbstractPayControlViewModel> extends DialogFragment implements Logger, Customizable
{
    /**
     * Both fields are assigned in onCreateDialog and are null before it runs.
     */
    BINDING mBinding;
    VIEW_MODEL mViewModel;

    /**
     * Notified only on cancel, not on dismiss.
     */
    private DialogInterface mListener;

    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    @Override
    public View[] getCustomizableViews() {
        return CustomizableViews.getViews(this);
    }

    protected abstract BINDING getViewBinding(LayoutInflater inflater);

    /**
     * The cast to the activity class is checked at runtime, so a host that is not an
     * AbstractPayControlActivity gives null after logging; the VIEW_MODEL type argument itself is
     * never checked.
     */
    @SuppressWarnings("unchecked")
    public AbstractPayControlActivity<?, VIEW_MODEL> getHostActivity() {
        try {
            return (AbstractPayControlActivity<?, VIEW_MODEL>) getActivity();
        } catch (ClassCastException exc) {
            e("Caught exception while casting FragmentActivity to PayControlActivity<?, VIEW_MODEL>", exc);
            return null;
        }
    }

    protected void initializeViews() {
        i("Default implementation of initializeViews() - nothing is done");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.StyleFragmentDialog);

        mBinding = getViewBinding(getActivity().getLayoutInflater());
        // The provider is keyed on the activity, so the dialog receives the same view model
        // instance that the activity and its other fragments get for that class.
        mViewModel = new ViewModelProvider(requireActivity()).get(getHostActivity().getViewModelClass());
        View view = mBinding.getRoot();
        // This must follow the two assignments above because subclasses read both, and theming
        // comes after it so getCustomizableViews can pick views based on the state initializeViews
        // set up.
        initializeViews();

        ThemesManager.getInstance().applyTheme(getHostActivity(), getCustomizableViews());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        if(dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.colorDialogTransparent);
            // A transparent background and MATCH_PARENT in both directions let the layout itself
            // draw over the whole screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    public void setListener(DialogInterface listener) {
        mListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(mListener != null)
            mListener.cancel();
    }

    /**
     * Any exception from dismiss is logged and swallowed, so click handlers and observers can call
     * this without guarding it.
     */
    public void tryDismiss() {
        ms("tryDismiss()");
        try {
            dismiss();
        } catch (Exception exc) {
            e("Exception caught dismissing the dialog", exc);
        }
    }

    @Override
    public void d(String text) {
        LoggerDefaults.d(this, text);
    }

    @Override
    public void e(String text) {
        LoggerDefaults.e(this, text);
    }

    @Override
    public void i(String text) {
        LoggerDefaults.i(this, text);
    }

    @Override
    public void mf(String text) {
        LoggerDefaults.mf(this, text);
    }

    @Override
    public void ms(String text) {
        LoggerDefaults.ms(this, text);
    }

    @Override
    public void v(String text) {
        LoggerDefaults.v(this, text);
    }

    @Override
    public void w(String text) {
        LoggerDefaults.w(this, text);
    }

    @Override
    public void e(String text, Throwable exception) {
        LoggerDefaults.e(this, text, exception);
    }

    @Override
    public void w(String text, Throwable exception) {
        LoggerDefaults.w(this, text, exception);
    }

    @Override
    public void e(SdkError error) {
        LoggerDefaults.e(this, error);
    }
}
