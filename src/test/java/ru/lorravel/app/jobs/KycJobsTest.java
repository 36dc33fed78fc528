package ru.lorravel.app.jobs;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.views.activities.KYCActivity;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.activities.RegistrationActivity;
import stubs.kyc.KycServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.lorravel.app.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

/** Remote identification (KYC) from its link, against the KYC server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KycJobsTest {
    private KycServer kyc;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        // FileProvider keeps its roots in a static map across tests, each with its own data folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    private Activity open(String... sources) throws Exception {
        kyc = new KycServer(Arrays.asList(sources), KycServer.signingIssuer(AppHost.signing()));
        kyc.start(0);
        AppHost.launch("lorravel://kyc?kyc_json=" + Uri.encode(kyc.qrPayload("bank")));
        return AppHost.settle(4000);
    }

    /** The user allows the camera when the app asks. */
    private static void allowCamera(Activity kyc) throws Exception {
        shadowOf(kyc.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        kyc.onRequestPermissionsResult(shadowOf(kyc).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.settle(500);
    }

    /** The next activity the KYC screen started for a result, past the system's permission dialogs. */
    private static Intent started(Activity activity) {
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && (next.intent.getPackage() != null && next.intent.getPackage().contains("permissioncontroller")
                || next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(KYCActivity.class.getName())));
        return next == null ? null : next.intent;
    }

    /** The system camera app: writes a photo (else bytes that are no image) where the app asked and returns OK. */
    private static void takePhoto(Activity kyc, boolean readable) throws Exception {
        Intent camera = started(kyc);
        // the file behind the app's content URI (cache-path "kyc"), as the camera app reaches it
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        File file = new File(new File(kyc.getCacheDir(), "kyc"), output.getLastPathSegment());
        if (readable) ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        else Files.write(file.toPath(), new byte[]{1, 2, 3});
        AppHost.backFromOtherApp(kyc, camera, Activity.RESULT_OK, null);
    }

    private static void click(Activity activity, int id, long settle) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.settle(settle);
    }

    /**
     * After a session whose selfie can't be read, a new session's photos go to the KYC server, which
     * reads them; its OCR results, declined, ask for the passport again, and the session ends in a new key.
     */
    @Test
    public void kycLinkAfterAFailedSessionEndsInANewKey() throws Exception {
        Activity kyc = open("PHOTO_SELFIE", "PHOTO_PASSPORT_PAGES_2_3");
        click(kyc, R.id.button_action, 500);
        click(kyc, R.id.button_action, 500);
        allowCamera(kyc);
        takePhoto(kyc, false);
        click(kyc, R.id.button_action, 500);
        takePhoto(kyc, true);
        click(kyc, R.id.button_action, 4000);
        click(kyc, R.id.button_action, 1000);
        Activity main = AppHost.settleUntil(top -> !AppHost.views(top, R.id.button_open_kyc_session).isEmpty());
        AppHost.click(main, R.string.main_action_start_from_scratch);
        AppHost.settle(1000).onBackPressed(); // the scanner; the user opens the bank's link instead
        AppHost.settle(500);
        AppHost.launch("lorravel://kyc?kyc_json=" + Uri.encode(this.kyc.qrPayload("bank")));
        kyc = AppHost.settle(4000);
        assertTrue(kyc instanceof KYCActivity);
        assertEquals(kyc.getString(R.string.kyc_title_intended_actions), text(kyc, R.id.label_title));
        click(kyc, R.id.button_action, 500);
        assertEquals(kyc.getString(R.string.kyc_title_action_selfie), text(kyc, R.id.label_title));
        click(kyc, R.id.button_action, 500);
        takePhoto(kyc, true);
        assertEquals(kyc.getString(R.string.kyc_title_action_passport_pages_2_3), text(kyc, R.id.label_title));
        click(kyc, R.id.button_action, 500);
        takePhoto(kyc, true);
        assertEquals(kyc.getString(R.string.kyc_title_ready_for_analysis), text(kyc, R.id.label_title));
        click(kyc, R.id.button_action, 4000);
        assertEquals(kyc.getString(R.string.kyc_title_analysis_started), text(kyc, R.id.label_title));
        click(kyc, R.id.button_action, 1000);
        assertTrue(kyc.isFinishing());
        // back on the key list (one), its KYC panel shows the session's status and what to do next
        main = AppHost.settleUntil(top -> !AppHost.views(top, R.id.button_open_kyc_session).isEmpty());
        assertEquals(main.getString(R.string.common_label_kyc_session_status_ocr_success), text(main, R.id.label_kyc_session_status));
        assertEquals(1, AppHost.views(main, R.id.layout_kyc_session).size());
        // the OCR results declined: the passport photo is taken again
        AppHost.click(main, R.string.common_action_show);
        kyc = AppHost.waitFor(R.id.button_decline, 1);
        click(kyc, R.id.button_decline, 2000);
        click(kyc, R.id.button_action, 500);
        assertEquals(kyc.getString(R.string.kyc_title_action_passport_pages_2_3), text(kyc, R.id.label_title));
        click(kyc, R.id.button_action, 500);
        takePhoto(kyc, true);
        // approved and verified by the tax service: the new key goes to registration
        AppHost.click(AppHost.settleUntil(top -> top instanceof MainActivity && !AppHost.views(top, R.id.button_open_kyc_session).isEmpty()), R.string.common_action_show);
        AppHost.view(AppHost.waitFor(R.id.button_confirm, 1), R.id.button_confirm).performClick();
        AppHost.view(AppHost.waitFor(R.id.action_verify_with_fns, 1), R.id.action_verify_with_fns).performClick();
        AppHost.click(AppHost.settleUntil(top -> AppHost.screen(top).contains(top.getString(R.string.common_action_continue))), R.string.common_action_continue);
        AppHost.settleUntil(top -> top instanceof RegistrationActivity);
    }

    /** With a liveness video required, the liveness step ends at the liveness SDK's licence refusal. */
    @Test
    public void livenessStepEndsAtTheLicenceRefusal() throws Exception {
        Activity kyc = open("VIDEO_LIVENESS_SMILE", "PHOTO_SELFIE");
        click(kyc, R.id.button_action, 500);
        assertEquals(kyc.getString(R.string.kyc_title_action_oz_liveness), text(kyc, R.id.label_title));
        click(kyc, R.id.button_action, 500);
        allowCamera(kyc);
        AppHost.settle(2000);
        assertEquals(kyc.getString(R.string.kyc_title_action_oz_liveness), text(kyc, R.id.label_title));
        assertTrue(text(kyc, com.google.android.material.R.id.snackbar_text).contains("LicenseAssetId"));
        assertEquals(null, started(kyc));
    }
}
