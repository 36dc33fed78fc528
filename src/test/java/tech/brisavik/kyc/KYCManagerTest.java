/*
 * Drives a whole identity-verification session through KYCManager's asynchronous calls against a
 * KYC server and a signing server, both started fresh for each test. A session is opened from the
 * KYC server's QR payload, loaded with its required sources and given two uploaded JPEG photos.
 * The session then either goes through OCR approval, verification and key retrieval, or is
 * declined. Every request gets a new Outcome, which collects the callback's value or error while
 * the main looper is pumped, so the calls can be awaited in sequence.
 */
package tech.brisavik.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import ru.lorravel.app.PayControlApplication;
import stubs.keystore.DeviceKeyStore;
import stubs.kyc.KycServer;
import stubs.signing.SigningServer;
import tech.brisavik.sdk.core.PCUser;

@RunWith(RobolectricTestRunner.class)
public class KYCManagerTest {
    private SigningServer signing;
    private KycServer kyc;

    @Before
    public void setUp() throws Exception {
        DeviceKeyStore.install();
        PayControlApplication.getInstance().initialisePCSDK();
        signing = new SigningServer(Files.createTempDirectory("signing").toFile());
        signing.start(0);
        // The KYC server asks for the selfie and passport-page sources in that order, and is built
        // with the signing server as issuer; the first test relies on this when it finds the
        // imported user's key on the signing server.
        kyc = new KycServer(Arrays.asList("PHOTO_SELFIE", "PHOTO_PASSPORT_PAGES_2_3"), KycServer.signingIssuer(signing));
        kyc.start(0);
    }

    @After
    public void tearDown() {
        kyc.stop();
        signing.stop();
    }

    @Test
    public void wholeSessionEndsWithTheKeyImported() throws Exception {
        KYCSession session = started();
        // getRequiredSources fills in the session, so the list matches the two names passed to
        // KycServer in setUp, in the same order.
        assertEquals(Arrays.asList(KYCSession.MediaSourceType.PHOTO_SELFIE, KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGES_2_3),
                session.getRequiredSources());

        uploadBoth(session);
        assertEquals(KYCSession.SessionStatus.OCR_SUCCESS, status(session).getSessionStatus());

        Outcome ocr = new Outcome();
        KYCManager.getOCRResults(session, ocr);
        // OCR results are keyed by source name. The width is compared as 640.0 because
        // assertEquals on Objects needs the map to hold a Double equal to the photo's 640-pixel
        // width; an Integer 640 would not match.
        Map<?, ?> page = (Map<?, ?>) ((Map<?, ?>) ocr.await()).get("PHOTO_PASSPORT_PAGES_2_3");
        assertEquals(640.0, page.get("width"));

        Outcome approved = new Outcome();
        KYCManager.approveOCRResults(session, approved);
        approved.await();
        Outcome verifiers = new Outcome();
        KYCManager.getVerifiers(session, verifiers);
        assertTrue(((List<?>) verifiers.await()).contains(KYCSession.Verifier.FNS));
        Outcome started = new Outcome();
        KYCManager.startVerification(session, KYCSession.Verifier.FNS, started);
        assertNull(started.await());
        assertEquals(KYCSession.SessionStatus.PCKEY_READY, status(session).getSessionStatus());

        Outcome key = new Outcome();
        KYCManager.getPCUser(session, key);
        PCUser user = (PCUser) key.await();
        assertTrue(user.isActivated());
        assertNotNull(signing.key(user.getUserId()));
        // Across the getPCUser call the status moves from PCKEY_READY to FINISHED.
        assertEquals(KYCSession.SessionStatus.FINISHED, status(session).getSessionStatus());
        assertTrue(KYCManager.listSessions().stream().anyMatch(s -> s.getSessionId().equals(session.getSessionId())));
    }

