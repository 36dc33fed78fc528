/*
 * Binds fragment_settings: four action entries and four version labels, all TextViews, under a
 * ScrollView root. inflate builds the tree without letting the inflater attach it, optionally adds
 * it to parent, and hands the root to bind. bind looks each view up by ID and returns a binding
 * only when every one is found. Otherwise it throws a NullPointerException whose message carries
 * the resource name of the failing ID. The fields are final and public, so callers read the views
 * directly and cannot replace them.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ScrollView, so callers get the concrete type without a cast.
   */
  private final ScrollView rootView;

  public final TextView actionAboutApp;

  public final TextView actionBackups;

  public final TextView actionHelp;

  public final TextView actionPrivacyPolicy;

  public final TextView labelAppVersion;

  public final TextView labelKycVersion;

  public final TextView labelRutokenVersion;

  public final TextView labelSdkVersion;

  private FragmentSettingsBinding(ScrollView rootView, TextView actionAboutApp,
      TextView actionBackups, TextView actionHelp, TextView actionPrivacyPolicy,
      TextView labelAppVersion, TextView labelKycVersion,
      TextView labelRutokenVersion, TextView labelSdkVersion) {
    this.rootView = rootView;
    this.actionAboutApp = actionAboutApp;
    this.actionBackups = actionBackups;
    this.actionHelp = actionHelp;
    this.actionPrivacyPolicy = actionPrivacyPolicy;
    this.labelAppVersion = labelAppVersion;
    this.labelKycVersion = labelKycVersion;
    this.labelRutokenVersion = labelRutokenVersion;
    this.labelSdkVersion = labelSdkVersion;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout attributes are not resolved against any container.
   */
  public static FragmentSettingsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentSettingsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build layout params for the
    // root without adding it.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    // If bind throws, the root is already in parent.
    return bind(root);
  }

  public static FragmentSettingsBinding bind(View rootView) {
    // Tracks the ID being looked up so a missing view can be named in the error.
    int id;
    // All eight views are required and are checked in field order. The first missing one stops the
    // lookups and is the only ID reported.
    missingId: {
      id = R.id.action_about_app;
      TextView actionAboutApp = ViewBindings.findChildViewById(rootView, id);
      if (actionAboutApp == null) {
        break missingId;
      }

      id = R.id.action_backups;
      TextView actionBackups = ViewBindings.findChildViewById(rootView, id);
      if (actionBackups == null) {
        break missingId;
      }

      id = R.id.action_help;
      TextView actionHelp = ViewBindings.findChildViewById(rootView, id);
      if (actionHelp == null) {
        break missingId;
      }

      id = R.id.action_privacy_policy;
      TextView actionPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (actionPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.label_app_version;
      TextView labelAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (labelAppVersion == null) {
        break missingId;
      }

      // With label_kyc_version absent, the six earlier lookups pass and this break leaves id set
      // to R.id.label_kyc_version for the message.
      id = R.id.label_kyc_version;
      TextView labelKycVersion = ViewBindings.findChildViewById(rootView, id);
      if (labelKycVersion == null) {
        break missingId;
      }

      id = R.id.label_rutoken_version;
      TextView labelRutokenVersion = ViewBindings.findChildViewById(rootView, id);
      if (labelRutokenVersion == null) {
        break missingId;
      }

      id = R.id.label_sdk_version;
      TextView labelSdkVersion = ViewBindings.findChildViewById(rootView, id);
      if (labelSdkVersion == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a root other than a ScrollView.
      return new FragmentSettingsBinding((ScrollView) rootView, actionAboutApp, actionBackups, actionHelp,
          actionPrivacyPolicy, labelAppVersion, labelKycVersion, labelRutokenVersion,
          labelSdkVersion);
    }
    // getResourceName yields a package:type/entry string, which is appended to the fixed message
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
