package ru.lorravel.app.mvvm.views.adapters;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import ru.lorravel.app.appearance.Customizable;
import ru.lorravel.app.utils.interfaces.Logger;

/**
 * Holds the generated binding; its root becomes the item view handed to RecyclerView.
 */
public abstract class AbstractPayControlViewHolder<BINDING extends ViewBinding> extends RecyclerView.ViewHolder implements Logger, Customizable {

    BINDING mBinding;

    public AbstractPayControlViewHolder(BINDING binding) {
        super(binding.getRoot());
        mBinding = binding;
    }
}
