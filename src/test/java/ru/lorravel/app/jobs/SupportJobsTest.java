package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.views.activities.SupportRequestActivity;

/** J20 and J21: settings, help (sends logs) and the support request e-mail with the log archive. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has its own data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppHost.setUpWithOwnStandIns();
        AppHost.launch(null);
        AppHost.settle(2000);
    }

    @Test
    public void helpPageFromSettingsSendsLogs() throws Exception {
        AppHost.top().findViewById(R.id.button_settings).performClick();
        AppHost.settle(500).findViewById(R.id.action_help).performClick();
        Activity help = AppHost.settle(2000);
        assertEquals("WebActivity", help.getClass().getSimpleName());
        WebView page = help.findViewById(R.id.web_view);
        // the online FAQ page does not answer here: the bundled one is shown
        assertEquals(help.getString(R.string.help_config_faq_content_asset_path), shadowOf(page).getLastLoadedUrl());

        // the page's mailto: link, as the WebView hands it on
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("mailto:dev@localhost"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }));
        Intent email = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("dev@localhost", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertArchive(help, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void supportRequestSendsAnEmailWithTheLogArchive() throws Exception {
        Activity activity = Robolectric.buildActivity(SupportRequestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SupportRequestActivity.class)).setup().get();
        AppHost.settle(300);
        EditText text = activity.findViewById(R.id.edit_text_enter_value);
        text.setText("The confirmation of my payment fails");
        activity.findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("mailto", email.getSelector().getData().getScheme());
        assertEquals(activity.getString(R.string.help_config_email_reference), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("The confirmation of my payment fails", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArchive(activity, email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static void assertArchive(Activity activity, Uri archive) throws Exception {
        assertEquals(activity.getString(R.string.common_config_file_provider), archive.getAuthority());
        // the provider's "logs" root is the cache folder's logs/
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(activity.getCacheDir(), archive.getPath())))) {
            assertNotNull(zip.getNextEntry());
        }
    }
}
