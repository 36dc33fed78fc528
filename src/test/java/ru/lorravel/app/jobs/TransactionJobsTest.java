/*
 * Robolectric tests that load a key's transactions and operations from the test SigningServer, act
 * on them through the app's screens, and read the outcome back from the server. Each test saves a
 * PIN-protected key with savedKey, queues work on the server, launches the app and waits with
 * keyListCounted until the key list shows the count. Confirming steps go through enterPin, which
 * types PIN and waits for the PIN screen to be destroyed. Waiting relies on AppHost.settleUntil
 * polling a condition on the top activity. Stopping the server forces the failure and offline-code
 * path, checked by assertOfflineCodeCountsDown.
 */
package ru.lorravel.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.lorravel.app.AppHost.text;
import static ru.lorravel.app.AppHost.view;
import static ru.lorravel.app.AppHost.views;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.noties.markwon.core.spans.BulletListItemSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.AppHost;
import ru.lorravel.app.R;
import ru.lorravel.app.mvvm.models.ProtectionMethod;
import ru.lorravel.app.utils.TextTools;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

/** The key list, transactions and operations of a key, against the signing server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {
    /**
     * Four digits typed by enterPin; savedKey stores the key under this PIN followed by 00.
     */
    private static final String PIN = "1357";

    /**
     * Taken from AppHost in setUp, so each test works with the server its own set-up made.
     */
    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpWithOwnStandIns();
        server = AppHost.signing();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    @Test
    public void keyListShowsPendingCountsAndDropsAKeyDeletedOnTheServerOnPullToRefresh() throws Exception {
        PCUser user = savedKey("Alice");
        server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        server.addOperation(user.getUserId(), "Salary batch", Arrays.asList("Pay 10 to Ann", "Pay 20 to Ben"));
        AppHost.launch(null);
        Activity shown = keyListCounted(2);
        assertEquals("Alice", text(shown, R.id.label_user_name));
        // The one transaction and the one operation together make the count of two.
        assertEquals("2 transactions for key", text(shown, R.id.label_user_transactions));

        server.deleteKey(user.getUserId());
        SwipeRefreshLayout refreshable = (SwipeRefreshLayout) view(shown, R.id.layout_refreshable_area);
        // SwipeRefreshLayout keeps its listener in the private mListener field; calling it
        // directly runs the app's refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshable)).onRefresh();
        // The refresh finds the key gone on the server and drops it locally, so PCUsersManager
        // lists no users and no name row is left.
        shown = AppHost.settleUntil(a -> views(a, R.id.label_user_name).isEmpty());
        assertTrue(PCUsersManager.getAllUsers().isEmpty());
        assertTrue(views(shown, R.id.label_user_name).isEmpty());
    }

    @Test
    public void checkedTransactionsOfAKeyAreConfirmedAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        String kept = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        String confirmed = server.addTransaction(user.getUserId(), "Pay 200 to Eve", null, null);
        server.addTransaction(user.getUserId(), "Pay 300 to Ann", null, null);
        server.addTransaction(user.getUserId(), "Pay 400 to Ben", null, null);
        server.addOperation(user.getUserId(), "Salary batch", Arrays.asList("Pay 10 to Ann", "Pay 20 to Ben"));
        AppHost.launch(null);
        // Five counted: four transactions and one operation.
        click(keyListCounted(5), R.id.button_open_transactions);
        Activity list = AppHost.settleUntil(a -> views(a, R.id.label_transaction_text).size() == 4
                && !views(a, R.id.label_operation_item_description).isEmpty());
        assertEquals("Salary batch", text(list, R.id.label_operation_item_description));
        // Beneath four transactions the operation opens from its row; each opened screen is titled in words
        assertEquals("Operation 1 of 1", titleOpenedFrom(list, view(list, R.id.layout_operation_item), R.id.label_operation_description_text));
        assertEquals("Transaction 2 of 4", titleOpenedFrom(list, views(list, R.id.layout_transaction).get(1), R.id.label_transaction_text));
        // All are checked: Bob's is left out, looking again as a user does, since a list that
        // loads again checks all anew.
        for (int look = 0; look < 4; look++, AppHost.settle(500)) {
            for (View row : views(list, R.id.layout_transaction)) {
                CheckBox box = (CheckBox) row.findViewById(R.id.checkbox);
                // Rows are matched by text, not by position, since they can be rebuilt between
                // passes.
                if (((TextView) row.findViewById(R.id.label_transaction_text)).getText().toString().equals("Pay 100 to Bob") && box.isChecked()) {
                    box.performClick();
                }
            }
        }
        click(list, R.id.button_confirm);
        enterPin();
        // Waits until the second transaction has left pending and the list is down to the one
        // unticked row.
        list = AppHost.settleUntil(a -> !"pending".equals(status(user, confirmed)) && views(a, R.id.label_transaction_text).size() == 1);
        assertEquals("confirmed", server.transaction(user.getUserId(), confirmed).getString("status"));
        assertEquals("pending", server.transaction(user.getUserId(), kept).getString("status"));
        assertEquals("Pay 100 to Bob", text(list, R.id.label_transaction_text));
    }

    @Test
    public void theOnlyTransactionOfAKeyOpensShownAsItsMarkdownAndIsConfirmedAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        // Markdown text with a bold run and a two-item bullet list.
        String id = server.addTransaction(user.getUserId(), "**Pay 100** to Bob:\n\n- fee 1\n- total 101", null, null, true);
        AppHost.launch(null);
        click(keyListCounted(1), R.id.button_open_transactions);
        Activity shown = AppHost.settleUntil(a -> a.getClass().getSimpleName().equals("TransactionActivity") && !views(a, R.id.label_transaction_text).isEmpty());
        assertEquals("TransactionActivity", shown.getClass().getSimpleName());
        Spanned body = (Spanned) ((TextView) view(shown, R.id.label_transaction_text)).getText();
        // The Markdown markers are gone: no asterisks and no dashes, leaving the sentence, a blank
        // line and the two items on their own lines.
        assertEquals("Pay 100 to Bob:\n\nfee 1\ntotal 101", body.toString());
        // Characters 0 to 7 cover "Pay 100", which must carry exactly one bold span.
        assertEquals(1, body.getSpans(0, 7, StrongEmphasisSpan.class).length); // bold: "Pay 100"
        assertEquals(2, body.getSpans(0, body.length(), BulletListItemSpan.class).length);
        click(shown, R.id.button_confirm);
        enterPin();
        AppHost.settleUntil(a -> !"pending".equals(status(user, id)));
        JSONObject outcome = server.transaction(user.getUserId(), id);
        assertEquals("confirmed", outcome.getString("status"));
        // Besides the status, the server's record now holds a signature.
        assertTrue(outcome.has("signature"));
    }

    @Test
    public void htmlTagsInATransactionTextAreDroppedAndTheirTextKept() {
        // Tags are removed and their inner text kept, so "Pay <b>100</b> to <i>Bob</i>" becomes
        // "Pay 100 to Bob".
        assertEquals("Pay 100 to Bob", TextTools.getTextWithMarkDown("Pay <b>100</b> to <i>Bob</i>").toString());
    }

    @Test
    public void aTransactionWithAPdfAttachmentIsConfirmedWithItsAttachmentAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        // The PDF bytes go to the server as the transaction's attachment.
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, onePagePdf());
        AppHost.launch(null);
        click(keyListCounted(1), R.id.button_open_transactions);
        Activity shown = AppHost.waitFor(R.id.layout_attachment_reference, 1);
        // Robolectric has no PDF engine (PdfRenderer can't open a document): the attachment screen
        // fails and goes back to the text, as it does on a device for a PDF it can't render
        click(shown, R.id.layout_attachment_reference);
        AppHost.settle(1000);
        assertTrue(views(shown, R.id.layout_pdf).isEmpty());
        assertEquals("Pay 100 to Bob", text(shown, R.id.label_transaction_text));
        click(shown, R.id.button_confirm);
        enterPin();
        AppHost.settleUntil(a -> !"pending".equals(status(user, id)));
        assertEquals("confirmed", server.transaction(user.getUserId(), id).getString("status"));
    }

    @Test
    public void operationIsProcessedWithAnActionPerItemAfterThePin() throws Exception {
        PCUser user = savedKey("Alice");
        String op = server.addOperation(user.getUserId(), "Salary batch", Arrays.asList("Pay 10 to Ann", "Pay 20 to Ben"));
        // The operation's item transaction ids, read from the server, at indexes 0 and 1 like the
        // action rows below.
        JSONArray items = server.key(user.getUserId()).getJSONObject("operations").getJSONObject(op).getJSONArray("transactions");
        AppHost.launch(null);
        click(keyListCounted(1), R.id.button_open_transactions);
        Activity shown = AppHost.waitFor(R.id.action_confirm, 2);
        assertEquals("Salary batch", text(shown, R.id.label_operation_description_text));
        // The first item is confirmed and the second declined; the process button then sends both
        // choices after the PIN.
        views(shown, R.id.action_confirm).get(0).performClick();
        views(shown, R.id.action_decline).get(1).performClick();
        AppHost.settle(500);
        click(shown, R.id.button_process_operation);
        enterPin();
        // Waits on the declined second item.
        AppHost.settleUntil(a -> !"pending".equals(status(user, items.optString(1))));
        assertEquals("confirmed", server.transaction(user.getUserId(), items.getString(0)).getString("status"));
        assertEquals("declined", server.transaction(user.getUserId(), items.getString(1)).getString("status"));
    }

    @Test
    public void failedConfirmationsAreListedAndAFailedOneGivesAnOfflineCodeWithACountdown() throws Exception {
        PCUser user = savedKey("Alice");
        server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        server.addTransaction(user.getUserId(), "Pay 200 to Eve", null, null);
        AppHost.launch(null);
        click(keyListCounted(2), R.id.button_open_transactions);
        Activity list = AppHost.waitFor(R.id.label_transaction_text, 2);
        // Stopped after the list has loaded, so only the confirmation fails.
        server.stop(); // the server can't be reached any more
        click(list, R.id.button_confirm);
        enterPin();
        // Both confirmations failed, so both rows show an error text.
        list = AppHost.waitFor(R.id.label_error_text, 2);
        assertEquals(2, views(list, R.id.label_error_text).size());
        ((View) view(list, R.id.layout_transaction_and_error).getParent()).performClick();
        Activity failed = AppHost.waitFor(R.id.label_error_description, 1);
        assertEquals("The server is unavailable or did not answer in time", text(failed, R.id.label_error_description));
        assertEquals("Confirm offline", text(failed, R.id.view_action_process_offline));
        click(failed, R.id.view_action_process_offline);
        assertOfflineCodeCountsDown(failed);
    }

    @Test
    public void aConfirmationThatCannotReachTheServerGivesAnOfflineCodeWithACountdown() throws Exception {
        PCUser user = savedKey("Alice");
        String id = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, null);
        AppHost.launch(null);
        click(keyListCounted(1), R.id.button_open_transactions);
        Activity shown = AppHost.waitFor(R.id.label_transaction_text, 1);
        server.stop();
        click(shown, R.id.button_confirm);
        enterPin();
        assertOfflineCodeCountsDown(shown);
        // The offline code leaves the server's record untouched, so it is still pending.
        assertEquals("pending", server.transaction(user.getUserId(), id).getString("status"));
    }

    /** The offline code dialog on that screen shows a six-digit code and a validity period that counts down. */
    private static void assertOfflineCodeCountsDown(Activity shown) throws Exception {
        // The dialog is added under this tag after the failure; the wait lets it appear before its
        // views are read.
        AppHost.settleUntil(a -> ((FragmentActivity) shown).getSupportFragmentManager()
                .findFragmentByTag("dialog_offline_confirmation_fragment_tag") != null);
        View dialog = ((DialogFragment) ((FragmentActivity) shown).getSupportFragmentManager()
                .findFragmentByTag("dialog_offline_confirmation_fragment_tag")).getDialog().getWindow().getDecorView();
        // Spaces are removed before matching, so a grouped code such as "123 456" passes as six
        // digits.
        assertTrue(((TextView) dialog.findViewById(R.id.label_code)).getText().toString().replace(" ", "").matches("\\d{6}"));
        TextView timer = dialog.findViewById(R.id.label_timer);
        AppHost.settleUntil(a -> timer.getText().length() > 0); // the countdown has begun
        String validity = timer.getText().toString();
        // Three minutes of validity: either the full 03:00 or, once a second has passed, 02:00 to
        // 02:59.
        assertTrue(validity, validity.matches("Offline code validity period: (03:00|02:[0-5]\\d)"));
        // Any change of the text shows that the timer ticks.
        AppHost.settleUntil(a -> !validity.equals(timer.getText().toString()));
        assertNotEquals(validity, timer.getText().toString());
    }

    /** Opens the list's row, waits for the screen it opens to show the view, goes back, and returns that screen's title. */
    private static String titleOpenedFrom(Activity list, View row, int shown) throws Exception {
        row.performClick();
        // The opened screen is any activity other than the list that shows the expected view;
        // going back returns to the list so the next row can be opened.
        Activity opened = AppHost.settleUntil(a -> a != list && !views(a, shown).isEmpty());
        String title = opened.getTitle().toString();
        opened.onBackPressed();
        AppHost.settleUntil(a -> a == list);
        return title;
    }

    /** Types the PIN on the PIN screen over the screen that asked for it, as the user does (the fourth digit submits it). */
    private static void enterPin() throws Exception {
        Activity pinScreen = AppHost.waitFor(R.id.tvOne, 1);
        AppHost.typePin(pinScreen, PIN);
        AppHost.settleUntil(top -> pinScreen.isDestroyed());
    }

    /** Settles until the key list shows the key's count of transactions and operations, loaded from the server. */
    private static Activity keyListCounted(int count) throws Exception {
        // Matched on the number followed by a space, so a count of 1 does not match a label
        // starting "12 ".
        return AppHost.settleUntil(a -> views(a, R.id.label_user_transactions).stream()
                .anyMatch(v -> ((TextView) v).getText().toString().startsWith(count + " ")));
    }

    private String status(PCUser user, String transactionId) throws Exception {
        // optString does not throw when the record has no status, so a polling condition can keep
        // calling it.
        return server.transaction(user.getUserId(), transactionId).optString("status");
    }

    private static void click(Activity activity, int id) {
        view(activity, id).performClick();
    }

    /** A key saved with a PIN (password policy 1: the PIN, padded to six) and registered with the server, locked: the app asks for the PIN. */
    private PCUser savedKey(String name) throws Exception {
        return AppHost.storedKey(server.issueKey("bank1", name, 0x20, false), name, PIN + "00",
                new ProtectionMethod(name, ProtectionMethod.Type.Password, null), true);
    }

    /** A one-page PDF (200 x 100 points) filled with one black square. */
    private static byte[] onePagePdf() {
        // Four objects: the catalog, the page tree, the one page and its content stream; the
        // stream's Length 20 is the byte count of its single line, which fills a 50 by 50 square
        // at (50, 25).
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]/Contents 4 0 R>>",
                "<</Length 20>>stream\n0 g 50 25 50 50 re f\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The table opens with the free entry for object 0; "0 5" covers it and the four objects.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each entry is the object's offset, padded to ten digits and taken before the object
            // is appended; offsets equal character counts because the text is ASCII.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref gives where the table begins, just after the last object.
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n")
                .toString().getBytes(StandardCharsets.US_ASCII);
    }
}
