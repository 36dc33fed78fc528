/*
 * Shows the details of the current user's key as rows in a RecyclerView, plus optional backup,
 * certificate and system-link sections. initializeViews builds a list of title/value maps from the
 * PCUser returned by the view model and hands it to one adapter that is kept across calls. It then
 * calls updateBackupInfo and sets up the about and feedback actions from the theme matched by
 * getPublicId(). updateBackupInfo and updateCertificateInfo are public so the sections can be
 * refreshed later; both use mBinding and so need the view binding in place. updateCertificateInfo
 * builds its own list and a new adapter each time.
 */
package ru.lorravel.app.mvvm.views.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

import ru.lorravel.app.R;
import ru.lorravel.app.appearance.Theme;
import ru.lorravel.app.appearance.ThemesManager;
import ru.lorravel.app.databinding.FragmentKeyInfoBinding;
import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.mvvm.viewmodels.KeyInfoViewModel;
import ru.lorravel.app.mvvm.views.adapters.KeyInfoAdapter;
import ru.lorravel.app.utils.TextTools;
import ru.lorravel.app.utils.ViewEditor;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.CertificateInfo;
import tech.brisavik.sdk.core.PCUsersManager;

/**
 * Shows information about user key
 */
public class KeyInfoFragment
    extends AbstractPayControlFragment<FragmentKeyInfoBinding, KeyInfoViewModel> {

  /**
   * Kept across initializeViews calls so that a rebuilt view reuses this adapter and only its
   * items are replaced. The certificate list uses its own adapter.
   */
  private KeyInfoAdapter mKeyInfoAdapter;

  /**
   * Returns views that will be customized if view customization is used
   */
  @Override
  public View[] getCustomizableViews() {
    return new View[]{
        mBinding.actionCreateBackup,
        mBinding.actionAboutSystem,
        mBinding.actionFeedback,
    };
  }

  @Override
  protected FragmentKeyInfoBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
    // The root is inflated with container for its layout params but is not attached to it here.
    return FragmentKeyInfoBinding.inflate(inflater, container,  false);
  }

  @Override
  protected void initializeViews() {
    // Fills the header and the key-info list from the user's key. It also sets up the about and
    // feedback links from the theme found by the key's getPublicId() value.
    PCUser key = mViewModel.getUser();

    // Set up header's data
    String systemName = key.getLabel();
    // A null or empty label shows the "not used" text instead of a blank header.
    mBinding.labelSystemName.setText(systemName == null || systemName.isEmpty() ?
        getString(R.string.key_info_label_not_used) : systemName);
    // Each row is a map with the two keys "title" and "value" that KeyInfoAdapter receives. Values
    // are CharSequence so that styled text, such as the coloured certificate statuses, fits too.
    ArrayList<HashMap<String, CharSequence>> itemList = new ArrayList<>();
    // Each item built is added to the list and shown
    HashMap<String, CharSequence> keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_system_id));
    keyInfoItem.put("value", key.getPublicId());
    itemList.add(keyInfoItem);

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_user_id));
    keyInfoItem.put("value", key.getUserId());
    itemList.add(keyInfoItem);

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_valid_till));
    keyInfoItem.put("value", TextTools.formattedDate(key.getCreatedDate()));
    itemList.add(keyInfoItem);

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_device_fingerprint));
    // With fingerprint disabled the row shows "not used". Otherwise it shows the value from the
    // static PCUsersManager.getDeviceFingerprint(), which takes no key argument.
    keyInfoItem.put("value", !key.isFingerprintEnabled() ? getString(R.string.key_info_label_not_used)
        : PCUsersManager.getDeviceFingerprint());
    itemList.add(keyInfoItem);

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_push_id));
    keyInfoItem.put("value", key.getRegisteredPushToken() == null || key.getRegisteredPushToken().isEmpty() ?
        getString(R.string.key_info_label_not_used) : key.getRegisteredPushToken());
    d("key.getRegisteredPushToken() " + key.getRegisteredPushToken());
    itemList.add(keyInfoItem);

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_server_address_for_interaction));
    // A null or empty device id is shown as offline usage instead of a server address.
    keyInfoItem.put("value", key.getDeviceId() == null || key.getDeviceId().isEmpty() ?
        getString(R.string.key_info_label_offline_usage) : key.getDeviceId());
    itemList.add(keyInfoItem);

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_api_version));
    // An API version of 0 shows "unknown"; any other number becomes text by concatenation, so 3
    // becomes "3".
    keyInfoItem.put("value", key.getApiVersion() == 0 ?
        getString(R.string.common_label_unknown) : key.getApiVersion() + "");
    itemList.add(keyInfoItem);

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_public_key));
    // The public key bytes are shown as a hex string from TextTools, and a null key shows "not
    // used".
    keyInfoItem.put("value", key.getPublicKey() == null ?
        getString(R.string.key_info_label_not_used) :
        TextTools.byteArrayToHexString(key.getPublicKey()));
    itemList.add(keyInfoItem);

    String passwordQuality;
    // Flags 1, 2 and 3 map to weak, fair and strong. Every other value, including 0 and negatives,
    // shows the "none" policy.
    switch (key.getFlagsValue()) {
      case 1:
        passwordQuality = getString(R.string.key_info_label_password_policy_weak);
        break;
      case 2:
        passwordQuality = getString(R.string.key_info_label_password_policy_fair);
        break;
      case 3:
        passwordQuality = getString(R.string.key_info_label_password_policy_strong);
        break;
      default:
        passwordQuality = getString(R.string.key_info_label_password_policy_none);
    }

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_key_protection_requirements));
    // The value is the policy text, a blank line, then the OS-protection text. Its argument is
    // "forbidden" when isLocked() is true and "allowed" otherwise.
    keyInfoItem.put("value", passwordQuality + "\n"
        + "\n" + getString(
            R.string.key_info_label_os_protection,
            getString(key.isLocked() ?
                R.string.key_info_label_os_protection_forbidden :
                R.string.key_info_label_os_protection_allowed
            )));
    itemList.add(keyInfoItem);

    String eventsRegistration;
    // A key that is not online gets the single "disabled" line instead of a list.
    if (!key.isOnline()) {
      eventsRegistration = getString(R.string.key_info_label_events_collection_disabled);
    } else {
      // Every appended line ends with "\n", and the events line is always present. The substring
      // below therefore drops exactly one trailing newline and never meets an empty builder. For
      // example, events plus location gives "events\nlocation".
      StringBuilder events = new StringBuilder();
      events.append(getString(R.string.key_info_label_events_collection_events))
          .append("\n");
      if (key.isDeviceInfoCollectionEnabled()) {
        events.append(getString(R.string.key_info_label_events_collection_device_info))
            .append("\n");
      }
      if (key.isLocationCollectionEnabled()) {
        events.append(getString(R.string.key_info_label_events_collection_location))
            .append("\n");
      }
      if (key.isSimInfoCollectionEnabled()) {
        events.append(getString(R.string.key_info_label_events_collection_sim_info))
            .append("\n");
      }
      eventsRegistration = events.substring(0, events.length() - 1);
    }

    keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_events_registration));
    keyInfoItem.put("value", eventsRegistration);
    itemList.add(keyInfoItem);

    // A repeat initializeViews call swaps the items in the existing adapter, while the layout
    // manager and adapter are attached again on every call.
    if (mKeyInfoAdapter == null) {
      mKeyInfoAdapter = new KeyInfoAdapter(itemList, this);
    } else {
      mKeyInfoAdapter.updateItems(itemList);
    }
    mBinding.recyclerViewKeyInfo.setLayoutManager(new LinearLayoutManager(getActivity()));
    mBinding.recyclerViewKeyInfo.setAdapter(mKeyInfoAdapter);
    // Runs after the key list is set so the backup row reflects the same user.
    updateBackupInfo();

    // Set up action links
    Theme theme = ThemesManager.getInstance().findThemeBySystemId(mViewModel.getUser().getPublicId());
    // The whole system-info block is hidden when no theme matches or neither link is set.
    // Otherwise each action is shown or hidden on its own below.
    if (theme == null || (
        (theme.getAboutLink() == null || theme.getAboutLink().isEmpty()) &&
        (theme.getFeedbackLink() == null || theme.getFeedbackLink().isEmpty())
    )) {
      mBinding.layoutSystemInfo.setVisibility(View.GONE);
    } else {
      mBinding.layoutSystemInfo.setVisibility(View.VISIBLE);
      if (theme.getAboutLink() != null && !theme.getAboutLink().isEmpty()) {
        mBinding.actionAboutSystem.setVisibility(View.VISIBLE);
        mBinding.separatorAboutSystem.setVisibility(View.VISIBLE);
        // A null or empty getLabel() falls back to a generic label that does not insert the name.
        String moreAboutLinkLabel = mViewModel.getUser().getLabel() == null ||
            mViewModel.getUser().getLabel().isEmpty() ?
            getString(R.string.key_info_action_more_info) :
            getString(R.string.key_info_action_more_about_system, mViewModel.getUser().getLabel());
        mBinding.actionAboutSystem.setText(moreAboutLinkLabel);
        mBinding.actionAboutSystem.setOnClickListener(v -> {
          ViewEditor.getInstance().registerClick(v,
              "Button \"About system\" when viewing key info for " + mViewModel.getUser().getUserId());
          try {
            // Opens the about link as a Uri with ACTION_VIEW. Any failure, including no app to
            // handle it, is logged and reported in a snackbar that contains the link.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(theme.getAboutLink()));
            startActivity(intent);
          } catch (Exception e) {
            e("Cannot open " + theme.getAboutLink(), e);
            getHostActivity().showSnackBar(getString(
                R.string.common_error_cannot_open_link, theme.getAboutLink()));
          }
        });
      } else {
        mBinding.actionAboutSystem.setVisibility(View.GONE);
        mBinding.separatorAboutSystem.setVisibility(View.GONE);
      }
      // The feedback link is not opened as a URL. It is used as the recipient address of an email
      // intent.
      if (theme.getFeedbackLink() != null) {
        mBinding.actionFeedback.setVisibility(View.VISIBLE);
        mBinding.separatorFeedback.setVisibility(View.VISIBLE);
        mBinding.actionFeedback.setText(R.string.key_info_action_feedback);
        mBinding.actionFeedback.setOnClickListener(v -> {
          ViewEditor.getInstance().registerClick(v,
              "Button \"Feedback\" when viewing key info for " + mViewModel.getUser().getUserId());
          try {
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare "mailto:" Uri goes to email apps. EXTRA_EMAIL takes an
            // array of recipients, here holding only the theme's address.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { theme.getFeedbackLink() });
            try {
              startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
              getHostActivity().showSnackBar(getString(
                  R.string.help_error_no_email_app));
            }
          } catch (Exception e) {
            e("Caught exception trying to send logs", e);
            getHostActivity().showSnackBar(getString(
                R.string.common_error_cannot_open_link, theme.getFeedbackLink()));
          }
        });
      } else {
        mBinding.actionFeedback.setVisibility(View.GONE);
        mBinding.separatorFeedback.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The backup row is shown only when isTemporary() is true. It then shows either the "created"
   * status or the create action.
   */
  public void updateBackupInfo() {
    if (!mViewModel.getUser().isTemporary()) {
      mBinding.layoutBackup.setVisibility(View.GONE);
    } else {
      mBinding.layoutBackup.setVisibility(View.VISIBLE);
      // If SharedData already records a backup for this user, the status label replaces the create
      // action. Otherwise the create action is shown, and its listener is set again on each call.
      if (SharedData.getInstance().isBackupCreated(mViewModel.getUser())) {
        mBinding.labelBackupStatus.setVisibility(View.VISIBLE);
        mBinding.actionCreateBackup.setVisibility(View.GONE);
      } else {
        mBinding.labelBackupStatus.setVisibility(View.GONE);
        mBinding.actionCreateBackup.setVisibility(View.VISIBLE);
        mBinding.actionCreateBackup.setOnClickListener(v -> {
          ViewEditor.getInstance().registerClick(v,
              "Button \"Create backup\" when viewing key info for " + mViewModel.getUser().getUserId());
          // The view model starts the backup flow, and calling updateBackupInfo again later
          // switches the row to the created status.
          mViewModel.startBackupCreation();
        });
      }
    }
  }

  /**
   * Returns at once while the view model has no certificate info, leaving the section as it was.
   * Otherwise it always adds the status row, and adds seven more rows only when an X509Certificate
   * is present.
   */
  public void updateCertificateInfo() {
    if (mViewModel.getCertificateInfo() == null) return;
    CertificateInfo.CertificateStatus status = mViewModel.getCertificateInfo().getStatus();
    X509Certificate certificate = mViewModel.getCertificateInfo().getX509Certificate();

    // Set up header's data
    mBinding.layoutCertificateInfo.setVisibility(View.VISIBLE);
    ArrayList<HashMap<String, CharSequence>> itemList = new ArrayList<>();
    HashMap<String, CharSequence> keyInfoItem = new HashMap<>();
    keyInfoItem.put("title", getString(R.string.key_info_title_certificate_status));
    // CERT_ISSUE_ERROR, CERT_EXPIRED and INVALID are drawn in the theme's error colour through
    // TextTools.colouredText. The other listed statuses are plain text, and any status not listed
    // shows "unknown".
    switch (status) {
      case CERT_REQUEST_CREATED:
        keyInfoItem.put("value", getString(R.string.key_info_label_certificate_status_request_created));
        break;
      case CERT_ISSUED:
        keyInfoItem.put("value", getString(R.string.key_info_label_certificate_status_issued));
        break;
      case CERT_ISSUE_ERROR:
        keyInfoItem.put(
            "value",
            TextTools.colouredText(
                getString(R.string.key_info_label_certificate_status_issue_error),
                ThemesManager.getInstance().getColor(
                    getHostActivity(), Theme.Colours.error)));
        break;
      case CERT_REVOKED:
        keyInfoItem.put("value", getString(R.string.key_info_label_certificate_status_revoked));
        break;
      case CERT_EXPIRED:
        keyInfoItem.put("value",
            TextTools.colouredText(
                getString(R.string.key_info_label_certificate_status_expired),
                ThemesManager.getInstance().getColor(
                    getHostActivity(), Theme.Colours.error)));
        break;
      case INVALID:
        keyInfoItem.put("value",
            TextTools.colouredText(
                getString(R.string.key_info_label_certificate_status_invalid),
                ThemesManager.getInstance().getColor(
                    getHostActivity(), Theme.Colours.error)));
        break;
      default:
        keyInfoItem.put("value", getString(R.string.key_info_label_certificate_status_unknown));
        break;
    }
    itemList.add(keyInfoItem);

    if (certificate != null) {
      keyInfoItem = new HashMap<>();
      keyInfoItem.put("title", getString(R.string.key_info_title_certificate_serial_number));
      // The BigInteger serial number is shown in decimal by toString().
      keyInfoItem.put("value", certificate.getSerialNumber().toString());
      itemList.add(keyInfoItem);

      keyInfoItem = new HashMap<>();
      keyInfoItem.put("title", getString(R.string.key_info_title_certificate_issued_to));
      // X500Principal.getName() gives the distinguished name in RFC 2253 string form, for both
      // subject and issuer.
      keyInfoItem.put("value", certificate.getSubjectX500Principal().getName());
      itemList.add(keyInfoItem);

      keyInfoItem = new HashMap<>();
      keyInfoItem.put("title", getString(R.string.key_info_title_certificate_issued_by));
      keyInfoItem.put("value", certificate.getIssuerX500Principal().getName());
      itemList.add(keyInfoItem);

      keyInfoItem = new HashMap<>();
      keyInfoItem.put("title", getString(R.string.key_info_title_certificate_valid_from));
      keyInfoItem.put("value", TextTools.formattedDate(certificate.getNotBefore()));
      itemList.add(keyInfoItem);

      keyInfoItem = new HashMap<>();
      keyInfoItem.put("title", getString(R.string.key_info_title_certificate_valid_to));
      keyInfoItem.put("value", TextTools.formattedDate(certificate.getNotAfter()));
      itemList.add(keyInfoItem);

      keyInfoItem = new HashMap<>();
      keyInfoItem.put("title", getString(R.string.key_info_title_certificate_signature_algorithm));
      keyInfoItem.put("value", certificate.getSigAlgName());
      itemList.add(keyInfoItem);

      keyInfoItem = new HashMap<>();
      keyInfoItem.put("title", getString(R.string.key_info_title_certificate_version));
      // getVersion() is the X.509 version number, so a v3 certificate shows "3".
      keyInfoItem.put("value", certificate.getVersion() + "");
      itemList.add(keyInfoItem);
    }

    // A new adapter is created on every call, so repeated calls replace the certificate rows
    // instead of adding to them.
    KeyInfoAdapter certificateInfoAdapter = new KeyInfoAdapter(itemList, this);
    mBinding.recyclerViewCertificateInfo.setLayoutManager(new LinearLayoutManager(getActivity()));
    mBinding.recyclerViewCertificateInfo.setAdapter(certificateInfoAdapter);

  }

}
