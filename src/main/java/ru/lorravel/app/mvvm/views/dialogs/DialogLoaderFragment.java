/*
 * Progress dialog that shows the status and progress text of the view model's current live
 * process, and switches to a success image with the finished process's message when showSuccess is
 * called. Callers refresh the text through updateData. Both methods read the view model at call
 * time and need the binding built in onCreateDialog.
 */
package ru.lorravel.app.mvvm.views.dialogs;

import android.view.LayoutInflater;
import android.view.View;

import ru.lorravel.app.databinding.DialogLoaderBinding;
import ru.lorravel.app.mvvm.viewmodels.AbstractPayControlViewModel;

public class DialogLoaderFragment<VIEW_MODEL extends AbstractPayControlViewModel> extends AbstractPayControlDialogFragment<DialogLoaderBinding, VIEW_MODEL> {
    @Override public View[] getCustomizableViews() {
        // Both the spinner and the success image are themed because either one may be visible.
        return new View[] {mBinding.progressBar, mBinding.progressSuccessImage};
    }

    @Override
    protected DialogLoaderBinding getViewBinding(LayoutInflater inflater) {
        return DialogLoaderBinding.inflate(inflater);
    }

    @Override
    protected void initializeViews() {
        mBinding.progressSuccessImage.setVisibility(View.GONE);
        mBinding.progressBar.setVisibility(View.VISIBLE);
        updateData();
    }

    public void showSuccess() {
        ms("showSuccess()");
        mBinding.progressSuccessImage.setVisibility(View.VISIBLE);
        mBinding.progressBar.setVisibility(View.GONE);

        AbstractPayControlViewModel.LiveProcessResults results = mViewModel.getCurrentFinishedLiveProcess().getValue();
        // With no finished results, the success image has already replaced the spinner, but the
        // earlier status and progress text stay as they were.
        if(results == null) {
            d("Nothing to show");
            return;
        }

        String status = results.message;

        if(status == null)
            mBinding.statusText.setVisibility(View.GONE);
        else {
            mBinding.statusText.setVisibility(View.VISIBLE);
            mBinding.statusText.setText(status);
        }

        mBinding.progressText.setVisibility(View.GONE);
    }

    public void updateData() {
        ms("updateData()");
        AbstractPayControlViewModel.LiveProcess process = mViewModel.getCurrentLiveProcess().getValue();
        if(process == null) {
            d("Nothing to show");
            return;
        }

        // A null field hides its label, so a process with status "Loading" and null
        // progressDetails shows only the status line.
        String status = process.status, progress = process.progressDetails;

        if(status == null)
            mBinding.statusText.setVisibility(View.GONE);
        else {
            mBinding.statusText.setVisibility(View.VISIBLE);
            mBinding.statusText.setText(status);
        }

        if(progress == null)
            mBinding.progressText.setVisibility(View.GONE);
        else {
            mBinding.progressText.setVisibility(View.VISIBLE);
            mBinding.progressText.setText(progress);
        }
    }
}
