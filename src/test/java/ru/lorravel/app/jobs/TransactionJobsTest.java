package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.lorravel.app.AppHost.await;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.PayControlApplication;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.mvvm.repository.SharedData;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.core.DeviceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.core.RegularKeysProcessor;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.SdkError;

/** J3-J7: the key list, transactions and operations of a key, against the signing server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {
    private static final String PIN = "1357";
    /** The longest wait for a screen to be ready: slow machines take many times longer than this one. */
    private static final long WAIT = 60_000;

    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        // a new process: no transaction or error in hand from an earlier test
        SharedData.getInstance().setCurrentTransaction(null);
        SharedData.getInstance().setCurrentTransactionList(null);
        SharedData.getInstance().setCurrentOperation(null);
        SharedData.getInstance().setCurrentOperationList(null);
        SharedData.getInstance().setCurrentTransactionProcessingError(null);
        server = AppHost.signing();
    }

    @Test
    public void keyListShowsPendingCountsAndDropsAKeyDeletedOnTheServerOnPullToRefresh() throws Exception {
        PCUser user = savedKey("Alice");
        server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        server.addOperation(user.getUserId(), "Salary batch", Arrays.asList("Pay 10 to Ann", "Pay 20 to Ben"));
        AppHost.launch(null);
        Activity shown = keyListCounted(2);
        assertEquals("Alice", text(shown, "label_user_name"));
        assertEquals("2 transactions for key", text(shown, "label_user_transactions"));

        server.deleteKey(user.getUserId());
        SwipeRefreshLayout refreshable = (SwipeRefreshLayout) view(shown, "layout_refreshable_area");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshable)).onRefresh();
        shown = AppHost.settleUntil(a -> views(a, "label_user_name").isEmpty(), WAIT);
        assertTrue(PCUsersManager.getAllUsers().isEmpty());
        assertNull(find(shown.getWindow().getDecorView(), id(shown, "label_user_name")));
    }

    @Test
    public void checkedTransactionsOfAKeyAreConfirmedAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        String kept = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        String confirmed = server.addTransaction(user.getUserId(), "Pay 200 to Eve", null, null);
        server.addOperation(user.getUserId(), "Salary batch", Arrays.asList("Pay 10 to Ann", "Pay 20 to Ben"));
        AppHost.launch(null);
        click(keyListCounted(3), "button_open_transactions");
        Activity list = AppHost.settleUntil(a -> views(a, "label_transaction_text").size() == 2
                && !views(a, "label_operation_item_description").isEmpty(), WAIT);
        assertEquals("Salary batch", text(list, "label_operation_item_description"));
        // All are checked: Bob's is left out, looking again as a user does, since a list that
        // loads again checks all anew.
        for (int look = 0; look < 4; look++, AppHost.settle(500)) {
            for (View row : views(list, "layout_transaction")) {
                CheckBox box = (CheckBox) find(row, id(list, "checkbox"));
                if (((TextView) find(row, id(list, "label_transaction_text"))).getText().toString().equals("Pay 100 to Bob") && box.isChecked()) {
                    box.performClick();
                }
            }
        }
        click(list, "button_confirm");
        enterPin(list);
        list = AppHost.settleUntil(a -> !"pending".equals(status(user, confirmed)) && views(a, "label_transaction_text").size() == 1, WAIT);
        assertEquals("confirmed", server.transaction(user.getUserId(), confirmed).getString("status"));
        assertEquals("pending", server.transaction(user.getUserId(), kept).getString("status"));
        assertEquals("Pay 100 to Bob", text(list, "label_transaction_text"));
    }

    @Test
    public void theOnlyTransactionOfAKeyOpensAndIsConfirmedAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        click(keyListCounted(1), "button_open_transactions");
        Activity shown = AppHost.settleUntil(a -> a.getClass().getSimpleName().equals("TransactionActivity") && !views(a, "label_transaction_text").isEmpty(), WAIT);
        assertEquals("TransactionActivity", shown.getClass().getSimpleName());
        assertEquals("Pay 100 to Bob", text(shown, "label_transaction_text"));
        click(shown, "button_confirm");
        enterPin(shown);
        AppHost.settleUntil(a -> !"pending".equals(status(user, id)), WAIT);
        JSONObject outcome = server.transaction(user.getUserId(), id);
        assertEquals("confirmed", outcome.getString("status"));
        assertTrue(outcome.has("signature"));
    }

    @Test
    public void aTransactionWithAPdfAttachmentIsConfirmedWithItsAttachmentAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, onePagePdf());
        AppHost.launch(null);
        click(keyListCounted(1), "button_open_transactions");
        Activity shown = waitFor("layout_attachment_reference", 1);
        // Robolectric has no PDF engine (PdfRenderer can't open a document): the attachment screen
        // fails and goes back to the text, as it does on a device for a PDF it can't render
        click(shown, "layout_attachment_reference");
        AppHost.settle(1000);
        assertNull(find(shown.getWindow().getDecorView(), id(shown, "layout_pdf")));
        assertEquals("Pay 100 to Bob", text(shown, "label_transaction_text"));
        click(shown, "button_confirm");
        enterPin(shown);
        AppHost.settleUntil(a -> !"pending".equals(status(user, id)), WAIT);
        assertEquals("confirmed", server.transaction(user.getUserId(), id).getString("status"));
    }

    @Test
    public void operationIsProcessedWithAnActionPerItemAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        String op = server.addOperation(user.getUserId(), "Salary batch", Arrays.asList("Pay 10 to Ann", "Pay 20 to Ben"));
        JSONArray items = server.key(user.getUserId()).getJSONObject("operations").getJSONObject(op).getJSONArray("transactions");
        AppHost.launch(null);
        click(keyListCounted(1), "button_open_transactions");
        Activity shown = waitFor("action_confirm", 2);
        assertEquals("Salary batch", text(shown, "label_operation_description_text"));
        views(shown, "action_confirm").get(0).performClick();
        views(shown, "action_decline").get(1).performClick();
        AppHost.settle(500);
        click(shown, "button_process_operation");
        enterPin(shown);
        AppHost.settleUntil(a -> !"pending".equals(status(user, items.optString(1))), WAIT);
        assertEquals("confirmed", server.transaction(user.getUserId(), items.getString(0)).getString("status"));
        assertEquals("declined", server.transaction(user.getUserId(), items.getString(1)).getString("status"));
    }

    @Test
    public void failedConfirmationsAreListedAndAFailedOneGivesAnOfflineCodeWithACountdown() throws Exception {
        PCUser user = savedKey("Alice");
        server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        server.addTransaction(user.getUserId(), "Pay 200 to Eve", null, null);
        AppHost.launch(null);
        click(keyListCounted(2), "button_open_transactions");
        Activity list = waitFor("label_transaction_text", 2);
        server.stop(); // the server can't be reached any more
        click(list, "button_confirm");
        enterPin(list);
        list = waitFor("label_error_text", 2);
        assertEquals(2, views(list, "label_error_text").size());
        ((View) view(list, "layout_transaction_and_error").getParent()).performClick();
        Activity failed = waitFor("label_error_description", 1);
        assertEquals("The server is unavailable or did not answer in time", text(failed, "label_error_description"));
        assertEquals("Confirm offline", text(failed, "view_action_process_offline"));
        click(failed, "view_action_process_offline");
        assertOfflineCodeCountsDown(failed);
    }

    @Test
    public void aConfirmationThatCannotReachTheServerGivesAnOfflineCodeWithACountdown() throws Exception {
        PCUser user = savedKey("Alice");
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        click(keyListCounted(1), "button_open_transactions");
        Activity shown = waitFor("label_transaction_text", 1);
        server.stop();
        click(shown, "button_confirm");
        enterPin(shown);
        assertOfflineCodeCountsDown(shown);
        assertEquals("pending", server.transaction(user.getUserId(), id).getString("status"));
    }

    /** The offline code dialog on that screen shows a six-digit code and a validity period that counts down. */
    private static void assertOfflineCodeCountsDown(Activity shown) throws Exception {
        AppHost.settleUntil(a -> ((FragmentActivity) shown).getSupportFragmentManager()
                .findFragmentByTag("dialog_offline_confirmation_fragment_tag") != null, WAIT);
        View dialog = ((DialogFragment) ((FragmentActivity) shown).getSupportFragmentManager()
                .findFragmentByTag("dialog_offline_confirmation_fragment_tag")).getDialog().getWindow().getDecorView();
        assertTrue(((TextView) dialog.findViewById(id(shown, "label_code"))).getText().toString().replace(" ", "").matches("\\d{6}"));
        TextView timer = dialog.findViewById(id(shown, "label_timer"));
        AppHost.settleUntil(a -> timer.getText().length() > 0, WAIT); // the countdown has begun
        String validity = timer.getText().toString();
        assertTrue(validity, validity.matches("Offline code validity period: (03:00|02:[0-5]\\d)"));
        AppHost.settleUntil(a -> !validity.equals(timer.getText().toString()), WAIT);
        assertNotEquals(validity, timer.getText().toString());
    }

    /**
     * Types the PIN on the PIN screen on top of the screen that asked for it, as the user does (the
     * fourth digit submits it), and hands the PIN screen's result back to that screen, as the
     * system does (AppHost starts activities but returns no results).
     */
    private static Activity enterPin(Activity asking) throws Exception {
        Activity pinScreen = waitFor("tvOne", 1);
        String[] keys = {"tvZero", "tvOne", "tvTwo", "tvThree", "tvFour", "tvFive", "tvSix", "tvSeven", "tvEight", "tvNine"};
        for (char digit : PIN.toCharArray()) click(pinScreen, keys[digit - '0']);
        AppHost.settleUntil(a -> pinScreen.isFinishing(), WAIT);
        assertTrue(pinScreen.isFinishing());
        shadowOf(asking).receiveResult(pinScreen.getIntent(), shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
        return AppHost.settle(500);
    }

    /** Settles until the key list shows the key's count of transactions and operations, loaded from the server. */
    private static Activity keyListCounted(int count) throws Exception {
        return AppHost.settleUntil(a -> views(a, "label_user_transactions").stream()
                .anyMatch(v -> ((TextView) v).getText().toString().startsWith(count + " ")), WAIT);
    }

    /** Settles until the screen on top shows at least that many visible views with that id. */
    private static Activity waitFor(String id, int count) throws Exception {
        return AppHost.settleUntil(a -> views(a, id).size() >= count, WAIT);
    }

    private String status(PCUser user, String transactionId) {
        try {
            return server.transaction(user.getUserId(), transactionId).optString("status");
        } catch (Exception e) {
            return null;
        }
    }

    private static void click(Activity activity, String id) {
        view(activity, id).performClick();
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The first visible view with that id. */
    private static View view(Activity activity, String id) {
        View view = find(activity.getWindow().getDecorView(), id(activity, id));
        if (view == null) throw new AssertionError("No view " + id + " on " + AppHost.screen(activity));
        return view;
    }

    private static int id(Activity activity, String id) {
        return activity.getResources().getIdentifier(id, "id", activity.getPackageName());
    }

    private static View find(View view, int id) {
        List<View> found = new ArrayList<>();
        find(view, id, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The visible views with that id, in the order they are drawn. */
    private static List<View> views(Activity activity, String id) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), id(activity, id), found);
        return found;
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /** A key saved with a PIN and registered with the server, as the registration screen leaves it. */
    private PCUser savedKey(String name) throws Exception {
        PayControlApplication.getInstance().initialisePCSDK();
        JSONObject key = server.issueKey("bank1", name, 0x20, false) /* password policy 1: the PIN, padded to six */;
        PCUser user = PCUsersManager.importUser(key.getString("key_json"));
        CompletableFuture<Void> activated = new CompletableFuture<>();
        PCUsersManager.activateUser(user, key.getString("activation_code"), new ActionListener() {
            public void success() { activated.complete(null); }
            public void error(SdkError e) { activated.completeExceptionally(new AssertionError(e)); }
        });
        await(activated);
        assertEquals(0, PCUsersManager.storeUser(user, name, PIN + "00"));
        SharedData.getInstance().addProtectionMethod(new ProtectionMethod(name, ProtectionMethod.Type.Password, null));
        assertEquals(0, PCUsersManager.submitPassword(user, PIN + "00"));
        CompletableFuture<Void> registered = new CompletableFuture<>();
        PCUsersManager.registerUser(user, "push-token-1", DeviceType.Firebase, RegularKeysProcessor.getInstance(), new ActionCallback() {
            public void success() { registered.complete(null); }
            public void error(SdkError e) { registered.completeExceptionally(new AssertionError(e)); }
        });
        await(registered);
        user.free(); // locked again, as after the SDK's timeout: the app asks for the PIN
        return user;
    }

    /** A one-page PDF (200 x 100 points) filled with one black square. */
    private static byte[] onePagePdf() {
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]/Contents 4 0 R>>",
                "<</Length 20>>stream\n0 g 50 25 50 50 re f\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n")
                .toString().getBytes(StandardCharsets.US_ASCII);
    }
}
