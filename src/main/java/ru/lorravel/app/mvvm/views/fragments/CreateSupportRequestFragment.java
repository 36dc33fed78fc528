/*
 * Lets the user type a support request and send it with logs through the view model's sendLogs.
 * Next is enabled only once the text reaches 20 characters. The view model emits email Intents on
 * emailIntentHandler, which are launched through a result launcher registered in onAttach. Each
 * result goes to an EmailContainerManager built with both email containers and the isNotDialog
 * flag, which is false until the fragment has first been stopped.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;

import ru.lorravel.app.databinding.FragmentCreateSupportRequestBinding;
import ru.lorravel.app.mvvm.viewmodels.support_request.EmailContainerHandler;
import ru.lorravel.app.mvvm.viewmodels.support_request.SupportRequestViewModel;
import ru.lorravel.app.utils.ViewEditor;

public class CreateSupportRequestFragment extends
        AbstractPayControlFragment<FragmentCreateSupportRequestBinding, SupportRequestViewModel> {
    /**
     * Read at the time each email result arrives, so it reflects whether onStop has run since
     * attach.
     */
    private Boolean isNotDialog = false;


    /**
     * Registered in onAttach, before the view exists, so it is ready by the time initializeViews
     * subscribes to it.
     */
    private ActivityResultLauncher<Intent> emailListener;



    @Override
    public View[] getCustomizableViews() {
        return new View[] {
                mBinding.editTextEnterValue,
                mBinding.buttonNext
        };
    }

    @Override
    protected void initializeViews() {

        mBinding.buttonNext.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick(view, "Button \"Next\" after entering value");
            getHostActivity().hideSoftKeyboard();
            mViewModel.sendLogs(mBinding.editTextEnterValue.getText().toString());
        });

        mBinding.editTextEnterValue.addTextChangedListener(new SupportRequestTextWatcher(this));

        // The success button leaves the screen through the activity's back handling.
        mBinding.buttonSuccess.setOnClickListener(view ->
                requireActivity().onBackPressed());

        getHostActivity().openSoftKeyboard(mBinding.editTextEnterValue);

        // The method reference fixes the launcher now, so the registration in onAttach must
        // already have run.
        mViewModel.emailIntentHandler.observe(getViewLifecycleOwner(),emailListener::launch);
    }

    @Override
    protected FragmentCreateSupportRequestBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentCreateSupportRequestBinding.inflate(inflater, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The launcher uses the host activity's result registry rather than the fragment's default
        // one.
        emailListener =
                registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                        requireActivity().getActivityResultRegistry(),
                        result -> {
                            // A new manager is built for each result from the current binding and
                            // the current flag value.
                            new EmailContainerHandler.EmailContainerManager(
                                    this.mBinding.emailContainer,
                                    this.mBinding.successEmailContainer,
                                    isNotDialog).handleResult(result.getResultCode(),result.getData());
                        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // After the first stop, every later email result is handled with the flag set to true.
        isNotDialog = true;
    }

    /** The text change handler of the top-level SupportRequestTextWatcher. */
    static void handleTextChanged(CreateSupportRequestFragment fragment, CharSequence s, int start, int before, int count) {
        new SupportRequestTextWatcher(fragment).onTextChanged(s, start, before, count);
    }

    // Enables the "Next" button once at least 20 characters are entered
    private static class SupportRequestTextWatcher implements TextWatcher {
        /**
         * It keeps the fragment only to reach its binding and toggle Next.
         */
        private SupportRequestTextWatcher(CreateSupportRequestFragment fragment) {
            mFragment = fragment;
        }

        private final CreateSupportRequestFragment mFragment;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A null sequence counts as empty, and length is counted in UTF-16 chars, so 19
            // characters keep Next disabled and 20 enable it.
            String enteredText = s == null ? "" : s.toString();
            mFragment.mBinding.buttonNext.setEnabled(enteredText.length() >= 20);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
