/*
 * Binds each user group to a row that shows its payment system either as a themed logo or as a
 * name with an icon, and nests a list of the group's keys. The theme is found by the system's id,
 * and its dark or light variant is picked from the host activity's night mode. The image that is
 * shown is then styled active or inactive, depending on whether any user in the group has
 * transactions or operations. The items and the fragment come from the base adapter, whose own
 * bind step runs last.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.File;
import java.util.ArrayList;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.ItemSystemBinding;
import ru.lorravel.app.mvvm.models.UserGroup;
import ru.lorravel.app.mvvm.models.UserInfo;
import ru.lorravel.app.mvvm.models.UserStatus;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.fragments.MainFragment;
import ru.lorravel.app.utils.ViewEditor;

public class UserGroupsAdapter extends AbstractPayControlAdapter<UserGroup, MainFragment, ItemSystemBinding, UserGroupsAdapter.ViewHolder> {
    public UserGroupsAdapter(ArrayList<UserGroup> data, MainFragment fragment) {
        super(data, fragment);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(ItemSystemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(final UserGroupsAdapter.ViewHolder holder, int position) {
        ms("onBindViewHolder(" + position + ")");
        final UserGroup group = mItems.get(position);

        boolean isNightModeOn = ThemesManager.getInstance().isNightModeOn(mFragment.getHostActivity());
        // A group with no system, or a system with no matching theme, leaves systemTheme null,
        // which later forces the name-and-icon branch.
        final Theme systemTheme = group.getPCSystem() == null ? null : ThemesManager.getInstance().findThemeBySystemId(group.getPCSystem().getId());
        File logoToUse = null;

        if (systemTheme != null) {
            logoToUse = isNightModeOn ? systemTheme.getDarkMode().getLogo() : systemTheme.getLightMode().getLogo();
        }

        boolean isLogoExists = false;

        // A logo replaces the name layout entirely, and isLogoExists records this so the active or
        // inactive styling later targets the logo instead of the icon.
        if (logoToUse != null) {
            holder.mBinding.imageSystemLogo.setVisibility(View.VISIBLE);
            holder.mBinding.imageSystemLogo.setImageBitmap(BitmapFactory.decodeFile(logoToUse.getAbsolutePath()));
            holder.mBinding.layoutSystemName.setVisibility(View.GONE);
            isLogoExists = true;

            // Tapping the logo opens the only user's key directly and passes whether that user's
            // status is DELETED; with zero or several users the listener is cleared so a recycled
            // row does not keep an earlier group's handler.
            if(group.getUsersInfo().size() == 1) {
                final UserInfo info = group.getUsersInfo().get(0);
                holder.mBinding.imageSystemLogo.setOnClickListener(view -> {
                    ViewEditor.getInstance().registerClick(view, "Opening info for PCUser " + info.getUser().getUserId());
                    ((MainActivity) mFragment.getHostActivity()).openKey(info.getUser(), info.getStatus().getStatus() == UserStatus.Status.DELETED);
                });
            } else
                holder.mBinding.imageSystemLogo.setOnClickListener(null);
        } else {
            holder.mBinding.imageSystemLogo.setVisibility(View.GONE);
            // The name layout shows only for a non-null, non-empty system name; otherwise the logo
            // and the name are both hidden.
            if (group.getPCSystem() != null && group.getPCSystem().getName() != null && !group.getPCSystem().getName().isEmpty()) {
                holder.mBinding.layoutSystemName.setVisibility(View.VISIBLE);
                holder.mBinding.labelSystemName.setText(group.getPCSystem().getName());
                Drawable systemIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_default_system, null);
                Bitmap iconToUse = null;
                if(systemTheme != null) {
                    File image = isNightModeOn ? systemTheme.getDarkMode().getIcon() : systemTheme.getLightMode().getIcon();
                    // decodeFile returns null when the file cannot be decoded, so an unreadable
                    // icon file also falls through to the default drawable.
                    iconToUse = image == null ? null : BitmapFactory.decodeFile(image.getAbsolutePath());
                }

                if(iconToUse != null)
                    holder.mBinding.imageSystemIcon.setImageBitmap(iconToUse);
                else {
                    i("Setting system icon: " + systemIcon);
                    holder.mBinding.imageSystemIcon.setImageDrawable(systemIcon);
                }
            } else
                holder.mBinding.layoutSystemName.setVisibility(View.GONE);
        }

        boolean isKeysContainsActiveContent = false;

        // The scan stops at the first user with a positive transaction or operation count; users
        // with counts (0,0) then (0,2) make the group active on the second user, while an empty
        // user list leaves the flag false and the image inactive.
        for(UserInfo k : group.getUsersInfo())
            if(k.getTransactionsCount() > 0 || k.getOperationsCount() > 0) {
                isKeysContainsActiveContent = true;
                break;
            }

        // When neither the logo nor the name is shown, the hidden icon view is still the one that
        // gets styled.
        ImageView target = isLogoExists ? holder.mBinding.imageSystemLogo : holder.mBinding.imageSystemIcon;
        if(!isKeysContainsActiveContent)
            ViewEditor.getInstance().makeImageInactive(mFragment.getHostActivity(), target);
        else
            ViewEditor.getInstance().makeImageActive(target);

        // A row's keys adapter is made once and given this group's keys on every bind, so a
        // recycled row always shows them.
        if (holder.mBinding.recyclerViewKeys.getAdapter() instanceof KeysAdapter) {
            ((KeysAdapter) holder.mBinding.recyclerViewKeys.getAdapter()).updateItems(group.getUsersInfo());
        } else {
            holder.mBinding.recyclerViewKeys.setLayoutManager(new LinearLayoutManager(mFragment.getContext()));
            holder.mBinding.recyclerViewKeys.setAdapter(new KeysAdapter(group.getUsersInfo(), mFragment));
        }

        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemSystemBinding> {
        public ViewHolder(ItemSystemBinding binding) {
            super(binding);
        }
    }
}
