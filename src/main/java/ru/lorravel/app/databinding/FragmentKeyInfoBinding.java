/*
 * Gives typed access to fragment_key_info, a NestedScrollView holding action rows, status and name
 * labels, three LinearLayout sections, two RecyclerViews and two separator views. Callers inflate
 * through either overload, both ending in bind, or bind an existing root. bind checks all thirteen
 * children before the private constructor runs, so every public field is non-null once an instance
 * exists, and getRoot hands back the NestedScrollView.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentKeyInfoBinding implements ViewBinding {
  /**
   * Typed as the androidx NestedScrollView to match the layout's root; bind casts the given root
   * to this type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView actionAboutSystem;

  @NonNull
  public final TextView actionCreateBackup;

  @NonNull
  public final TextView actionFeedback;

  @NonNull
  public final TextView labelBackupStatus;

  @NonNull
  public final TextView labelSystemName;

  @NonNull
  public final LinearLayout layoutBackup;

  @NonNull
  public final LinearLayout layoutCertificateInfo;

  @NonNull
  public final LinearLayout layoutSystemInfo;

  /**
   * bind only finds the two lists; they need a layout manager and an adapter from the code that
   * uses this binding before they can show items.
   */
  @NonNull
  public final RecyclerView recyclerViewCertificateInfo;

  @NonNull
  public final RecyclerView recyclerViewKeyInfo;

  /**
   * Plain View, so any view type under these two ids is accepted and no typed assignment can fail
   * for the separators.
   */
  @NonNull
  public final View separatorAboutSystem;

  @NonNull
  public final View separatorFeedback;

  @NonNull
  public final TextView titleSystemName;

  /**
   * Private, so instances only come from bind after every lookup has succeeded.
   */
  private FragmentKeyInfoBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView actionAboutSystem, @NonNull TextView actionCreateBackup,
      @NonNull TextView actionFeedback, @NonNull TextView labelBackupStatus,
      @NonNull TextView labelSystemName, @NonNull LinearLayout layoutBackup,
      @NonNull LinearLayout layoutCertificateInfo, @NonNull LinearLayout layoutSystemInfo,
      @NonNull RecyclerView recyclerViewCertificateInfo,
      @NonNull RecyclerView recyclerViewKeyInfo, @NonNull View separatorAboutSystem,
      @NonNull View separatorFeedback, @NonNull TextView titleSystemName) {
    this.rootView = rootView;
    this.actionAboutSystem = actionAboutSystem;
    this.actionCreateBackup = actionCreateBackup;
    this.actionFeedback = actionFeedback;
    this.labelBackupStatus = labelBackupStatus;
    this.labelSystemName = labelSystemName;
    this.layoutBackup = layoutBackup;
    this.layoutCertificateInfo = layoutCertificateInfo;
    this.layoutSystemInfo = layoutSystemInfo;
    this.recyclerViewCertificateInfo = recyclerViewCertificateInfo;
    this.recyclerViewKeyInfo = recyclerViewKeyInfo;
    this.separatorAboutSystem = separatorAboutSystem;
    this.separatorFeedback = separatorFeedback;
    this.titleSystemName = titleSystemName;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKeyInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root is neither attached nor given container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKeyInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout parameters during inflation; attachment happens only through the
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_key_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentKeyInfoBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run alphabetically by id, from action_about_system to title_system_name, and the
    // first missing one ends the block with id still set to it.
    missingId: {
      id = R.id.action_about_system;
      TextView actionAboutSystem = ViewBindings.findChildViewById(rootView, id);
      if (actionAboutSystem == null) {
        break missingId;
      }

      id = R.id.action_create_backup;
      TextView actionCreateBackup = ViewBindings.findChildViewById(rootView, id);
      if (actionCreateBackup == null) {
        break missingId;
      }

      id = R.id.action_feedback;
      TextView actionFeedback = ViewBindings.findChildViewById(rootView, id);
      if (actionFeedback == null) {
        break missingId;
      }

      id = R.id.label_backup_status;
      TextView labelBackupStatus = ViewBindings.findChildViewById(rootView, id);
      if (labelBackupStatus == null) {
        break missingId;
      }

      id = R.id.label_system_name;
      TextView labelSystemName = ViewBindings.findChildViewById(rootView, id);
      if (labelSystemName == null) {
        break missingId;
      }

      id = R.id.layout_backup;
      LinearLayout layoutBackup = ViewBindings.findChildViewById(rootView, id);
      if (layoutBackup == null) {
        break missingId;
      }

      id = R.id.layout_certificate_info;
      LinearLayout layoutCertificateInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutCertificateInfo == null) {
        break missingId;
      }

      id = R.id.layout_system_info;
      LinearLayout layoutSystemInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutSystemInfo == null) {
        break missingId;
      }

      id = R.id.recycler_view_certificate_info;
      RecyclerView recyclerViewCertificateInfo = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewCertificateInfo == null) {
        break missingId;
      }

      id = R.id.recycler_view_key_info;
      RecyclerView recyclerViewKeyInfo = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewKeyInfo == null) {
        break missingId;
      }

      id = R.id.separator_about_system;
      View separatorAboutSystem = ViewBindings.findChildViewById(rootView, id);
      if (separatorAboutSystem == null) {
        break missingId;
      }

      id = R.id.separator_feedback;
      View separatorFeedback = ViewBindings.findChildViewById(rootView, id);
      if (separatorFeedback == null) {
        break missingId;
      }

      id = R.id.title_system_name;
      TextView titleSystemName = ViewBindings.findChildViewById(rootView, id);
      if (titleSystemName == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded; the cast needs the root to be a
      // NestedScrollView, otherwise ClassCastException is thrown.
      return new FragmentKeyInfoBinding((NestedScrollView) rootView, actionAboutSystem,
          actionCreateBackup, actionFeedback, labelBackupStatus, labelSystemName, layoutBackup,
          layoutCertificateInfo, layoutSystemInfo, recyclerViewCertificateInfo, recyclerViewKeyInfo,
          separatorAboutSystem, separatorFeedback, titleSystemName);
    }
    // getResourceName turns the int id back into a readable name so the exception points at the
    // missing view; a missing separator_feedback gives a name ending in id/separator_feedback.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
