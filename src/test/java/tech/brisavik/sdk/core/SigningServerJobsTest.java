/*
 * Runs the signing SDK's network jobs end to end against a local SigningServer whose data lives in
 * a per-test temporary folder, then checks what the server recorded. Most tests start from
 * registeredUser, which issues, imports, activates, password-protects, unlocks and registers a
 * key. Each then drives one area: transactions, batched operations, QR login, renewal, codeword
 * backup, certificates, auto-signing or auth templates. Each SDK call is bridged to a
 * CompletableFuture resolved by AppHost.await. Error callbacks fail the future through failure,
 * or, where an error is the expected answer, complete it with that error.
 */
package tech.brisavik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.lorravel.app.AppHost.await;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorravel.app.PayControlApplication;
import stubs.keystore.DeviceKeyStore;
import stubs.signing.AndroidHttp;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.BasicCallback;
import tech.brisavik.sdk.v5.utils.ErrorOnlyCallback;
import tech.brisavik.sdk.v5.utils.ExtendedCallback;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.ModelCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ResultCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;
import tech.brisavik.sdk.v5.utils.SimpleTaskCallback;
import tech.brisavik.sdk.v5.utils.StatusCallback;
import tech.brisavik.sdk.v5.utils.StringArrayCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.TaskErrorCallback;
import tech.brisavik.sdk.v5.utils.TypedCallback;
import tech.brisavik.sdk.v5.utils.TypedErrorCallback;
import tech.brisavik.sdk.v5.utils.UserCallback;
import tech.brisavik.sdk.v5.utils.UserErrorCallback;

/** The signing SDK's network jobs against the signing server stand-in, through the SDK's public calls. */
@RunWith(RobolectricTestRunner.class)
public class SigningServerJobsTest {
    /**
     * The single password used throughout: set in registeredUser and the online-key test,
     * submitted by unlock, and used as the codeword in the backup test.
     */
    private static final String PASSWORD = "Secret123";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SigningServer server;

    @Before
    public void setUp() throws Exception {
        // HTTP support and the device key store are installed, and the server started, before the
        // SDK is initialised.
        AndroidHttp.install();
        DeviceKeyStore.install();
        // The server is given the rule's folder, which JUnit deletes after each test, so nothing
        // stored there carries over.
        server = new SigningServer(folder.getRoot());
        server.start(0);
        // as the app starts the SDK: its callbacks then run on the thread that produced them
        PayControlApplication.getInstance().initialisePCSDK();
    }

    @After
    public void tearDown() {
        // Stops the server after each test; its files go with the temporary folder.
        server.stop();
    }

    @Test
    public void importedKeyIsActivatedAndRegistersItsPublicKeyAndPushAddress() throws Exception {
        PCUser user = registeredUser(0);
        JSONObject key = server.key(user.getUserId());
        // The server stores the public key as hex, so the SDK's key bytes are hex-encoded for the
        // comparison.
        assertEquals(CodecUtils.toHex(user.publicKey), key.getString("public_key"));
        // push-token-1 is the push id that registeredUser passes to registerUser.
        assertEquals("push-token-1", key.getJSONObject("push_address").getString("device_push_id"));
    }

    @Test
    public void onlineKeyIsActivatedAndItsPasswordIsSetAndCheckedByTheServer() throws Exception {
        // The last argument true issues the key this test treats as online, unlike the false in
        // registeredUser.
        JSONObject key = server.issueKey("bank1", "Bob", 0, true);
        PCUser user = PCUsersManager.importUser(key.getString("key_json"));
        CompletableFuture<Void> activated = new CompletableFuture<>();
        PCUsersManager.activateUser(user, key.getString("activation_code"), new ActionListener() {
            public void success() { activated.complete(null); }
            public void error(SdkError e) { activated.completeExceptionally(failure(e)); }
        });
        await(activated);
        CompletableFuture<Void> stored = new CompletableFuture<>();
        PCUsersManager.setPassword(user, "Bob", PASSWORD, new SimpleCallback() {
            public void success() { stored.complete(null); }
            public void error(SdkError e) { stored.completeExceptionally(failure(e)); }
        });
        await(stored);
        // After setPassword the server's record for the key gains a check_value field.
        assertTrue(server.key(user.getUserId()).has("check_value"));
        unlock(user);

        CompletableFuture<SdkError> wrong = new CompletableFuture<>();
        PCUsersManager.submitPasswordForUser(user, "Wrong1234", new BasicCallback() {
            public void success() { wrong.complete(null); }
            // Here an error is the expected answer, so it completes the future normally. A success
            // completes it with null, and the getErrorCode call below then fails.
            public void error(SdkError e) { wrong.complete(e); }
        });
        // A wrong password is answered with error code 240.
        assertEquals(240, ((ApiError) await(wrong)).getErrorCode());
    }

