/*
 * Robolectric tests that drive the app from a QR image or a deep link to the screen it should
 * open, and check the outcome on the test signing server. Each test runs between AppHost set-up
 * and tear-down. The image tests share one path. scanImage launches MainActivity, and openScanner
 * grants the camera and opens ScannerActivity. qrPng renders the text as a PNG in the temporary
 * folder, and pick answers the scanner's content picker with that file. Link tests instead launch
 * the app with a URI and let it settle. Keys come from the server's issueKey, either scanned raw
 * as key_json or stored and registered through registeredKey.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.views.activities.LoginActivity;
import ru.lorravel.app.mvvm.views.activities.MainActivity;
import ru.lorravel.app.mvvm.views.activities.RegistrationActivity;
import ru.lorravel.app.mvvm.views.activities.ScannerActivity;
import ru.lorravel.app.mvvm.views.activities.TransactionActivity;
import tech.brisavik.sdk.core.PCUser;

/** Scanning a QR code from an image file, an instant confirmation link and remote login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest {
    /**
     * Holds the PNG files qrPng writes; JUnit deletes the folder after each test, so files from
     * one test do not reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    @Test
    public void keyQrFromAnImageFileOpensRegistration() throws Exception {
        // The QR carries the issued key's key_json, and its user_id must match the PCUser that
        // RegistrationActivity receives as the data_user extra.
        JSONObject key = AppHost.signing().issueKey("bank1", "Alice", 0, false);
        Activity shown = scanImage(key.getString("key_json"));
        // AppHost.screen of the activity is the failure message, so a failing run shows which
        // screen appeared instead.
        assertTrue(AppHost.screen(shown), shown instanceof RegistrationActivity);
        assertEquals(key.getString("user_id"), ((PCUser) shown.getIntent().getSerializableExtra("data_user")).getUserId());
    }

    @Test
    public void loginLinkQrFromAnImageFileOpensLogin() throws Exception {
        PCUser user = registeredKey();
        // addLogin returns the login JSON that loginLink URL-encodes into the login_json
        // parameter; its text must reach the confirmation label unchanged.
        JSONObject login = AppHost.signing().addLogin(user.getUserId(), "Log in to bank1 on the web");
        Activity shown = scanImage(loginLink(login));
        assertTrue(AppHost.screen(shown), shown instanceof LoginActivity);
        assertEquals("Log in to bank1 on the web", ((TextView) shown.findViewById(R.id.label_transaction_text)).getText().toString());
    }

    @Test
    public void imageWithAnotherQrSaysWrongQrAndKeepsScanning() throws Exception {
        // A URL in a QR decodes fine but is neither a key nor a login, so the scanner must report
        // it and stay open rather than finish.
        MainActivity main = (MainActivity) AppHost.launch(null);
        AppHost.settle(2000);
        ScannerActivity scanner = openScanner(main);
        pick(scanner, qrPng("https://example.org/not-a-key"));
        TextView status = ((DecoratedBarcodeView) scanner.findViewById(R.id.view_barcode_scanner)).getStatusView();
        String wrong = scanner.getString(R.string.scanner_message_wrong_qr);
        // Decoding completes asynchronously, so this polls every 50 ms for up to five seconds
        // until the status view shows the wrong-QR message; if it never comes, the assertion below
        // fails with the last text.
        for (long end = System.currentTimeMillis() + 5000; !wrong.contentEquals(status.getText()) && System.currentTimeMillis() < end; ) {
            AppHost.settle(50);
        }
        assertEquals(wrong, status.getText().toString());
        // The scanner is not finishing, which is what lets the user try another code.
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void loginLinkIsConfirmedWithTheOnlyKey() throws Exception {
        PCUser user = registeredKey();
        JSONObject login = AppHost.signing().addLogin(user.getUserId(), "Log in to bank1 on the web");
        // No scan this time: the login link itself is the launch URI, and with one registered key
        // the app goes straight to LoginActivity.
        AppHost.launch(loginLink(login));
        Activity shown = AppHost.settle(4000);
        assertTrue(AppHost.screen(shown), shown instanceof LoginActivity);
        assertEquals("Log in to bank1 on the web", ((TextView) shown.findViewById(R.id.label_transaction_text)).getText().toString());
        shown.findViewById(R.id.button_confirm).performClick();
        AppHost.settle(3000);
        // The login's transaction id is read back from the server's record of the key, under
        // logins keyed by the login's sid, and that transaction must now be confirmed.
        String transactionId = AppHost.signing().key(user.getUserId()).getJSONObject("logins")
                .getJSONObject(login.getString("sid")).getString("transaction_id");
        assertEquals("confirmed", AppHost.signing().transaction(user.getUserId(), transactionId).getString("status"));
    }

    @Test
    public void instantConfirmationLinkOpensTheTransaction() throws Exception {
        PCUser user = registeredKey();
        String transactionId = AppHost.signing().addTransaction(user.getUserId(), "Pay 100 RUB to Bob", null, null);
        // The confirmation link names the key and the transaction in its query, so the app can
        // open that transaction directly.
        AppHost.launch("lorravel://start_confirmation?user_id=" + user.getUserId() + "&transaction_id=" + transactionId);
        Activity shown = AppHost.settle(4000);
        assertTrue(AppHost.screen(shown), shown instanceof TransactionActivity);
        assertEquals("Pay 100 RUB to Bob", ((TextView) shown.findViewById(R.id.label_transaction_text)).getText().toString());
        shown.findViewById(R.id.button_confirm).performClick();
        AppHost.settle(3000);
        assertEquals("confirmed", AppHost.signing().transaction(user.getUserId(), transactionId).getString("status"));
    }

    @Test
    public void instantConfirmationForAnUnknownKeySaysSo() throws Exception {
        registeredKey();
        // No key has this user_id, so the cannot-find-key message must appear; this polls every
        // 100 ms for up to eight seconds, since the message can come after the launch settles.
        AppHost.launch("lorravel://start_confirmation?user_id=unknown&transaction_id=t1");
        String message = RuntimeEnvironment.getApplication().getString(R.string.main_error_cannot_find_key);
        for (long end = System.currentTimeMillis() + 8000; !AppHost.screen(AppHost.top()).contains(message) && System.currentTimeMillis() < end; ) {
            AppHost.settle(100);
        }
        assertTrue(AppHost.screen(AppHost.top()), AppHost.screen(AppHost.top()).contains(message));
    }

    /** Starts the app, scans a PNG of the QR code from a file and hands the result back, as the app does. */
    private Activity scanImage(String text) throws Exception {
        MainActivity main = (MainActivity) AppHost.launch(null);
        AppHost.settle(2000);
        ScannerActivity scanner = openScanner(main);
        pick(scanner, qrPng(text));
        AppHost.settle(1000);
        // A decoded key or login must finish the scanner; the activity on top after the next
        // settle is what the caller checks.
        assertTrue(scanner.isFinishing());
        return AppHost.settle(3000);
    }

    private static String loginLink(JSONObject login) throws Exception {
        // Encoded as UTF-8 so the JSON's braces, quotes and spaces survive as one query value.
        return "lorravel://loq?login_json=" + URLEncoder.encode(login.toString(), StandardCharsets.UTF_8.name());
    }

    /** The scanner as MainActivity opens it, with the camera allowed. */
    private static ScannerActivity openScanner(MainActivity main) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.openQrScanner();
        Activity scanner = AppHost.settle(500);
        assertTrue(AppHost.screen(scanner), scanner instanceof ScannerActivity);
        return (ScannerActivity) scanner;
    }

    /** Presses "upload" and answers the image picker with the file. */
    private static void pick(ScannerActivity scanner, Uri image) throws Exception {
        scanner.findViewById(R.id.button_upload).performClick();
        // The upload button starts the picker for a result, and the recorded intent must be
        // ACTION_GET_CONTENT; backFromOtherApp then delivers RESULT_OK with the file URI as data,
        // as a picker app would.
        Intent picker = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        AppHost.backFromOtherApp(scanner, picker, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** A key the signing server issued, activated, kept without a PIN (the default password) and registered. */
    private static PCUser registeredKey() throws Exception {
        return AppHost.storedKey(AppHost.signing().issueKey("bank1", "Alice", 0, false), "Alice", PayControlApplication.DEFAULT_PASSWORD,
                new ProtectionMethod("Alice", ProtectionMethod.Type.DefaultPassword, null), true);
    }

    /** A PNG of the QR code, drawn with ZXing's encoder. */
    private Uri qrPng(String text) throws Exception {
        // The returned matrix is 600 by 600, with the QR modules scaled up and a white margin
        // around them.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set bits become opaque black and clear bits opaque white, as ARGB_8888 colour
                // ints.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File png = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless and ignores the quality value, so the decoded pixels match the
            // matrix.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file URI is what the picker result carries as its data.
        return Uri.fromFile(png);
    }
}
