/*
 * Lists backups and lets the user restore or delete each one through the fragment's view model.
 * Each bind fills the user name and a status line, shows spacer views only around the first and
 * last rows, and picks controls by mode. In restoration-only mode it shows a restore button, or a
 * restored icon; otherwise it shows a button that opens a popup menu. Menu choices either call
 * restoreKey directly or post a yes/no dialog whose yes action calls removeBackup. Binding ends in
 * the base class, which themes the restore and menu buttons.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Date;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.ItemBackupBinding;
import ru.lorravel.app.mvvm.models.BackupInfo;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.views.fragments.BackupsListFragment;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

public class BackupsAdapter extends AbstractPayControlAdapter<BackupInfo, BackupsListFragment, ItemBackupBinding, BackupsAdapter.ViewHolder> {
    /**
     * Menu item ids: showPopup adds them to the menu, and its click listener switches on them.
     */
    public static final int MENU_OPTION_RESTORE = 1;
    public static final int MENU_OPTION_REMOVE  = 2;

    public BackupsAdapter(ArrayList<BackupInfo> items, BackupsListFragment fragment) {
        super(items, fragment);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemBackupBinding binding = ItemBackupBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, /*attachToRoot*/false);

        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final BackupInfo backupInfo = mItems.get(position);
        holder.mBinding.labelKeyName.setText(backupInfo.getBackupData().getUserName());

        // Example: with 3 items, row 0 shows only the top spacer, row 2 only the bottom spacer and
        // row 1 neither; a single row shows both.
        holder.mBinding.viewFirstItemMargin.setVisibility(position == 0                   ? View.VISIBLE : View.GONE);
        holder.mBinding.viewLastItemMargin.setVisibility( position == getItemCount() - 1 ? View.VISIBLE : View.GONE);

        // Each branch sets the visibility of the menu button, the restore button and the restored
        // icon, because a recycled holder may still carry the state of another row.
        if (mFragment.getViewModel().isRestorationOnly()) {
            holder.mBinding.actionOpenBackupMenu.setVisibility(View.GONE);
            if (backupInfo.isAlreadyRestored()) {
                holder.mBinding.actionRestore.setVisibility(View.GONE);
                holder.mBinding.imageViewKeyRestored.setVisibility(View.VISIBLE);
            } else {
                holder.mBinding.actionRestore.setVisibility(View.VISIBLE);
                holder.mBinding.actionRestore.setOnClickListener(view -> {
                    ViewEditor.getInstance().registerClick(view, "Restoring " + backupInfo);
                    // The restore request is keyed by the row position captured at this bind, not
                    // by the backup object.
                    mFragment.getViewModel().restoreKey(position);
                });
                holder.mBinding.imageViewKeyRestored.setVisibility(View.GONE);
            }
        } else {
            holder.mBinding.actionOpenBackupMenu.setVisibility(View.VISIBLE);
            holder.mBinding.actionOpenBackupMenu.setOnClickListener(view -> {
                ViewEditor.getInstance().registerClick(view, "Opens backup menu");
                showPopup(view, position);
            });
            holder.mBinding.actionRestore.setVisibility(View.GONE);
            holder.mBinding.imageViewKeyRestored.setVisibility(View.GONE);
        }

        // A restored backup shows its saved name on the device, or a generic label when that name
        // is null. Any other backup shows its creation time and the source device name; the
        // creation time is read as milliseconds, as the Date constructor expects.
        if (backupInfo.isAlreadyRestored()) {
            holder.mBinding.labelStatus.setText(backupInfo.getNameOnDevice() == null
                    ? getString(R.string.backups_label_key_saved)
                    : getString(R.string.backups_label_key_saved_as, backupInfo.getNameOnDevice()));
        } else {
            holder.mBinding.labelStatus.setText(
                getString(
                        R.string.backups_label_backup_details,
                        TextTools.formattedDate(new Date(backupInfo.getBackupData().getCreationTime())),
                        backupInfo.getBackupData().getDeviceName()
                )
            );
        }

        // Called last so the theme is applied after the row's views are filled and their
        // visibility is set.
        super.onBindViewHolder(holder, position);
    }

    /**
     * The menu is rebuilt on every open. order counts up, so Restore, when present, sits above
     * Delete. For a backup that is already restored, only Delete is added, at order 0.
     */
    private void showPopup(View view, final int position) {
        final PopupMenu popup = new PopupMenu(mFragment.getActivity(), view);

        Menu menu = popup.getMenu();
        int order = 0;

        if (!mItems.get(position).isAlreadyRestored()) {
            menu.add(Menu.NONE, MENU_OPTION_RESTORE, order++, R.string.backups_action_restore);
        }

        // The Delete label is tinted with the theme's error colour.
        menu.add(Menu.NONE, MENU_OPTION_REMOVE,  order, TextTools.colouredText(getString(R.string.backups_action_delete_backup), ThemesManager.getInstance().getColor(mFragment.getHostActivity(), Theme.Colours.error)));

        popup.setOnMenuItemClickListener((MenuItem item) -> {
            switch (item.getItemId()) {
                case MENU_OPTION_RESTORE: {
                    mFragment.getViewModel().restoreKey(position);
                    break;
                }
                case MENU_OPTION_REMOVE: {
                    // Removal is confirmed first: Yes runs removeBackup for this position, and No
                    // runs an empty action.
                    mFragment
                            .getViewModel()
                            .postExtendedMessage(
                                    new ExtendedInfo()
                                            .setTitle(getString(R.string.backups_title_backup_removing))
                                            .setDescription(getString(R.string.backups_question_backup_removing, mItems.get(position).getBackupData().getUserName()))
                                            .setAction(() ->
                                                mFragment.getViewModel().removeBackup(position)
                                            )
                                            .setActionText(getString(R.string.common_action_yes))
                                            .setAlternativeAction(() -> {})
                                            .setAlternativeActionText(getString(R.string.common_action_no))
                            );
                    break;
                }
            }
            // Returning false reports the click as not consumed; the chosen action has already
            // been started above.
            return false;
        });
        popup.show();
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemBackupBinding> {
        public ViewHolder(ItemBackupBinding binding) {
            super(binding);
        }

        @Override
        public View[] getCustomizableViews() {
            // Only these two buttons take theme colours, and the base adapter applies them after
            // each bind.
            return new View[] {mBinding.actionRestore, mBinding.actionOpenBackupMenu};
        }
    }
}
