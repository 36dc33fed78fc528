/*
 * Binds the fragment_choose_kyc_verifier layout to typed references for six required children
 * under a ScrollView root: four action containers, a description label and the layoutVerifiers
 * container. Either inflate overload builds the tree and passes it to bind. bind looks up each
 * child by id, and a failed lookup ends in a NullPointerException naming the first missing id. The
 * private constructor stores the views in final fields, so each instance is tied to exactly one
 * inflated tree.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentChooseKycVerifierBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FrameLayout actionVerifyWithEsia;

  @NonNull
  public final FrameLayout actionVerifyWithFns;

  /**
   * Typed LinearLayout, unlike the three FrameLayout action fields. Code that treats the four
   * actions alike can rely only on their common View or ViewGroup type, and changing this entry's
   * class in the layout means changing this field and its cast in bind.
   */
  @NonNull
  public final LinearLayout actionVerifyWithSberId;

  @NonNull
  public final FrameLayout actionVerifyWithSmev;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final LinearLayout layoutVerifiers;

  private FragmentChooseKycVerifierBinding(@NonNull ScrollView rootView,
      @NonNull FrameLayout actionVerifyWithEsia, @NonNull FrameLayout actionVerifyWithFns,
      @NonNull LinearLayout actionVerifyWithSberId, @NonNull FrameLayout actionVerifyWithSmev,
      @NonNull TextView labelDescription, @NonNull LinearLayout layoutVerifiers) {
    this.rootView = rootView;
    this.actionVerifyWithEsia = actionVerifyWithEsia;
    this.actionVerifyWithFns = actionVerifyWithFns;
    this.actionVerifyWithSberId = actionVerifyWithSberId;
    this.actionVerifyWithSmev = actionVerifyWithSmev;
    this.labelDescription = labelDescription;
    this.layoutVerifiers = layoutVerifiers;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChooseKycVerifierBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, leaving attaching to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChooseKycVerifierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is kept false here so the inflated root itself is returned and can be cast in
    // bind. When the caller asks to attach, the root is added in the next step, which fails on a
    // null parent.
    View root = inflater.inflate(R.layout.fragment_choose_kyc_verifier, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChooseKycVerifierBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order: esia, fns, sber_id, smev, then label_description and
    // layout_verifiers. id is set before each lookup, so the exception reports whichever of these
    // is missing first; if fns and smev are both absent, only fns is named.
    missingId: {
      id = R.id.action_verify_with_esia;
      FrameLayout actionVerifyWithEsia = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.action_verify_with_esia);
      if (actionVerifyWithEsia == null) {
        break missingId;
      }

      id = R.id.action_verify_with_fns;
      FrameLayout actionVerifyWithFns = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.action_verify_with_fns);
      if (actionVerifyWithFns == null) {
        break missingId;
      }

      id = R.id.action_verify_with_sber_id;
      LinearLayout actionVerifyWithSberId = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.action_verify_with_sber_id);
      if (actionVerifyWithSberId == null) {
        break missingId;
      }

      id = R.id.action_verify_with_smev;
      FrameLayout actionVerifyWithSmev = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.action_verify_with_smev);
      if (actionVerifyWithSmev == null) {
        break missingId;
      }

      id = R.id.label_description;
      TextView labelDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_description);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.layout_verifiers;
      LinearLayout layoutVerifiers = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_verifiers);
      if (layoutVerifiers == null) {
        break missingId;
      }

      // Runs only when all six lookups returned views. The ScrollView cast throws
      // ClassCastException if the layout root is some other class.
      return new FragmentChooseKycVerifierBinding((ScrollView) rootView, actionVerifyWithEsia,
          actionVerifyWithFns, actionVerifyWithSberId, actionVerifyWithSmev, labelDescription,
          layoutVerifiers);
    }
    // Resolves the int id to its "package:id/name" string so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
