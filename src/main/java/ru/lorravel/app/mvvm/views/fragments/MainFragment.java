/*
 * Shows the user's keys grouped into UserGroup rows in a RecyclerView, plus a KYC session status
 * panel, a homepage button and help and settings buttons, all driven by MainViewModel.
 * initializeViews builds the list through updateKeys and then keeps it in step: LiveData observers
 * react to integer state codes and to the index of the last updated cached user. The public
 * methods findAndRemoveDeletedKey, insertOrUpdateKey and updateKey patch mItems in place and tell
 * UserGroupsAdapter which position changed. mItems and mAdapter are shared by all these paths, and
 * those three methods return early until updateKeys has created both.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.Iterator;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.FragmentMainBinding;
import ru.lorravel.app.mvvm.models.ExtendedInfo;
import ru.lorravel.app.mvvm.models.UserGroup;
import ru.lorravel.app.mvvm.models.UserInfo;
import ru.lorravel.app.mvvm.repository.PCSDKWrapper;
import ru.lorravel.app.mvvm.viewmodels.MainViewModel;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.adapters.UserGroupsAdapter;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.kyc.KYCSession;
import tech.brisavik.sdk.core.PCUser;

public class MainFragment extends AbstractPayControlFragment<FragmentMainBinding, MainViewModel> {
    /**
     * The patch methods treat adapter positions as indices into mItems, one position per
     * UserGroup.
     */
    UserGroupsAdapter mAdapter;
    ArrayList<UserGroup> mItems;

    /**
     * Finds the first listed user whose id is no longer among the view model's cached users and
     * removes it. For example, with groups [A:{u1,u2}, B:{u3}] and cached {u1,u3}, u2 is removed
     * from group 0 and the loops stop. Group 0 is refreshed in place because it still holds u1.
     * Only one stale user is handled per call, so several deletions need several calls.
     */
    public void findAndRemoveDeletedKey()
    {
        ms("findAndRemoveDeletedKey()");
        if (mItems == null || mAdapter == null)
            return;

        final ArrayList<UserInfo> actualUserInfo = mViewModel.getCachedUsersInfo();
        boolean deletionWasPerformed = false;
        int groupIndex = 0;

        for (UserGroup group : mItems) {
            final Iterator<UserInfo> iterator = group.getUsersInfo().iterator();

            while (iterator.hasNext()) {
                final PCUser user = iterator.next().getUser();
                boolean keyWasFound = false;
                for (UserInfo actualInfo : actualUserInfo) {
                    // The comparison ignores letter case, so ids differing only in case count as
                    // the same key.
                    if (actualInfo.getUser().getUserId().equalsIgnoreCase(user.getUserId())) {
                        i("Key " + user.getUserId() + " still exists");
                        keyWasFound = true;
                        break;
                    }
                }

                if (!keyWasFound) {
                    i("Key " + user.getUserId() + " seems to be removed from storage, removing from list");
                    iterator.remove();
                    deletionWasPerformed = true;
                    // Leaving the inner loop right after the removal keeps groupIndex pointing at
                    // the group that lost a user.
                    break;
                }
            }
            // only the first removed key is handled
            if (deletionWasPerformed) {
                break;
            }
            groupIndex++;
        }

        if (deletionWasPerformed) {
            UserGroup group = mItems.get(groupIndex);
            if (group.getUsersInfo().size() > 0) {
                mAdapter.updateItem(groupIndex, group);
            } else {
                // An emptied group is removed from mItems. That shifts every later position, so
                // the whole list is pushed to the adapter instead of a single-row update.
                mItems.remove(groupIndex);
                mAdapter.updateItems(mItems);
            }
        }
    }

    /**
     * Looks the user up by case-insensitive id across all groups. A hit only refreshes that
     * group's row, because the stored UserInfo is not replaced. A miss adds the info to the first
     * group whose isUserBelongingToGroup accepts the user, or appends a new single-user group at
     * the end. A null userInfo, or a list not built yet, makes the call a no-op.
     */
    public void insertOrUpdateKey(UserInfo userInfo) {
        ms("insertOrUpdateKey()");
        if (userInfo == null || mItems == null || mAdapter == null)
            return;

        boolean wasFound = false;
        int position = -1;

        for (int groupIndex = 0; groupIndex < mItems.size(); groupIndex++) {
            final ArrayList<UserInfo> groupedItems = mItems.get(groupIndex).getUsersInfo();

            for (int j = 0; j < groupedItems.size(); j++) {
                final UserInfo insertedItem = groupedItems.get(j);

                if (userInfo.getUser().getUserId().equalsIgnoreCase(insertedItem.getUser().getUserId())) {
                    wasFound = true;
                    position = groupIndex;
                    break;
                }
            }

            if (wasFound) {
                break;
            }
        }

        // position is assigned only together with wasFound, so the range check never rejects a
        // found user.
        if (wasFound && position >= 0) {
            i("Updating existing user " + userInfo.getUser() + " at position " + position);
            mAdapter.notifyItemChanged(position);
        } else {
            i("Inserting new user " + userInfo.getUser());
            boolean wasInserted = false;
            for (int i = 0; i < mItems.size(); i++) {
                UserGroup group = mItems.get(i);
                if (group.isUserBelongingToGroup(userInfo.getUser())) {
                    group.addUserInfo(userInfo);
                    mAdapter.updateItem(i, group);
                    wasInserted = true;
                    break;
                }
            }

            if (!wasInserted) {
                mItems.add(new UserGroup(userInfo));
                // The new group is always last, so its position is the new size minus one. For
                // example, 3 groups become 4, and position 3 is inserted.
                mAdapter.notifyItemInserted(mItems.size() - 1);
                // updateKeys hides the list when it has no groups, so the first inserted group has
                // to make it visible again.
                mBinding.recyclerViewKeys.setVisibility(View.VISIBLE);
            }
        }
        // Runs after both the update and the insert branch, so the user's transactions are
        // refreshed in either case.
        mViewModel.updateTransactionsForKey(userInfo.getUser());
    }

    public void onIconInfoClick()
    {
        // The OK action is an empty runnable, so the message carries no follow-up work.
        mViewModel.postExtendedMessage(new ExtendedInfo().setTitle(getString(R.string.common_error_expired_key))
                .setAction(()->{}).setActionText(getString(R.string.common_action_ok)));
    }

    /**
     * Besides the snackbar, the pull-to-refresh spinner is cleared here, so an offline report also
     * ends a refresh in progress.
     */
    public void showOffline() {
        ms("showOffline()");
        getHostActivity().showSnackBar(getString(R.string.common_error_no_internet));
        mBinding.layoutRefreshableArea.setRefreshing(false);
    }

    public void showRefreshing()
    {
        ms("showRefreshing()");
        mBinding.layoutRefreshableArea.setRefreshing(true);
    }

    public void stopRefreshing()
    {
        ms("stopRefreshing()");
        mBinding.layoutRefreshableArea.setRefreshing(false);
    }

    /**
     * Renders the KYC panel from the view model's session state. With no session the panel is
     * hidden. Otherwise it wires the delete action and shows either the last status-update error
     * or the formatted status, each with its own colour and open-button handling. State code 10
     * calls this again, and each call reassigns all listeners.
     */
    public void updateKYCSession()
    {
        ms("updateKYCSession()");

        if (mViewModel.getKYCSession() == null) {
            d("No session exists, hiding view");
            mBinding.layoutKycSession.setVisibility(View.GONE);
        } else {
            d("Session found, showing view");
            mBinding.layoutKycSession.setVisibility(View.VISIBLE);

            // Removal happens only in the Yes action of the posted message; the No action is an
            // empty runnable.
            mBinding.actionDeleteKycSession.setOnClickListener((view) -> {
                ViewEditor.getInstance().registerClick(view, "Opening dialog for removing KYC session");
                mViewModel.postExtendedMessage(new ExtendedInfo().setDescription(getString(R.string.main_question_delete_kyc_session))
                        .setAction(()->{
                            mViewModel.removeKYCSession();
                        }).setActionText(getString(R.string.common_action_yes))
                        .setAlternativeAction(()->{})
                        .setAlternativeActionText(getString(R.string.common_action_no)));
            });

            // An update error takes precedence over the session status. The label shows a fixed
            // prefix string followed by the error, in the error colour, and the open button is
            // hidden.
            if (mViewModel.getKYCSessionStatusUpdateError() != null) {
                String viewText = getString(R.string.main_error_cannot_update_kyc_session_status) + mViewModel.getKYCSessionStatusUpdateError();

                mBinding.labelKycSessionStatus.setText(viewText);

                int targetColor = ThemesManager.getInstance().getColor(getHostActivity(), Theme.Colours.error);
                mBinding.labelKycSessionStatus.setTextColor(targetColor);
                mBinding.buttonOpenKycSession.setVisibility(View.GONE);

            } else {
                mBinding.labelKycSessionStatus.setText(TextTools.getKYCSessionStatus(mViewModel.getKYCSession(), mViewModel.getExtendedSessionStatus()));

                final int targetColor;
                // The button label resource and its action both come from the view model for the
                // current status. If the runnable is null or the resource is 0, the button is
                // hidden further down.
                int targetResource = mViewModel.getActionResourceForSessionStatus();
                Runnable runnable = mViewModel.getActionForSessionStatus(false);

                // Colour by status: the first five listed statuses use accent text, the six
                // failure or decline statuses use the error colour, VERIFYING_OCR_RESULTS depends
                // on the verifier, and everything else is gray.
                switch (mViewModel.getKYCSession().getStatus()) {
                    case PCKEY_READY:
                    case OCR_SUCCESS:
                    case OCR_REJECTED_BY_USER:
                    case OCR_APPROVED_BY_USER:
                    case REQUESTING_VERIFIER:
                        targetColor = ThemesManager.getInstance().getColor(getHostActivity(), Theme.Colours.accentText);
                        break;
                    case BIOMETRY_ANALYSIS_FAILED:
                    case ANALYSIS_FAILED:
                    case PCKEY_RETRIEVING_FAILED:
                    case OCR_FAILED:
                    case VERIFICATION_FAILED:
                    case DECLINED:
                        targetColor = ThemesManager.getInstance().getColor(getHostActivity(), Theme.Colours.error);
                        break;
                    case VERIFYING_OCR_RESULTS:
                        // Without an extended status, the verifier result is unknown, so gray is
                        // used.
                        if (mViewModel.getExtendedSessionStatus() != null) {
                            // A verifier result of failed or postponed maps to the error colour,
                            // CREDS_REQUESTED to accent text, and any other verifier status to
                            // gray.
                            if (mViewModel.getExtendedSessionStatus().getVerifierStatus() == KYCSession.VerifierStatus.VERIFICATION_FAILED
                                    || mViewModel.getExtendedSessionStatus().getVerifierStatus() == KYCSession.VerifierStatus.VERIFICATION_POSTPONED) {
                                targetColor = ThemesManager.getInstance().getColor(getHostActivity(), Theme.Colours.error);
                            } else if (mViewModel.getExtendedSessionStatus().getVerifierStatus() == KYCSession.VerifierStatus.CREDS_REQUESTED) {
                                targetColor = ThemesManager.getInstance().getColor(getHostActivity(), Theme.Colours.accentText);
                            } else {
                                targetColor = getHostActivity().getResources().getColor(R.color.colorGray3);
                            }
                        } else {
                            targetColor = getHostActivity().getResources().getColor(R.color.colorGray3);
                        }
                        break;
                    default:
                        targetColor = getHostActivity().getResources().getColor(R.color.colorGray3);
                        break;
                }

                mBinding.labelKycSessionStatus.setTextColor(targetColor);

                if (runnable == null || targetResource == 0) {
                    mBinding.buttonOpenKycSession.setVisibility(View.GONE);
                } else {
                    mBinding.buttonOpenKycSession.setVisibility(View.VISIBLE);
                    mBinding.buttonOpenKycSession.setText(targetResource);
                    mBinding.buttonOpenKycSession.setOnClickListener(view -> {
                        ViewEditor.getInstance().registerClick(view, "Opening KYC session");
                        // When the view model is ready for a new session scan, the QR scanner is
                        // opened first. The runnable still runs afterwards in either case.
                        if (mViewModel.isReadyToScanQRCodeForNewKYCSession()) {
                            ((MainActivity) getHostActivity()).openQrScanner();
                        }
                        // The runnable was fetched when the panel was last rendered, so a click
                        // runs the action chosen for that status until the panel is rendered
                        // again.
                        runnable.run();
                    });
                }
            }
        }
    }

    /**
     * Swaps in the new PCUser on the first UserInfo whose id matches, ignoring case, and refreshes
     * that group's row. Unlike insertOrUpdateKey, an unknown user is ignored, and nothing is
     * inserted or sent to the view model.
     */
    public void updateKey(final PCUser user) {
        if (mItems == null || mAdapter == null)
            return;

        boolean wasFound = false;

        for (int groupIndex = 0; groupIndex < mItems.size(); groupIndex++) {
            final ArrayList<UserInfo> groupedItems = mItems.get(groupIndex).getUsersInfo();

            for (int j = 0; j < groupedItems.size(); j++) {
                final UserInfo updatedItem = groupedItems.get(j);

                if (updatedItem.getUser().getUserId().equalsIgnoreCase(user.getUserId())) {
                    updatedItem.setUser(user);
                    wasFound = true;
                    mAdapter.notifyItemChanged(groupIndex);
                    break;
                }
            }

            if (wasFound) {
                break;
            }
        }
    }

    public void updateKeys()
    {
        // Rebuilds mItems from the cached users on every call and hands them to the adapter,
        // creating it if it is missing. An empty result also hides the list.
        mItems = PCSDKWrapper.getInstance().getUsersGroupedBySystem(mViewModel.getCachedUsersInfo());

        if (mItems.size() > 0) {
            mBinding.recyclerViewKeys.setVisibility(View.VISIBLE);
        } else {
            mBinding.recyclerViewKeys.setVisibility(View.GONE);
        }
        if (mAdapter == null) {
            mAdapter = new UserGroupsAdapter(mItems, this);
            mBinding.recyclerViewKeys.setAdapter(mAdapter);
        } else {
            mAdapter.updateItems(mItems);
        }
    }

    @Override
    public View[] getCustomizableViews() {
        return new View[]{mBinding.buttonOpenKycSession};
    }

    /**
     * Registers everything once per view. updateKeys runs before the observers are attached, so
     * mItems is already built when the user-info index observer first fires and walks it.
     */
    @Override
    protected void initializeViews() {
        mBinding.recyclerViewKeys.setLayoutManager(new LinearLayoutManager(getActivity()));

        RecyclerView.ItemAnimator animator = mBinding.recyclerViewKeys.getItemAnimator();
        // With change animations off, notifyItemChanged on a group row rebinds it in place without
        // a cross-fade between old and new content.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Pull-to-refresh asks the view model for a KYC status update and for fresh transactions
        // of every key. The spinner is cleared again through state codes or showOffline.
        mBinding.layoutRefreshableArea.setOnRefreshListener(() -> {
            mViewModel.updateKYCSessionStatus();
            mViewModel.updateTransactionsForAllKeys();
        });

        // When a session exists but has no extended status yet, a status update is requested
        // instead of rendering. Otherwise the panel is rendered right away from what the view
        // model already holds.
        if (mViewModel.getKYCSession() != null
                && mViewModel.getExtendedSessionStatus() == null) {
            mViewModel.updateKYCSessionStatus();
        } else {
            updateKYCSession();
        }

        updateKeys();

        mViewModel.getState().observe(getViewLifecycleOwner(), state -> {
            i("State changed to: " + state);
            // Null states are skipped; codes other than the four handled below are ignored.
            if (state == null) { return; }
            // state codes posted by the view model
            switch (state) {
                case 7:
                    showOffline();
                    break;
                case 8:
                    showRefreshing();
                    break;
                case 9:
                    stopRefreshing();
                    break;
                case 10:
                    updateKYCSession();
                    break;
            }
        });

        mViewModel.getLastUpdatedUserInfoIndex().observe(getViewLifecycleOwner(), index -> {
            // The index points into the cached users list, not into mItems, so it is
            // bounds-checked against that list first.
            if (index != null && index >= 0 && index < mViewModel.getCachedUsersInfo().size()) {
                UserInfo changedInfo = mViewModel.getCachedUsersInfo().get(index);

                if (changedInfo.getUser() == null) {
                    e("Received null for PCUser");
                    return;
                }
                i("Observed changed info: " + changedInfo);

                for (int i = 0; i < mItems.size(); i++) {
                    final ArrayList<UserInfo> groupedItems = mItems.get(i).getUsersInfo();

                    for (int j = 0; j < groupedItems.size(); j++) {
                        final UserGroup group = mItems.get(i);
                        final UserInfo updatedItem = groupedItems.get(j);

                        // Matching uses UserInfo.equals rather than the user id used elsewhere.
                        // The first match is replaced by the cached instance, only its group row
                        // is refreshed, and the observer returns. If nothing matches, the list
                        // stays unchanged.
                        if (updatedItem.equals(changedInfo)) {
                            groupedItems.set(j, changedInfo);
                            i("The user " + changedInfo.getUser().getUserId() + " was updated, renewing in adapter");
                            if (mAdapter != null) {
                                mAdapter.updateItem(i, group);
                            }
                            return;
                        }
                    }
                }
            }
        });

        mBinding.layoutToolBar.buttonScan.setVisibility(View.GONE);

        mBinding.layoutToolBar.buttonSettings.setOnClickListener(view -> {
            ViewEditor.getInstance().registerClick(view, "Opening settings");
            ((MainActivity) getHostActivity()).openSettings();
        });

        // A null title hides the homepage button. A non-null title shows it and binds its click to
        // the view model's homepage link forwarding.
        mViewModel.getHomepageButtonTitle().observe(getViewLifecycleOwner(), title -> {
            if (title == null) {
                mBinding.buttonHomepage.setVisibility(View.GONE);
            } else {
                mBinding.buttonHomepage.setText(title);
                mBinding.buttonHomepage.setVisibility(View.VISIBLE);
                mBinding.buttonHomepage.setOnClickListener(view -> mViewModel.tryForwardToHomepageLink());
            }
        });

        mBinding.buttonHelp.setOnClickListener(view -> {
            mViewModel.showSupportHelpDialog();
        });
    }

    @Override
    protected FragmentMainBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return FragmentMainBinding.inflate(inflater, container, false);
    }
}
