/*
 * Shows key details as title/value rows, where each item is a map read through its "title" and
 * "value" keys. Binding fills both texts and hides the separator under the last row only, then
 * hands over to the base class for theming. The holder keeps the default empty array of
 * customizable views, so that theming changes nothing in these rows.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;

import ru.lorravel.app.databinding.ItemKeyInfoBinding;
import ru.lorravel.app.mvvm.views.fragments.KeyInfoFragment;

public class KeyInfoAdapter extends AbstractPayControlAdapter<HashMap<String, CharSequence>, KeyInfoFragment, ItemKeyInfoBinding, KeyInfoAdapter.ViewHolder> {
    public KeyInfoAdapter(ArrayList<HashMap<String, CharSequence>> items, KeyInfoFragment fragment) {
        super(items, fragment);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemKeyInfoBinding binding = ItemKeyInfoBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, /*attachToRoot*/false);

        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A map without one of these keys yields null from HashMap.get, and that null is passed on
        // to setText.
        holder.mBinding.titleKeyInfo.setText(mItems.get(position).get("title"));
        holder.mBinding.valueKeyInfo.setText(mItems.get(position).get("value"));

        // Example: with 4 rows, rows 0 to 2 show the separator and row 3 does not.
        holder.mBinding.separatorKeyInfo.setVisibility(position == mItems.size() - 1 ? View.GONE : View.VISIBLE);

        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemKeyInfoBinding> {
        public ViewHolder(ItemKeyInfoBinding binding) {
            super(binding);
        }
    }
}