    @Test
    public void transactionIsListedThenConfirmedWithAValidSignatureAndAnotherDeclined() throws Exception {
        PCUser user = registeredUser(0);
        // The first transaction carries a byte payload, so transaction() has to download its data;
        // the second has none.
        String confirmed = server.addTransaction(user.getUserId(), "Pay 100 to Bob", null, "%PDF-1.4 test".getBytes());
        String declined = server.addTransaction(user.getUserId(), "Pay 999 to Eve", null, null);
        CompletableFuture<String[]> list = new CompletableFuture<>();
        TransactionsManager.getTransactionList(user, new StringArrayListener() {
            public void success(String[] ids) { list.complete(ids); }
            public void error(ApiError e) { list.completeExceptionally(failure(e)); }
        });
        // The server lists ids in the order the transactions were added.
        assertEquals(Arrays.asList(confirmed, declined), Arrays.asList(await(list)));

        Transaction transaction = transaction(user, confirmed);
        CompletableFuture<Void> signed = new CompletableFuture<>();
        TransactionsManager.signTransaction(user, transaction, new ExtendedCallback() {
            public void success() { signed.complete(null); }
            // The error side hands over a PCError or an ApiError; the PCError is reported when
            // present.
            public void error(PCError p, ApiError a, ByteCallback c) { signed.completeExceptionally(failure(p != null ? p : a)); }
        });
        await(signed);
        // The server record's status field shows what each call did.
        assertEquals("confirmed", server.transaction(user.getUserId(), confirmed).getString("status"));

        CompletableFuture<Void> declinedResult = new CompletableFuture<>();
        TransactionsManager.declineTransaction(user, transaction(user, declined), new StatusCallback() {
            public void success() { declinedResult.complete(null); }
            public void error(PCError p, ApiError a, DeclineInfo d) { declinedResult.completeExceptionally(failure(p != null ? p : a)); }
        });
        await(declinedResult);
        assertEquals("declined", server.transaction(user.getUserId(), declined).getString("status"));

        // a second confirmation of a settled transaction is refused and reported as already confirmed
        CompletableFuture<ApiError> again = new CompletableFuture<>();
        TransactionsManager.signTransaction(user, transaction, new ExtendedCallback() {
            public void success() { again.complete(null); }
            // Only the ApiError is kept; a failure carrying just a PCError completes with null and
            // makes the getType call fail.
            public void error(PCError p, ApiError a, ByteCallback c) { again.complete(a); }
        });
        assertEquals(15, await(again).getType());
    }

    @Test
    public void operationIsProcessedWithOneItemConfirmedAndOneDeclined() throws Exception {
        PCUser user = registeredUser(0);
        String id = server.addOperation(user.getUserId(), "Salary batch", Arrays.asList("Pay 10 to Ann", "Pay 20 to Ben"));
        CompletableFuture<String[]> list = new CompletableFuture<>();
        OperationsManager.getOperationsList(user, new StringArrayCallback() {
            public void success(String[] ids) { list.complete(ids); }
            public void error(ApiError e) { list.completeExceptionally(failure(e)); }
        });
        // Exactly one operation is listed, the one just added.
        assertEquals(Collections.singletonList(id), Arrays.asList(await(list)));
        CompletableFuture<Operation> fetched = new CompletableFuture<>();
        OperationsManager.getOperation(user, id, new TypedCallback() {
            public void success(Operation o) { fetched.complete(o); }
            public void error(ApiError e) { fetched.completeExceptionally(failure(e)); }
        });
        Operation operation = await(fetched);
        // The operation's transactions come back in the order of the items given to addOperation.
        Transaction first = operation.getTransactions().get(0);
        Transaction second = operation.getTransactions().get(1);
        CompletableFuture<List<CallbackHolder>> processed = new CompletableFuture<>();
        // The first item goes in the confirm list and the second in the decline list; the
        // processor is the same instance used for registration and login.
        OperationsManager.processOperationWithoutExtAuth(user, operation, Collections.singletonList(first),
                Collections.singletonList(second), RegularKeysProcessor.getInstance(), new ResultCallback() {
                    public void result(Operation o, List<CallbackHolder> confirmed, List<DeclinationResult> declined) { processed.complete(confirmed); }
                    public void error(SdkError e) { processed.completeExceptionally(failure(e)); }
                });
        // The confirmed holder's data block is null for these plain-text items.
        assertNull(await(processed).get(0).getDataBlock());
        assertEquals("confirmed", server.transaction(user.getUserId(), first.getId()).getString("status"));
        assertEquals("declined", server.transaction(user.getUserId(), second.getId()).getString("status"));
    }

