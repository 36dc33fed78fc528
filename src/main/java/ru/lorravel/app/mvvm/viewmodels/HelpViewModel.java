/*
 * Decides which web content (help FAQ or about page) the web screen shows and builds an email
 * intent that sends device logs. For HELP while online, initialize probes the online FAQ URL on a
 * worker thread and falls back to the bundled asset path; every other case picks an asset path
 * synchronously. In all branches mHelpURI and mWebViewTitle are set before READY_TO_LOAD_HELP is
 * posted, so the view reads the getters after that state. sendLogs attaches a logs archive from
 * FileSystemUtils, and deleteTempLogsArchive removes such an archive afterwards.
 */
package ru.lorravel.app.mvvm.viewmodels;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.viewmodels.support_request.EmailTitleFormatterProcess;
import ru.lorravel.app.mvvm.views.activities.WebActivity;
import ru.lorravel.app.utils.FileSystemUtils;

public class HelpViewModel extends AbstractPayControlViewModel {

    /**
     * Only state this class posts; it means the URI and title are ready to read.
     */
    public static final int READY_TO_LOAD_HELP = 1;

    /**
     * Holds either the online FAQ URL or an asset path string.
     */
    private String mHelpURI;

    private String mWebViewTitle;

    public void deleteTempLogsArchive() {
        FileSystemUtils.getInstance().deleteTempLogsArchiveIfAny();
    }

    public String getHelpURI() {
        return mHelpURI;
    }

    public String getWebViewTitle() {
        return mWebViewTitle;
    }

    @Override
    public boolean initialize(Intent params) {
        boolean successful = super.initialize(params);
        if (successful) {
            d("web view type: " + params.getExtras().get("data_web_view_type"));

            WebActivity.WebViewType type =
                    (WebActivity.WebViewType) params.getSerializableExtra("data_web_view_type");

            // Only HELP while online is probed; ABOUT, offline use or a missing type go straight
            // to bundled content, a missing type getting the help page.
            if (isOnline() && type == WebActivity.WebViewType.HELP) {
                mWebViewTitle = getString(R.string.help_title);

                postLiveProcess(getString(R.string.common_message_loading), null, null);

                // Use the online help if it is reachable, otherwise fall back to the bundled asset
                new Thread(() -> {

                    String onlineURI = getString(R.string.help_config_faq_content_url);

                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(onlineURI);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // Connect timeout of 7000 milliseconds, so an unreachable server falls
                        // back to the asset instead of hanging the loading screen.
                        connection.setConnectTimeout(7000);
                        connection.connect();
                        // Only HTTP 200 accepts the online page; any other code or any exception
                        // selects the asset path.
                        if (connection.getResponseCode() == 200)
                            mHelpURI = onlineURI;
                        else {
                            e("Cannot load online URL: " + connection.getResponseCode() + " " + connection.getResponseMessage());
                            mHelpURI = getString(R.string.help_config_faq_content_asset_path);
                        }
                    } catch (Exception e) {
                        e("Caught exception trying to load help from " + onlineURI, e);
                        mHelpURI = getString(R.string.help_config_faq_content_asset_path);
                    } finally {
                        // Closed on every path, success, bad status or exception.
                        if (connection != null)
                            connection.disconnect();
                    }

                    // Runs after mHelpURI is assigned in every branch, so the view never sees the
                    // ready state with a null URI.
                    notifyLiveProcessFinished();
                    postState(READY_TO_LOAD_HELP);

                }).start();
            } else {
                if (type == WebActivity.WebViewType.ABOUT) {
                    mHelpURI = getString(R.string.about_config_content_asset_path);
                    mWebViewTitle = getString(R.string.about_title);
                } else {
                    mWebViewTitle = getString(R.string.help_title);
                    mHelpURI = getString(R.string.help_config_faq_content_asset_path);
                }

                postState(READY_TO_LOAD_HELP);
            }
        }
        return successful;
    }

    /**
     * Any failure while building the intent posts a cannot-open-link error; a device with no
     * handling app gets the no-email-app message.
     */
    public void sendLogs(Context context, String devEmail) {

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            // The mailto selector limits handlers to email apps while ACTION_SEND still allows an
            // attachment.
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{devEmail});

            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;

            // Subject example: manufacturer "Maker", brand "Maker", model "M1", API 33 gives "...
            // Maker M1 (API 33)"; with brand "Label" it gives "... Maker Label M1 (API 33)".
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) +
                    " - " + new EmailTitleFormatterProcess.EmailTitleDataFormatter().getTitle() +
                    " - " + getString(R.string.help_label_device) +
                    (Build.MANUFACTURER.equals(Build.BRAND) ? " " + manufacturer : " " + manufacturer + " " + brand)
                    + " " + Build.MODEL +
                    " (API " + Build.VERSION.SDK_INT + ")");

            Uri logsArchiveUri = FileSystemUtils.getInstance().getDeviceLogs();

            if (logsArchiveUri != null) {
                i("Adding device logs as attachment: " + logsArchiveUri.getPath());
                intent.putExtra(Intent.EXTRA_STREAM, logsArchiveUri);
                // Lets the receiving mail app read the archive URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else e("Cannot attach archive with device logs");

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                postDispensableError(null, getString(R.string.help_error_no_email_app, devEmail));
            }

        } catch (Exception e) {
            e("Caught exception trying to send logs", e);
            postDispensableError(null, getString(R.string.common_error_cannot_open_link, devEmail));
        }
    }
}
