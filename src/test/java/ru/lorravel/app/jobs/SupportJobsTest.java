/*
 * Robolectric tests for the help page reached from settings and for the support-request form, each
 * ending in an e-mail intent that carries the app's log archive. Before each test, setUp empties
 * FileProvider's static root cache, sets up AppHost, starts the app and lets the main screen
 * settle. Both tests then walk the UI from the top activity. The shared assertArchive checks that
 * the e-mail's stream URI uses the app's file provider and that the file behind it opens as a zip
 * with at least one entry.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.views.activities.SupportRequestActivity;

/** Settings, help (sends logs) and the support request e-mail with the log archive. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has its own data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static: reflection makes it reachable, and get(null) reads the
        // static value.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Set-up comes after the clear, so the provider resolves its roots against this test's
        // data folder.
        AppHost.setUpWithOwnStandIns();
        AppHost.launch(null);
        AppHost.settle(2000);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    @Test
    public void helpPageFromSettingsSendsLogs() throws Exception {
        AppHost.top().findViewById(R.id.button_settings).performClick();
        AppHost.settle(500).findViewById(R.id.action_help).performClick();
        Activity help = AppHost.settle(2000);
        // Compared by simple name, since WebActivity is not imported here.
        assertEquals("WebActivity", help.getClass().getSimpleName());
        WebView page = help.findViewById(R.id.web_view);
        // the online FAQ page does not answer here: the bundled one is shown
        assertEquals(help.getString(R.string.help_config_faq_content_asset_path), shadowOf(page).getLastLoadedUrl());

        // the page's mailto: link, tapped: the WebView hands it on
        String html = new String(help.getAssets().open("faq.html").readAllBytes(), StandardCharsets.UTF_8);
        // The first mailto href in the bundled faq.html is the link a user would tap; the whole
        // html is the failure message if none is found.
        Matcher link = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        // The result must be true, meaning the WebView does not load the mailto: itself; the
        // minimal WebResourceRequest answers as a main-frame GET made with a gesture.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link.group(1)); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }));
        // The client's handling shows as the next activity started from help: an ACTION_SEND
        // e-mail to the configured support address.
        Intent email = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(help.getString(R.string.help_config_email_reference), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String subject = email.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject must name the device model and API level, with no leftover % sign.
        assertTrue(subject, subject.contains(Build.MODEL) && subject.contains(String.valueOf(Build.VERSION.SDK_INT)) && !subject.contains("%"));
        assertArchive(help, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void supportRequestSendsAnEmailWithTheLogArchive() throws Exception {
        AppHost.top().findViewById(R.id.button_help).performClick();
        AppHost.click(AppHost.settle(500), R.string.common_action_write);
        Activity activity = AppHost.settle(1000);
        assertTrue(activity instanceof SupportRequestActivity);
        assertEquals(activity.getString(R.string.help_title_support_request), AppHost.text(activity, R.id.label_title));
        assertEquals(activity.getString(R.string.common_action_next), AppHost.text(activity, R.id.button_next));
        // Before sending, the success panel is absent.
        assertTrue(AppHost.views(activity, R.id.success_email_container).isEmpty());
        EditText text = activity.findViewById(R.id.edit_text_enter_value);
        text.setText("nineteen characters");
        assertFalse(activity.findViewById(R.id.button_next).isEnabled()); // twenty at least
        // Thirty-six characters, enough to enable Next.
        text.setText("The confirmation of my payment fails");
        activity.findViewById(R.id.button_next).performClick();
        AppHost.settle(500);

        // The last intent started for another app is a chooser wrapping the e-mail; the e-mail's
        // selector has the mailto scheme, so e-mail apps are the ones offered.
        Intent chooser = AppHost.othersStarted().get(AppHost.othersStarted().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("mailto", email.getSelector().getData().getScheme());
        assertEquals(activity.getString(R.string.help_config_email_reference), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("The confirmation of my payment fails", email.getStringExtra(Intent.EXTRA_TEXT));
        // The read-grant flag lets the chosen e-mail app open the archive's content URI.
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArchive(activity, email.getParcelableExtra(Intent.EXTRA_STREAM));
        // the e-mail app returns once the e-mail has gone: the success panel replaces the form
        assertTrue(AppHost.views(activity, R.id.success_email_container).isEmpty());
        // The chooser returns RESULT_CANCELED, yet the form must give way to the success panel:
        // the screen treats any return as sent.
        AppHost.backFromOtherApp(activity, chooser, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.help_title_support_request_sent), AppHost.text(activity, R.id.label_title_email_sucess));
        assertTrue(AppHost.views(activity, R.id.email_container).isEmpty());
    }

    private static void assertArchive(Activity activity, Uri archive) throws Exception {
        // The URI's authority must be the app's own file provider.
        assertEquals(activity.getString(R.string.common_config_file_provider), archive.getAuthority());
        // the provider's "logs" root is the cache folder's logs/
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(activity.getCacheDir(), archive.getPath())))) {
            // An empty archive would fail here.
            assertNotNull(zip.getNextEntry());
        }
    }
}
