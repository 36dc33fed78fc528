/*
 * Shows the stored PCUser keys as a list of rows, each labelled with TextTools.name(user). Tapping
 * a row passes that user to the fragment's view model through loginWithSpecifiedUser. The adapter
 * holds no state beyond the item list and fragment given to its base class.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import ru.lorravel.app.databinding.ItemKeyToLoginBinding;
import ru.lorravel.app.mvvm.views.fragments.KeysToLoginFragment;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.PCUser;

public class KeysToLoginAdapter extends AbstractPayControlAdapter<PCUser, KeysToLoginFragment, ItemKeyToLoginBinding, KeysToLoginAdapter.ViewHolder> {

    public KeysToLoginAdapter(ArrayList<PCUser> items, KeysToLoginFragment fragment) {
        super(items, fragment);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemKeyToLoginBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ms("onBindViewHolder(" + position + ")");

        PCUser user = mItems.get(position);

        holder.mBinding.labelUserName.setText(TextTools.name(user));
        // The listener is set again on every bind, so a recycled row always captures the user at
        // its current position rather than the one it showed before.
        holder.mBinding.getRoot().setOnClickListener((view) -> {
            ViewEditor.getInstance().registerClick(view, "Choosing PCUser to login " + user.getUserId());
            mFragment.getViewModel().loginWithSpecifiedUser(user);
        });

        // The base bind runs only after this row's label and listener have been filled in.
        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemKeyToLoginBinding> {
        public ViewHolder(ItemKeyToLoginBinding binding) {
            super(binding);
        }
    }
}
