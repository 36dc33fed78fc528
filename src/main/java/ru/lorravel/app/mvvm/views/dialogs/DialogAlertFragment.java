/*
 * Shows the extended message currently held by the view model as an alert with an optional title,
 * a message with clickable links, primary and secondary buttons and a checkbox. The message
 * chooses between a regular and an explicit button layout, and getCustomizableViews mirrors that
 * choice so theming reaches the primary button that is visible. Handlers for configured actions
 * dismiss the dialog and clear the message before running its callbacks.
 */
package ru.lorravel.app.mvvm.views.dialogs;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.DialogAlertBinding;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;
import ru.lorravel.app.utils.ViewEditor;

public class DialogAlertFragment<VIEW_MODEL extends AbstractPayControlViewModel> extends AbstractPayControlDialogFragment<DialogAlertBinding, VIEW_MODEL> {
    /**
     * A null message yields no views to theme, matching initializeViews, which dismisses in that
     * case.
     */
    @Override public View[] getCustomizableViews() {
        ExtendedInfo info = mViewModel.getExtendedMessage().getValue();

        if(info == null)
            return new View[] {};
        else if(info.isExplicitPrimaryAndSecondaryActionUsed())
            return new View[] {mBinding.actionPrimaryExplicit};
        else
            return  new View[] {mBinding.actionPrimary};
    }

    @Override
    protected DialogAlertBinding getViewBinding(LayoutInflater inflater) {
        return DialogAlertBinding.inflate(inflater);
    }

    @Override
    protected void initializeViews() {
        // The message is read once while the dialog is built, so a later change to it does not
        // alter an open dialog.
        ExtendedInfo info = mViewModel.getExtendedMessage().getValue();
        if(info == null) {
            //there's nothing we could do here...
            tryDismiss();
            return;
        }

        if(info.getTitle() == null)
            mBinding.labelTitle.setVisibility(View.GONE);
        else {
            mBinding.labelTitle.setVisibility(View.VISIBLE);
            mBinding.labelTitle.setText(info.getTitle());
        }

        if(info.getDescription() == null)
            mBinding.labelMessage.setVisibility(View.GONE);
        else {
            mBinding.labelMessage.setVisibility(View.VISIBLE);
            mBinding.labelMessage.setText(info.getDescription());
            // LinkMovementMethod makes links inside the description text respond to taps.
            mBinding.labelMessage.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView primaryAction, secondaryAction;

        // Exactly one of the two button layouts is visible, and primaryAction and secondaryAction
        // point into whichever one is shown so the rest of the method handles both alike.
        if(info.isExplicitPrimaryAndSecondaryActionUsed()) {
            mBinding.layoutActions.setVisibility(View.GONE);
            mBinding.layoutExplicitActions.setVisibility(View.VISIBLE);
            primaryAction = mBinding.actionPrimaryExplicit;
            secondaryAction = mBinding.actionSecondaryExplicit;
        } else {
            mBinding.layoutActions.setVisibility(View.VISIBLE);
            mBinding.layoutExplicitActions.setVisibility(View.GONE);
            primaryAction = mBinding.actionPrimary;
            secondaryAction = mBinding.actionSecondary;
        }

        // Both the action and its text are required; if either is missing, the primary button
        // becomes a plain Close that dismisses without clearing the message or running anything.
        if (info.getAction() != null && info.getActionText() != null) {
            primaryAction.setText(info.getActionText());
            primaryAction.setOnClickListener(v -> {
                ViewEditor.getInstance().registerClick(v, "Performing primary action from AlertDialog");
                tryDismiss();
                // The message is cleared before any callback runs, and the checkbox action, when
                // present and ticked, runs before the main action.
                mViewModel.postExtendedMessage(null);
                if(info.getOnStateCheckedAction() != null && mBinding.checkbox.isChecked())
                    info.getOnStateCheckedAction().run();
                info.getAction().run();
            });
        } else {
            primaryAction.setText(R.string.common_action_close);
            primaryAction.setOnClickListener(v -> {
                ViewEditor.getInstance().registerClick(v, "Dismissing AlertDialog");
                tryDismiss();
            });
        }

        // The checkbox row needs both the action and its text, and tapping the text toggles the
        // checkbox through performClick.
        if(info.getOnStateCheckedAction() != null && info.getOnStateCheckedActionText() != null) {
            mBinding.layoutCheckState.setVisibility(View.VISIBLE);
            mBinding.labelCheckComment.setText(info.getOnStateCheckedActionText());
            mBinding.labelCheckComment.setOnClickListener(v -> mBinding.checkbox.performClick());
        }
        else
            mBinding.layoutCheckState.setVisibility(View.GONE);

        if(info.getAlternativeAction() != null && info.getAlternativeActionText() != null) {
            secondaryAction.setVisibility(View.VISIBLE);
            secondaryAction.setText(info.getAlternativeActionText());
            secondaryAction.setOnClickListener(v -> {
                ViewEditor.getInstance().registerClick(v, "Performing secondary action from AlertDialog");
                tryDismiss();
                mViewModel.postExtendedMessage(null);
                info.getAlternativeAction().run();
            });
        } else
            secondaryAction.setVisibility(View.GONE);

        // The alternative background is a resource id applied to the dialog's root layout.
        if(info.getAlternativeBackground() != null)
            mBinding.alertDialogLayout.setBackgroundResource(info.getAlternativeBackground());
    }
}