    @Test
    public void loginSessionIsAnsweredBySigningItsTransaction() throws Exception {
        PCUser user = registeredUser(0);
        // addLogin returns the QR content as JSON, which Login.login parses from its string form.
        JSONObject qr = server.addLogin(user.getUserId(), "Log in to bank1 on the web");
        CompletableFuture<Login> parsed = new CompletableFuture<>();
        Login.login(qr.toString(), new Login.LoginCallback() {
            public void success(Login l) { parsed.complete(l); }
            public void error(PCError e) { parsed.completeExceptionally(failure(e)); }
        });
        Login login = await(parsed);
        CompletableFuture<Transaction> loaded = new CompletableFuture<>();
        // processTransaction loads the login's transaction for this user. submitOperation is given
        // neither user nor transaction, so it must follow processTransaction on the same Login.
        login.processTransaction(user, new Login.TransactionCallback() {
            public void success(Transaction t) { loaded.complete(t); }
            public void error(PCError p, ApiError a) { loaded.completeExceptionally(failure(p != null ? p : a)); }
        });
        Transaction transaction = await(loaded);
        CompletableFuture<Void> answered = new CompletableFuture<>();
        login.submitOperation(RegularKeysProcessor.getInstance(), new SimpleTaskCallback() {
            public void success() { answered.complete(null); }
            public void error(SdkError e) { answered.completeExceptionally(failure(e)); }
        });
        await(answered);
        assertEquals("confirmed", server.transaction(user.getUserId(), transaction.getId()).getString("status"));
    }

    @Test
    public void keyIsRenewedAndTheSuccessorRegistersItsPublicKey() throws Exception {
        PCUser user = registeredUser(0);
        String oldId = user.getUserId();
        CompletableFuture<PCUser> renewed = new CompletableFuture<>();
        // renewUser hands back a new PCUser with its own id, and the old key's server record then
        // points to it through renewed_to.
        PCUsersManager.renewUser(user, new UserCallback() {
            public void success(PCUser u) { renewed.complete(u); }
            public void error(SdkError e) { renewed.completeExceptionally(failure(e)); }
        });
        PCUser successor = await(renewed);
        assertEquals(successor.getUserId(), server.key(oldId).getString("renewed_to"));
        assertEquals(CodecUtils.toHex(successor.publicKey), server.key(successor.getUserId()).getString("public_key"));
    }

