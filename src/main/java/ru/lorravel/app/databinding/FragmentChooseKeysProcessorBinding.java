/*
 * Binds the fragment_choose_keys_processor layout to typed references for nine required children:
 * two ImageViews, five TextViews and two ConstraintLayouts under a ScrollView root. The inflate
 * overloads produce the tree and delegate to bind. bind resolves the children by id in declaration
 * order and builds the instance only when all nine are present. If any is absent, the exception
 * carries the name of the first one not found. Fields are final and assigned once by the private
 * constructor, so a binding never mixes views from different trees.
 */
package ru.lorravel.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.lorravel.app.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentChooseKeysProcessorBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView imageSmartCard;

  @NonNull
  public final ImageView imageThisDevice;

  @NonNull
  public final TextView labelDescription;

  @NonNull
  public final TextView labelKeysProcessorDefault;

  @NonNull
  public final TextView labelKeysProcessorDefaultDetails;

  @NonNull
  public final TextView labelKeysProcessorRutokenDetails;

  @NonNull
  public final TextView labelKeysProcessorSmartCard;

  /**
   * Typed as ConstraintLayout, so bind's cast throws ClassCastException if the layout declares a
   * different view class under layout_smart_card. The cast accepts subclasses of ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout layoutSmartCard;

  @NonNull
  public final ConstraintLayout layoutThisDevice;

  /**
   * Reached only from bind, with all nine views already resolved and non-null.
   */
  private FragmentChooseKeysProcessorBinding(@NonNull ScrollView rootView,
      @NonNull ImageView imageSmartCard, @NonNull ImageView imageThisDevice,
      @NonNull TextView labelDescription, @NonNull TextView labelKeysProcessorDefault,
      @NonNull TextView labelKeysProcessorDefaultDetails,
      @NonNull TextView labelKeysProcessorRutokenDetails,
      @NonNull TextView labelKeysProcessorSmartCard,
      @NonNull ConstraintLayout layoutSmartCard, @NonNull ConstraintLayout layoutThisDevice) {
    this.rootView = rootView;
    this.imageSmartCard = imageSmartCard;
    this.imageThisDevice = imageThisDevice;
    this.labelDescription = labelDescription;
    this.labelKeysProcessorDefault = labelKeysProcessorDefault;
    this.labelKeysProcessorDefaultDetails = labelKeysProcessorDefaultDetails;
    this.labelKeysProcessorRutokenDetails = labelKeysProcessorRutokenDetails;
    this.labelKeysProcessorSmartCard = labelKeysProcessorSmartCard;
    this.layoutSmartCard = layoutSmartCard;
    this.layoutThisDevice = layoutThisDevice;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChooseKeysProcessorBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the returned root has no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChooseKeysProcessorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the returned view as the layout root rather than
    // the parent. That lets bind cast it to ScrollView; attaching, when requested, happens in the
    // next step and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_choose_keys_processor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChooseKeysProcessorBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id currently being searched. A break therefore leaves it on the missing
    // view; if only label_keys_processor_rutoken_details is absent, the six lookups before it
    // succeed and the message names that id.
    missingId: {
      id = R.id.image_smart_card;
      ImageView imageSmartCard = (ImageView) ViewBindings.findChildViewById(rootView, R.id.image_smart_card);
      if (imageSmartCard == null) {
        break missingId;
      }

      id = R.id.image_this_device;
      ImageView imageThisDevice = (ImageView) ViewBindings.findChildViewById(rootView, R.id.image_this_device);
      if (imageThisDevice == null) {
        break missingId;
      }

      id = R.id.label_description;
      TextView labelDescription = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_description);
      if (labelDescription == null) {
        break missingId;
      }

      id = R.id.label_keys_processor_default;
      TextView labelKeysProcessorDefault = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_keys_processor_default);
      if (labelKeysProcessorDefault == null) {
        break missingId;
      }

      id = R.id.label_keys_processor_default_details;
      TextView labelKeysProcessorDefaultDetails = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_keys_processor_default_details);
      if (labelKeysProcessorDefaultDetails == null) {
        break missingId;
      }

      id = R.id.label_keys_processor_rutoken_details;
      TextView labelKeysProcessorRutokenDetails = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_keys_processor_rutoken_details);
      if (labelKeysProcessorRutokenDetails == null) {
        break missingId;
      }

      id = R.id.label_keys_processor_smart_card;
      TextView labelKeysProcessorSmartCard = (TextView) ViewBindings.findChildViewById(rootView, R.id.label_keys_processor_smart_card);
      if (labelKeysProcessorSmartCard == null) {
        break missingId;
      }

      id = R.id.layout_smart_card;
      ConstraintLayout layoutSmartCard = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.layout_smart_card);
      if (layoutSmartCard == null) {
        break missingId;
      }

      id = R.id.layout_this_device;
      ConstraintLayout layoutThisDevice = (ConstraintLayout) ViewBindings.findChildViewById(rootView, R.id.layout_this_device);
      if (layoutThisDevice == null) {
        break missingId;
      }

      // The root cast runs only after all nine lookups succeed. A root of the wrong class
      // therefore shows up as ClassCastException only when every child exists; otherwise the
      // missing-view exception comes first.
      return new FragmentChooseKeysProcessorBinding((ScrollView) rootView, imageSmartCard,
          imageThisDevice, labelDescription, labelKeysProcessorDefault,
          labelKeysProcessorDefaultDetails, labelKeysProcessorRutokenDetails,
          labelKeysProcessorSmartCard, layoutSmartCard, layoutThisDevice);
    }
    // Turns the stored integer id into its "package:id/name" resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
