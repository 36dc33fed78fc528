/*
 * Base row holder that keeps the generated view binding and passes its root view to
 * RecyclerView.ViewHolder. Its customizable views are what the base adapter hands to ThemesManager
 * on each bind.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import ru.lorravel.app.appearance.Customizable;
import ru.lorravel.app.utils.interfaces.Logger;

public abstract class AbstractPayControlViewHolder<BINDING extends ViewBinding> extends RecyclerView.ViewHolder implements Logger, Customizable {

    BINDING mBinding;

    public AbstractPayControlViewHolder(BINDING binding) {
        super(binding.getRoot());
        mBinding = binding;
    }

    /** Holders whose views take no theme colours keep this. */
    @Override
    public View[] getCustomizableViews() {
        return new View[0];
    }
}
