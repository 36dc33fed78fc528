/*
 * Lists the user's keys on the main screen, one row per UserInfo, and routes taps to MainActivity.
 * Each bind derives several parts: a status line from the key status and any error, an info icon
 * for expired keys, and a count of transactions and operations. It also adds an optional extra
 * line parsed from the user's JSON extra string and a button for those records. The button's tap
 * opens a single operation, a single transaction or the combined list, depending on the counts.
 * Tapping the row opens the key itself, flagged when it is deleted.
 */
package ru.lorravel.app.mvvm.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.ItemKeyBinding;
import ru.lorravel.app.mvvm.models.UserInfo;
import ru.lorravel.app.mvvm.models.UserStatus;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.fragments.MainFragment;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

public class KeysAdapter extends AbstractPayControlAdapter<UserInfo, MainFragment, ItemKeyBinding, KeysAdapter.ViewHolder> {
    public KeysAdapter(ArrayList<UserInfo> items, MainFragment fragment) {
        super(items, fragment);
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemKeyBinding binding = ItemKeyBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, /*attachToRoot*/false);

        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ms("onBindViewHolder(" + position + ")");

        UserInfo userInfo = mItems.get(position);

        // The status label is hidden only when the status is OK and there is no error; any other
        // status, or any error, makes it visible.
        holder.mBinding.labelUserStatus.setVisibility(
                userInfo.getStatus().getStatus() == UserStatus.Status.OK
                && userInfo.getError()               == null
                ? View.GONE
                : View.VISIBLE
        );

        // Status takes precedence over error: the error text is shown only when the status is none
        // of the four checked here. Expired, blocked and deleted use the theme error colour, while
        // expiring shows the status's own warning in a fixed gray.
        if (userInfo.getStatus().getStatus() == UserStatus.Status.EXPIRED) {
            holder.mBinding.labelUserStatus.setText(getString(R.string.main_error_key_expired));
            holder.mBinding.labelUserStatus.setTextColor(ThemesManager.getInstance().getColor(mFragment.getHostActivity(), Theme.Colours.error));
        } else if (userInfo.getStatus().getStatus() == UserStatus.Status.BLOCKED) {
            holder.mBinding.labelUserStatus.setText(R.string.main_error_key_blocked);
            holder.mBinding.labelUserStatus.setTextColor(ThemesManager.getInstance().getColor(mFragment.getHostActivity(), Theme.Colours.error));
        } else if (userInfo.getStatus().getStatus() == UserStatus.Status.DELETED) {
            holder.mBinding.labelUserStatus.setText(R.string.main_error_key_deleted);
            holder.mBinding.labelUserStatus.setTextColor(ThemesManager.getInstance().getColor(mFragment.getHostActivity(), Theme.Colours.error));
        } else if (userInfo.getStatus().getStatus() == UserStatus.Status.EXPIRING) {
            holder.mBinding.labelUserStatus.setText(userInfo.getStatus().expirationWarning());
            holder.mBinding.labelUserStatus.setTextColor(mFragment.getHostActivity().getResources().getColor(R.color.colorGray3));
        } else if (userInfo.getError() != null) {
            holder.mBinding.labelUserStatus.setText(userInfo.getError());
            holder.mBinding.labelUserStatus.setTextColor(ThemesManager.getInstance().getColor(mFragment.getHostActivity(), Theme.Colours.error));
        }

        // Only expired keys show the info icon, but its tint and click handler are set on every
        // bind.
        holder.mBinding.iconInfo.setVisibility(
                userInfo.getStatus().getStatus() == UserStatus.Status.EXPIRED
                ? View.VISIBLE
                : View.GONE
        );

        holder.mBinding.iconInfo.setColorFilter(ThemesManager.getInstance().getColor(mFragment.getHostActivity(), Theme.Colours.error));
        holder.mBinding.iconInfo.setOnClickListener(view -> mFragment.onIconInfoClick());

        // True only when the key has at least one transaction or operation and is not blocked,
        // deleted or expired. Example: 2 transactions and 1 operation on an active key give a sum
        // of 3, a plural label and a visible button. The same counts on an expired key give an
        // empty label and a hidden button.
        final boolean isAllowedToShowTransactionsAndOperationsForKey =    (userInfo.getTransactionsCount() + userInfo.getOperationsCount()) != 0
                && userInfo.getStatus().getStatus() !=   UserStatus.Status.BLOCKED
                && userInfo.getStatus().getStatus() !=   UserStatus.Status.DELETED
                && userInfo.getStatus().getStatus() !=   UserStatus.Status.EXPIRED;