    @Test
    public void codewordBackupRestoresTheKeyAndTheOldKeyIsRefusedForItsHmac() throws Exception {
        PCUser user = registeredUser(0x800);
        CompletableFuture<UserBackupData> enrolled = new CompletableFuture<>();
        CodewordService.enrollCodeword(user, PASSWORD, new TypedErrorCallback() {
            public void success(UserBackupData d) { enrolled.complete(d); }
            public void error(PCError p, ApiError a) { enrolled.completeExceptionally(failure(p != null ? p : a)); }
        });
        // The backup goes through toJson and fromJson, so the restore works from the serialised
        // form, not the object the SDK returned.
        UserBackupData backup = UserBackupData.fromJson(await(enrolled).toJson());
        CompletableFuture<PCUser> restored = new CompletableFuture<>();
        // The codeword is the same PASSWORD the key was protected with.
        CodewordService.restoreCodeword(backup, PASSWORD, new UserErrorCallback() {
            public void success(PCUser u) { restored.complete(u); }
            public void error(PCError p, ApiError a) { restored.completeExceptionally(failure(p != null ? p : a)); }
        });
        assertEquals(user.getUserId(), await(restored).getUserId());

        // the key material changed on the server: the old copy's PC-Authorization no longer matches
        CompletableFuture<ApiError> refused = new CompletableFuture<>();
        // user is the copy from before the restore.
        TransactionsManager.getTransactionList(user, new StringArrayListener() {
            public void success(String[] ids) { refused.complete(null); }
            public void error(ApiError e) { refused.complete(e); }
        });
        ApiError error = await(refused);
        // This refusal is identified by HTTP 401 together with error code 201.
        assertEquals(401, error.getStatusCode());
        assertEquals(201, error.getErrorCode());
    }

    @Test
    public void certificateInfoIsRefusedWithoutARequestAndReportedOnceIssued() throws Exception {
        PCUser user = registeredUser(0);
        // With no certificate added for this key, the request ends in NO_CERT_REQUEST, whose value
        // is compared as an error code.
        CompletableFuture<ApiError> none = new CompletableFuture<>();
        PCUsersManager.requestCertificateInfo(user, new ModelCallback() {
            public void success(CertificateInfo info) { none.complete(null); }
            public void error(ApiError e) { none.complete(e); }
        });
        assertEquals(ApiError.ErrorCode.NO_CERT_REQUEST.getValue(), await(none).getErrorCode());

        // The PEM certificate is read from a test resource beside this class and attached to the
        // key on the server.
        server.addCertificate(user.getUserId(), getClass().getResourceAsStream("alice-certificate.pem").readAllBytes());
        CompletableFuture<CertificateInfo> issued = new CompletableFuture<>();
        PCUsersManager.requestCertificateInfo(user, new ModelCallback() {
            public void success(CertificateInfo info) { issued.complete(info); }
            public void error(ApiError e) { issued.completeExceptionally(failure(e)); }
        });
        CertificateInfo info = await(issued);
        assertEquals(CertificateInfo.CertificateStatus.CERT_ISSUED, info.getStatus());
        // getName gives the subject in its default comma-separated form without spaces.
        assertEquals("CN=Alice,O=bank1", info.getX509Certificate().getSubjectX500Principal().getName());
    }

    @Test
    public void autoSignerIsAttachedByRegisteringItsKeyAndRefusedWhereTheKeyForbidsIt() throws Exception {
        // The key is issued with flags 0x600, and with these the attach below succeeds.
        PCUser user = registeredUser(0x600);
        CompletableFuture<Void> attached = new CompletableFuture<>();
        AutoSigner.getInstance().attach(user, new ErrorOnlyCallback() {
            public void success(Void v) { attached.complete(null); }
            public void error(PCError p, ApiError a) { attached.completeExceptionally(failure(p != null ? p : a)); }
        });
        await(attached);
        assertEquals(user.getUserId(), AutoSigner.getInstance().getAttachedUserId());
        // Attaching stores a separate autosign_public_key on the server and makes this user the
        // one the AutoSigner singleton holds.
        assertTrue(server.key(user.getUserId()).has("autosign_public_key"));

        CompletableFuture<PCError> refused = new CompletableFuture<>();
        // scoring on, auto-signing not allowed
        PCUser other = PCUsersManager.importUser(server.issueKey("bank1", "Bob", 0x200, false).getString("key_json"));
        AutoSigner.getInstance().attach(other, new ErrorOnlyCallback() {
            public void success(Void v) { refused.complete(null); }
            public void error(PCError p, ApiError a) { refused.complete(p); }
        });
        // The refusal is reported as a PCError of type 23.
        assertEquals(23, await(refused).getType());

        AutoSigner.getInstance().attach(null, null); // detaching needs no callback
        assertNull(AutoSigner.getInstance().getAttachedUserId());
    }

