/*
 * Base RecyclerView adapter that holds a list of items and the owning fragment, and themes each
 * row it binds. Subclasses fill their row views in their own onBindViewHolder and then call this
 * one. This method applies the theme to the holder's customizable views and remembers the holder.
 * On the first bind it subscribes once to the fragment view model's app event, so a
 * ThemeMustBeReapplied event re-themes every holder remembered so far.
 */
package ru.lorravel.app.mvvm.views.adapters;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.HashSet;

import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.mvvm.models.AppEvent;
import ru.lorravel.app.mvvm.views.fragments.AbstractPayControlFragment;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

public abstract class AbstractPayControlAdapter<
        ITEM,
        FRAGMENT extends AbstractPayControlFragment<?, ?>,
        VIEW_BINDING extends ViewBinding,
        VIEW_HOLDER extends AbstractPayControlViewHolder<VIEW_BINDING>
        > extends RecyclerView.Adapter<VIEW_HOLDER> implements Logger, ResourcesAccessor {

    /**
     * Subclasses read this list directly when binding; updateItems replaces it and updateItem
     * edits it in place.
     */
    ArrayList<ITEM>   mItems;
    FRAGMENT mFragment;

    /**
     * Each holder passed to onBindViewHolder; because it is a HashSet, a recycled holder bound
     * again is stored once.
     */
    private final HashSet<VIEW_HOLDER> mBoundHolders = new HashSet<>();
    /**
     * Set on the first bind so the app event observer is registered once rather than once per row.
     */
    private boolean mThemeObserverRegistered;


    public AbstractPayControlAdapter(ArrayList<ITEM> items, FRAGMENT fragment){
        mItems    = items;
        mFragment = fragment;
    }

    public void updateItems(ArrayList<ITEM> items) {
        // The old size is logged as 0 when no list was set yet; the new list itself must not be
        // null here.
        d("Updating items, new amount = " + items.size() + "; old amount = " + (mItems == null ? 0 : mItems.size()));

        mItems = items;
        // The whole list is refreshed because the new list can differ from the old one in size and
        // order.
        notifyDataSetChanged();
    }

    public void updateItem(int position, ITEM item) {
        // The position must be within 0..size-1, or ArrayList.set throws
        // IndexOutOfBoundsException.
        mItems.set(position, item);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(@NonNull VIEW_HOLDER holder, int position) {
        ThemesManager.getInstance()
                .applyTheme(mFragment.getHostActivity(), holder.getCustomizableViews());
        mBoundHolders.add(holder);
        // Reapply the theme to the items whenever the app asks for it
        if (!mThemeObserverRegistered) {
            mThemeObserverRegistered = true;
            // The observer lives as long as the host activity; requireActivity throws if the
            // fragment is not attached at the first bind.
            mFragment.getViewModel().getAppEvent().observe(mFragment.requireActivity(), next -> {
                if (next == AppEvent.ThemeMustBeReapplied) {
                    for (VIEW_HOLDER boundHolder : mBoundHolders) {
                        ThemesManager.getInstance()
                                .applyTheme(mFragment.getHostActivity(), boundHolder.getCustomizableViews());
                    }
                }
            });
        }
    }

    @Override public int getItemCount() { return mItems.size(); }
}
