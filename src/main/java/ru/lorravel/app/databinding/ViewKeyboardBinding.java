/*
 * Binds the view_keyboard layout, whose views are inflated straight into a container the caller
 * supplies, so that container serves as the binding's root. bind looks up fifteen children: a
 * Flow, two Groups, a backspace ImageView, ten digit TextViews and a placeholder view. It returns
 * them as fixed fields or throws a NullPointerException naming the first one missing. Because the
 * root is whatever parent the caller passes, it is kept as a plain View and is never cast.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorravel.app.R;

public final class ViewKeyboardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final Flow fKeypad;

  @NonNull
  public final Group gKeypad;

  @NonNull
  public final Group gNumbers;

  @NonNull
  public final ImageView tvBackspace;

  @NonNull
  public final TextView tvEight;

  @NonNull
  public final TextView tvFive;

  @NonNull
  public final TextView tvFour;

  @NonNull
  public final TextView tvNine;

  @NonNull
  public final TextView tvOne;

  @NonNull
  public final TextView tvSeven;

  @NonNull
  public final TextView tvSix;

  @NonNull
  public final TextView tvThree;

  @NonNull
  public final TextView tvTwo;

  @NonNull
  public final TextView tvZero;

  @NonNull
  public final View vClearPlaceHolder;

  private ViewKeyboardBinding(@NonNull View rootView, @NonNull Flow fKeypad,
      @NonNull Group gKeypad, @NonNull Group gNumbers, @NonNull ImageView tvBackspace,
      @NonNull TextView tvEight, @NonNull TextView tvFive, @NonNull TextView tvFour,
      @NonNull TextView tvNine, @NonNull TextView tvOne, @NonNull TextView tvSeven,
      @NonNull TextView tvSix, @NonNull TextView tvThree, @NonNull TextView tvTwo,
      @NonNull TextView tvZero, @NonNull View vClearPlaceHolder) {
    this.rootView = rootView;
    this.fKeypad = fKeypad;
    this.gKeypad = gKeypad;
    this.gNumbers = gNumbers;
    this.tvBackspace = tvBackspace;
    this.tvEight = tvEight;
    this.tvFive = tvFive;
    this.tvFour = tvFour;
    this.tvNine = tvNine;
    this.tvOne = tvOne;
    this.tvSeven = tvSeven;
    this.tvSix = tvSix;
    this.tvThree = tvThree;
    this.tvTwo = tvTwo;
    this.tvZero = tvZero;
    this.vClearPlaceHolder = vClearPlaceHolder;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no overload without a parent. The layout's views need a container, and inflating with
   * a non-null root attaches them to that container.
   */
  @NonNull
  public static ViewKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly despite the annotation, so a null parent fails here with the message
    // "parent" before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, and its return value is not
    // needed.
    inflater.inflate(R.layout.view_keyboard, parent);
    // Binding parent means the lookups run over all of parent's children, including any views it
    // held before this inflation.
    return bind(parent);
  }

  @NonNull
  public static ViewKeyboardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each break below leaves id on the lookup that failed, for the error path after the block.
    missingId: {
      id = R.id.fKeypad;
      Flow fKeypad = ViewBindings.findChildViewById(rootView, id);
      if (fKeypad == null) {
        break missingId;
      }

      id = R.id.gKeypad;
      Group gKeypad = ViewBindings.findChildViewById(rootView, id);
      if (gKeypad == null) {
        break missingId;
      }

      id = R.id.gNumbers;
      Group gNumbers = ViewBindings.findChildViewById(rootView, id);
      if (gNumbers == null) {
        break missingId;
      }

      id = R.id.tvBackspace;
      // Despite its prefix, the backspace view is looked up as an ImageView. If the layout
      // declares a different type for this id, the assignment throws ClassCastException.
      ImageView tvBackspace = ViewBindings.findChildViewById(rootView, id);
      if (tvBackspace == null) {
        break missingId;
      }

      id = R.id.tvEight;
      TextView tvEight = ViewBindings.findChildViewById(rootView, id);
      if (tvEight == null) {
        break missingId;
      }

      id = R.id.tvFive;
      TextView tvFive = ViewBindings.findChildViewById(rootView, id);
      if (tvFive == null) {
        break missingId;
      }

      id = R.id.tvFour;
      TextView tvFour = ViewBindings.findChildViewById(rootView, id);
      if (tvFour == null) {
        break missingId;
      }

      id = R.id.tvNine;
      TextView tvNine = ViewBindings.findChildViewById(rootView, id);
      if (tvNine == null) {
        break missingId;
      }

      id = R.id.tvOne;
      TextView tvOne = ViewBindings.findChildViewById(rootView, id);
      if (tvOne == null) {
        break missingId;
      }

      id = R.id.tvSeven;
      TextView tvSeven = ViewBindings.findChildViewById(rootView, id);
      if (tvSeven == null) {
        break missingId;
      }

      id = R.id.tvSix;
      TextView tvSix = ViewBindings.findChildViewById(rootView, id);
      if (tvSix == null) {
        break missingId;
      }

      id = R.id.tvThree;
      TextView tvThree = ViewBindings.findChildViewById(rootView, id);
      if (tvThree == null) {
        break missingId;
      }

      id = R.id.tvTwo;
      TextView tvTwo = ViewBindings.findChildViewById(rootView, id);
      if (tvTwo == null) {
        break missingId;
      }

      id = R.id.tvZero;
      TextView tvZero = ViewBindings.findChildViewById(rootView, id);
      if (tvZero == null) {
        break missingId;
      }

      id = R.id.vClearPlaceHolder;
      View vClearPlaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (vClearPlaceHolder == null) {
        break missingId;
      }

      // No cast is applied to the root, so any View passed to bind is accepted as long as all
      // fifteen children are found under it.
      return new ViewKeyboardBinding(rootView, fKeypad, gKeypad, gNumbers, tvBackspace, tvEight,
          tvFive, tvFour, tvNine, tvOne, tvSeven, tvSix, tvThree, tvTwo, tvZero, vClearPlaceHolder);
    }
    // For example, if tvZero is missing, the thirteen lookups before it succeed, vClearPlaceHolder
    // is never checked, and the message names tvZero.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
