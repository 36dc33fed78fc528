/*
 * Lets the user choose the password that protects a key backup: either reuse the saved password or
 * type a new one twice. initializeViews first checks canReusePasswordForBackup() to decide whether
 * to offer the same/different choice. It then wires the masked fields, the Next, Skip and details
 * actions, and an observer on the view model's error text. Next validates locally, then passes the
 * chosen password to checkValue. Errors that come back through getErrorText() update the label and
 * both field backgrounds, while Skip posts state 16 without asking for any password.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.lorravel.app.R;
import ru.lorravel.app.databinding.FragmentKeyBackupBinding;
import ru.lorravel.app.mvvm.viewmodels.RegistrationViewModel;
import ru.lorravel.app.utils.ViewEditor;

/**
 * Oversees the creation of key backup
 */
public class KeyBackupFragment
    extends AbstractPayControlFragment<FragmentKeyBackupBinding, RegistrationViewModel> {

  /**
   * Returns views that will be customized if view customization is used
   */
  @Override
  public View[] getCustomizableViews() {
    // The Skip button, the radio layouts and the text labels beside the radios are not in this
    // list.
    return new View[]{
        mBinding.editTextEnterValue,
        mBinding.editTextRepeatValue,
        mBinding.labelEnterValueError,
        mBinding.buttonNext,
        mBinding.radioButtonDifferentPassword,
        mBinding.radioButtonSamePassword,
        mBinding.imageMoreDetails,
    };
  }

  @Override
  protected FragmentKeyBackupBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    // The root is inflated with container for its layout params but is not attached to it here.
    return FragmentKeyBackupBinding.inflate(inflater, container,  false);
  }

  @Override
  protected void initializeViews() {
    // When reuse is not allowed, the choice is hidden and the password fields are shown for good.
    // Unchecking the same-password radio makes the Next handler always take the typed-password
    // branch.
    if (!mViewModel.canReusePasswordForBackup()) {
      mBinding.radioButtonSamePassword.setChecked(false);
      mBinding.layoutRadioSamePassword.setVisibility(View.GONE);
      mBinding.layoutRadioDifferentPassword.setVisibility(View.GONE);
      mBinding.layoutPasswords.setVisibility(View.VISIBLE);
    } else {
      mBinding.layoutRadioSamePassword.setVisibility(View.VISIBLE);
      mBinding.layoutRadioDifferentPassword.setVisibility(View.VISIBLE);
      // INVISIBLE rather than GONE keeps the space of the password block, so switching radios does
      // not move the views below it. In this branch the initial checked state comes from the
      // layout.
      mBinding.layoutPasswords.setVisibility(View.INVISIBLE);
      // Each radio listener sets both radios explicitly, so exactly one of the pair stays checked
      // after any click.
      mBinding.radioButtonSamePassword.setOnClickListener(v -> {
        ViewEditor.getInstance().registerClick(
            v, "Choose same password for backup and key protection");
        mBinding.radioButtonSamePassword.setChecked(true);
        mBinding.radioButtonDifferentPassword.setChecked(false);
        mBinding.layoutPasswords.setVisibility(View.INVISIBLE);
      });
      // The label forwards to the radio's own listener through performClick, so click logging and
      // the visibility change run the same way.
      mBinding.labelSamePassword.setOnClickListener(v -> {
        mBinding.radioButtonSamePassword.performClick();
      });
      mBinding.radioButtonDifferentPassword.setOnClickListener(v -> {
        ViewEditor.getInstance().registerClick(
            v, "Choose different password for backup and key protection");
        mBinding.radioButtonSamePassword.setChecked(false);
        mBinding.radioButtonDifferentPassword.setChecked(true);
        mBinding.layoutPasswords.setVisibility(View.VISIBLE);
      });
      mBinding.labelDifferentPassword.setOnClickListener(v -> {
        mBinding.radioButtonDifferentPassword.performClick();
      });
    }

    // Both fields are set to masked password input in code, whatever the layout declares.
    mBinding.editTextEnterValue.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    mBinding.editTextRepeatValue.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    mBinding.editTextEnterValue.setTransformationMethod(
        PasswordTransformationMethod.getInstance());
    mBinding.editTextRepeatValue.setTransformationMethod(
        PasswordTransformationMethod.getInstance());

    // sets up actions for buttons
    mBinding.buttonNext.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Button \"Next\" when creating backup");
      try {
        getHostActivity().hideSoftKeyboard();
        // With the same password chosen, the typed fields are ignored. The saved password goes to
        // checkValue, and state 15 is posted in the same click.
        if (mBinding.radioButtonSamePassword.isChecked()) {
          mBinding.labelEnterValueError.setVisibility(View.GONE);
          mViewModel.checkValue(mViewModel.getSavedPassword());
          mViewModel.postState(15);
        } else {
          String password = mBinding.editTextEnterValue.getText().toString();
          String repeatPassword = mBinding.editTextRepeatValue.getText().toString();
          // The empty check runs before the match check, so two empty fields report "required"
          // rather than a mismatch.
          if (password.isEmpty() || repeatPassword.isEmpty()) {
            mBinding.labelEnterValueError.setVisibility(View.VISIBLE);
            mBinding.labelEnterValueError.setText(getString(
                R.string.common_error_password_required));
          } else if (!password.equals(repeatPassword)) {
            mBinding.labelEnterValueError.setVisibility(View.VISIBLE);
            mBinding.labelEnterValueError.setText(getString(
                R.string.common_error_passwords_do_not_match));
          } else {
            mBinding.labelEnterValueError.setVisibility(View.GONE);
            // Only a non-empty matching pair reaches checkValue, and unlike the same-password
            // branch no state is posted here.
            mViewModel.checkValue(password);
          }
        }
      } catch (Exception e){
        // Any exception in the handler, including one from hideSoftKeyboard or checkValue, is only
        // logged. Views changed before the throw keep their new state.
        e("Cannot get data from EditText", e);
      }
    });

    mBinding.buttonSkip.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Button \"Skip\" when creating backup");
      // Skip neither validates the fields nor hides the keyboard before posting the state.
      mViewModel.postState(16);
    });

    mBinding.imageMoreDetails.setOnClickListener(v -> {
      ViewEditor.getInstance().registerClick(v, "Showing instructions for backups");
      // The app name fills both format arguments of the details message.
      getHostActivity().showInstructions(getString(
          R.string.registration_message_backup_details,
          getString(R.string.app_name), getString(R.string.app_name)));
    });

    // setup observers
    mViewModel.getErrorText().observe(getViewLifecycleOwner(), errorText -> {
      // A null or empty error text counts as no error: the label is hidden and both fields get the
      // normal background. Any other text is shown, and both fields are marked together.
      if (errorText != null && !errorText.isEmpty()) {
        mBinding.labelEnterValueError.setVisibility(View.VISIBLE);
        mBinding.labelEnterValueError.setText(errorText);
        mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_error);
        mBinding.editTextRepeatValue.setBackgroundResource(R.drawable.edittext_error);
      } else {
        mBinding.labelEnterValueError.setVisibility(View.GONE);
        mBinding.editTextEnterValue.setBackgroundResource(R.drawable.edittext_active);
        mBinding.editTextRepeatValue.setBackgroundResource(R.drawable.edittext_active);
      }
    });
  }
}