        holder.mBinding.labelUserTransactions.setText(
                !isAllowedToShowTransactionsAndOperationsForKey
                ? ""
                : getQuantityString(R.plurals.main_label_count_transactions_for_key, (userInfo.getTransactionsCount() + userInfo.getOperationsCount()))
        );
        // The accent colour is used when the count is shown, and a fixed gray otherwise.
        holder.mBinding.labelUserTransactions.setTextColor(
                isAllowedToShowTransactionsAndOperationsForKey
                ? ThemesManager.getInstance().getColor(mFragment.getHostActivity(), Theme.Colours.accentText)
                : mFragment.getHostActivity().getResources().getColor(R.color.colorGray3)
        );

        holder.mBinding.labelUserName.setText(TextTools.name(userInfo.getUser()));
        // The host activity must be a MainActivity, or the cast throws ClassCastException; deleted
        // keys are opened with the flag set to true.
        holder.mBinding.getRoot().setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick(view, "Opening info for PCUser " + userInfo.getUser().getUserId());
            ((MainActivity) mFragment.getHostActivity()).openKey(userInfo.getUser(), userInfo.getStatus().getStatus() == UserStatus.Status.DELETED);
        });

        // Deleted keys never show the extra line. Otherwise the extra string is parsed only when,
        // after trimming, it begins with '{'. The line is shown only when the parsed object has a
        // non-null user_extra, and a parse failure is logged and hides the line. Each path sets
        // the visibility because holders are recycled.
        if (userInfo.getStatus().getStatus() == UserStatus.Status.DELETED) {
            holder.mBinding.labelUserExtra.setVisibility(View.GONE);
        } else {
            String extra = userInfo.getUser().getExtra();
            if (extra.trim().startsWith("{")) {
                try {
                    JSONObject extraJSON = new JSONObject(extra);
                    if (extraJSON.has("user_extra") && !extraJSON.isNull("user_extra")) {
                        holder.mBinding.labelUserExtra.setText(extraJSON.getString("user_extra"));
                        holder.mBinding.labelUserExtra.setVisibility(View.VISIBLE);
                    } else {
                        holder.mBinding.labelUserExtra.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    w("Failed to parse " + extra + " as JSON", e);
                    holder.mBinding.labelUserExtra.setVisibility(View.GONE);
                }
            } else {
                holder.mBinding.labelUserExtra.setVisibility(View.GONE);
            }
        }

        holder.mBinding.buttonOpenTransactions.setVisibility(isAllowedToShowTransactionsAndOperationsForKey ? View.VISIBLE : View.GONE);
        holder.mBinding.buttonOpenTransactions.setOnClickListener(v -> {
            // Example: 1 operation and 0 transactions opens that operation, and 0 operations and 1
            // transaction opens that transaction with a slide-in animation. Any other mix, such as
            // 1 and 1 or 3 and 0, opens the combined list.
            if ((userInfo.getOperationsCount() == 1) && (userInfo.getTransactionsCount() == 0)) {
                ViewEditor.getInstance().registerClick(v, "Opening operation for PCUser " + userInfo.getUser().getUserId());
                ((MainActivity) mFragment.getHostActivity()).openOperation(userInfo.getUser());
            } else if ((userInfo.getTransactionsCount() == 1) && (userInfo.getOperationsCount() == 0)) {
                ViewEditor.getInstance().registerClick(v, "Opening transaction for PCUser " + userInfo.getUser().getUserId());
                ((MainActivity) mFragment.getHostActivity()).openTransaction(userInfo.getUser(), null, R.anim.slide_in_from_right);
            } else {
                ViewEditor.getInstance().registerClick(v, "Opening operations and transactions for PCUser " + userInfo.getUser().getUserId());
                ((MainActivity) mFragment.getHostActivity()).openTransactionsAndOperations(userInfo.getUser());
            }
        });

        // The base class applies the theme after every view in the row has been filled.
        super.onBindViewHolder(holder, position);
    }

    public static class ViewHolder extends AbstractPayControlViewHolder<ItemKeyBinding> {
        public ViewHolder(ItemKeyBinding binding) {
            super(binding);
        }

        @Override
        public View[] getCustomizableViews() {
            // Only the transactions button takes theme colours.
            return new View[] {mBinding.buttonOpenTransactions};
        }
    }
}