    @Test
    public void declinedOcrResultsGiveNoKey() throws Exception {
        KYCSession session = started();
        uploadBoth(session);

        Outcome declined = new Outcome();
        KYCManager.declineOCRResults(session, declined);
        declined.await();
        assertEquals(KYCSession.SessionStatus.OCR_REJECTED_BY_USER, status(session).getSessionStatus());

        Outcome key = new Outcome();
        KYCManager.getPCUser(session, key);
        // Once the user has declined the OCR results, asking for the key ends in SERVICE_ERROR
        // instead of a user.
        KYCError error = key.awaitError();
        assertEquals(KYCError.SERVICE_ERROR, error.getType());
    }

    private KYCSession started() throws Exception {
        Outcome created = new Outcome();
        KYCManager.startSession(kyc.qrPayload("kyc-test"), null, null, created);
        // The session from startSession is only a start; the one returned by getRequiredSources is
        // the one the tests use.
        KYCSession session = (KYCSession) created.await();
        Outcome sources = new Outcome();
        KYCManager.getRequiredSources(session, sources);
        return (KYCSession) sources.await();
    }

    private void uploadBoth(KYCSession session) throws Exception {
        for (KYCSession.MediaSourceType type : Arrays.asList(KYCSession.MediaSourceType.PHOTO_SELFIE,
                KYCSession.MediaSourceType.PHOTO_PASSPORT_PAGES_2_3)) {
            Outcome uploaded = new Outcome();
            // The same photo bytes are sent for both sources, with an extension matching the JPEG
            // encoding in photo().
            KYCManager.uploadMedia(session, photo(), ".jpg", type, uploaded);
            uploaded.await();
        }
    }

    private KYCSession.ExtendedSessionStatus status(KYCSession session) throws Exception {
        Outcome status = new Outcome();
        KYCManager.getSessionStatus(session, status);
        return (KYCSession.ExtendedSessionStatus) status.await();
    }

    private static byte[] photo() throws Exception {
        // Draws a 640 by 480 RGB image, black by default, with a white 560 by 400 box inset 40
        // pixels on every side (40 + 560 + 40 = 640, 40 + 400 + 40 = 480), then encodes it as JPEG
        // bytes.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(40, 40, 560, 400);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Receives any KYCManager result; the requests answer on other threads or the main looper. */
    static class Outcome implements KYCManager.SessionCallback, KYCManager.SessionStatusCallback,
            KYCManager.OCRResultsCallback, KYCManager.VerifiersListCallback,
            KYCManager.StartVerificationCallback, KYCManager.GetPCUserCallback {
        /**
         * done is written after value or error, and all three fields are volatile, so a thread
         * that sees done as true also sees the stored result.
         */
        private volatile boolean done;
        private volatile Object value;
        private volatile KYCError error;

        Object await() throws InterruptedException {
            waitDone();
            // The message is built only when an error arrived, so a success passes and a failure
            // shows the error's type and message.
            assertNull(error == null ? null : "KYC error " + error.getType() + ": " + error.getMessage(), error);
            return value;
        }

        KYCError awaitError() throws InterruptedException {
            waitDone();
            assertNotNull(error);
            return error;
        }

        private void waitDone() throws InterruptedException {
            // Polls at most 1000 times. Each pass idles the Robolectric main looper so callbacks
            // posted there run on this thread, then sleeps 10 ms so answers from other threads can
            // arrive. That gives about ten seconds of sleep before "no answer" fails the test.
            for (int i = 0; i < 1000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
        }

        /**
         * done is never reset, so each Outcome serves exactly one request.
         */
        private void finish(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void success(KYCSession session) {
            finish(session);
        }

        @Override
        public void success(KYCSession session, KYCSession.ExtendedSessionStatus status) {
            finish(status);
        }

        @Override
        public void success(KYCSession session, Map<String, Object> ocrResults) {
            finish(ocrResults);
        }

        @Override
        public void success(KYCSession session, List<KYCSession.Verifier> verifiers) {
            finish(verifiers);
        }

        @Override
        public void success(KYCSession session, Object result) {
            finish(result);
        }

        @Override
        public void success(KYCSession session, PCUser pcUser) {
            finish(pcUser);
        }

        @Override
        public void error(KYCError e) {
            error = e;
            done = true;
        }
    }
}