    @Test
    public void codewordTemplateIsRegisteredAsItsHash() throws Exception {
        PCUser user = registeredUser(0);
        CompletableFuture<Void> registered = new CompletableFuture<>();
        PCUsersManager.registerAuthTemplate(user, AuthHandler.createWithData(PCUser.AuthMethod.PC_CODEWORD, "open sesame"), new TaskErrorCallback() {
            public void success() { registered.complete(null); }
            public void error(ApiError e) { registered.completeExceptionally(failure(e)); }
        });
        await(registered);
        // The server keeps the SHA-256 of the UTF-8 codeword as hex under templates.codeword. Both
        // sides are lower-cased, so hex letter case does not matter.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("open sesame".getBytes(StandardCharsets.UTF_8));
        assertEquals(CodecUtils.toHex(hash).toLowerCase(), server.key(user.getUserId()).getJSONObject("templates").getString("codeword").toLowerCase());
    }

    /**
     * Fetches a transaction by id. If it has attached data, the data is downloaded too and the
     * updated transaction returned; a transaction without data is returned as fetched.
     */
    private static Transaction transaction(PCUser user, String id) throws Exception {
        CompletableFuture<Transaction> fetched = new CompletableFuture<>();
        TransactionsManager.getTransaction(user, id, new ListResultCallback() {
            public void success(Transaction t) { fetched.complete(t); }
            public void error(ApiError e) { fetched.completeExceptionally(failure(e)); }
        });
        Transaction transaction = await(fetched);
        if (!transaction.hasData()) return transaction;
        CompletableFuture<Transaction> downloaded = new CompletableFuture<>();
        TransactionsManager.getTransactionInfo(user, transaction, new tech.brisavik.sdk.v5.utils.ProgressCallback() {
            public void success(Transaction t) { downloaded.complete(t); }
            public void error(PCError p, ApiError a) { downloaded.completeExceptionally(failure(p != null ? p : a)); }
            // Progress reports are ignored; only the final result is used.
            public void onProgressChanged(int progress, int max) { }
        });
        return await(downloaded);
    }

    private static Throwable failure(Object error) {
        // Wraps any SDK error object in an AssertionError whose message shows the error's string
        // form.
        return new AssertionError("SDK error: " + error);
    }

    /** Imports, activates, protects with a password and registers a key the server issued. */
    private PCUser registeredUser(int flags) throws Exception {
        // Issues a key for bank1 with the given flags and false as the last argument; key_json is
        // the import text and activation_code the code for it.
        JSONObject key = server.issueKey("bank1", "Alice", flags, false);
        PCUser user = PCUsersManager.importUser(key.getString("key_json"));
        CompletableFuture<Void> activated = new CompletableFuture<>();
        // Each step is awaited before the next, because activation, password, unlock and
        // registration each act on the key as the previous step left it.
        PCUsersManager.activateUser(user, key.getString("activation_code"), new ActionListener() {
            public void success() { activated.complete(null); }
            public void error(SdkError e) { activated.completeExceptionally(failure(e)); }
        });
        await(activated);
        CompletableFuture<Void> stored = new CompletableFuture<>();
        PCUsersManager.setPassword(user, "Alice", PASSWORD, new SimpleCallback() {
            public void success() { stored.complete(null); }
            public void error(SdkError e) { stored.completeExceptionally(failure(e)); }
        });
        await(stored);
        // The password is submitted again through unlock before registration.
        unlock(user);
        CompletableFuture<Void> registered = new CompletableFuture<>();
        // Registration sends push-token-1 with the Firebase device type; the first test finds both
        // the public key and this push id on the server.
        PCUsersManager.registerUser(user, "push-token-1", DeviceType.Firebase, RegularKeysProcessor.getInstance(), new ActionCallback() {
            public void success() { registered.complete(null); }
            public void error(SdkError e) { registered.completeExceptionally(failure(e)); }
        });
        await(registered);
        return user;
    }

    private static void unlock(PCUser user) throws Exception {
        CompletableFuture<Void> unlocked = new CompletableFuture<>();
        // Fails the test on a refusal; used after setPassword both in registeredUser and in the
        // online-key test.
        PCUsersManager.submitPasswordForUser(user, PASSWORD, new BasicCallback() {
            public void success() { unlocked.complete(null); }
            public void error(SdkError e) { unlocked.completeExceptionally(failure(e)); }
        });
        await(unlocked);
    }
}
