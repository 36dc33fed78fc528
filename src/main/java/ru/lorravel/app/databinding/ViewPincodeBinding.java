/*
 * Binds the view_pincode layout, which is inflated into a caller-supplied container that then acts
 * as the root. bind finds a Flow, a Group and four AppCompatImageView dots by id and returns them
 * in fixed fields. The first view that is not found makes bind throw a NullPointerException naming
 * that resource.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class ViewPincodeBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Flow flowDots;

  @NonNull
  public final Group gDots;

  @NonNull
  public final AppCompatImageView ivFirstDot;

  @NonNull
  public final AppCompatImageView ivFourthDot;

  @NonNull
  public final AppCompatImageView ivSecondDot;

  @NonNull
  public final AppCompatImageView ivThirdDot;

  private ViewPincodeBinding(@NonNull View rootView, @NonNull Flow flowDots, @NonNull Group gDots,
      @NonNull AppCompatImageView ivFirstDot, @NonNull AppCompatImageView ivFourthDot,
      @NonNull AppCompatImageView ivSecondDot, @NonNull AppCompatImageView ivThirdDot) {
    this.rootView = rootView;
    this.flowDots = flowDots;
    this.gDots = gDots;
    this.ivFirstDot = ivFirstDot;
    this.ivFourthDot = ivFourthDot;
    this.ivSecondDot = ivSecondDot;
    this.ivThirdDot = ivThirdDot;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPincodeBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails fast with the message "parent" before inflating, even though the parameter is
    // annotated non-null.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_pincode, parent);
    // Binds the parent that received the inflated views, so lookups also cover any children the
    // parent already had.
    return bind(parent);
  }

  @NonNull
  public static ViewPincodeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // A break leaves id on the failing lookup; the successful path exits only through the return
    // inside the block.
    missingId: {
      id = R.id.flowDots;
      Flow flowDots = ViewBindings.findChildViewById(rootView, id);
      if (flowDots == null) {
        break missingId;
      }

      id = R.id.gDots;
      Group gDots = ViewBindings.findChildViewById(rootView, id);
      if (gDots == null) {
        break missingId;
      }

      // The dots are checked in the order first, fourth, second, third. If both the second and
      // fourth dots are missing, the fourth is reported because it is checked earlier.
      id = R.id.ivFirstDot;
      AppCompatImageView ivFirstDot = ViewBindings.findChildViewById(rootView, id);
      if (ivFirstDot == null) {
        break missingId;
      }

      id = R.id.ivFourthDot;
      AppCompatImageView ivFourthDot = ViewBindings.findChildViewById(rootView, id);
      if (ivFourthDot == null) {
        break missingId;
      }

      id = R.id.ivSecondDot;
      AppCompatImageView ivSecondDot = ViewBindings.findChildViewById(rootView, id);
      if (ivSecondDot == null) {
        break missingId;
      }

      id = R.id.ivThirdDot;
      AppCompatImageView ivThirdDot = ViewBindings.findChildViewById(rootView, id);
      if (ivThirdDot == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order, which matches the lookup order
      // rather than the order of the dots on screen.
      return new ViewPincodeBinding(rootView, flowDots, gDots, ivFirstDot, ivFourthDot, ivSecondDot,
          ivThirdDot);
    }
    // Reached only by a break, with id naming the first missing view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
