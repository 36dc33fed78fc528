/*
 * Downloads a signed per-user pinning configuration, checks it against an embedded RSA public key,
 * and then replaces the process-wide HttpsURLConnection defaults with a trust manager and hostname
 * verifier that read the stored pins. checkConfiguration starts a background thread that fetches
 * the config from a path under the user's getDeviceId() value, records the attempt in the shared
 * pinnedDomains map and passes the body to processConfig. processConfig verifies the signatures,
 * parses the pinned domains, stores them under the same key and installs the new defaults. The
 * installed hostname verifier first tries the platform trust manager and default verifier, and
 * only then matches the leaf certificate's public key against the pins.
 */
package ru.lorravel.app.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.core.CodecUtils;
import tech.brisavik.sdk.core.PCUser;

/**
 * SSL Pinning helper class
 */
public class SslPinning {
    private static final String TAG = "AKEY-APP [SslPinning]";

    /**
     * Appended to the user's base URL, with a slash inserted when the base does not already end
     * with one.
     */
    private static final String SSL_CONFIG_PATH = "themes/ssl-pinning/config-payload";

    /**
     * processConfig checks each config signature with this algorithm and the RSA key below, so it
     * must match how the payload was signed.
     */
    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    /**
     * Base64 of an X.509-encoded RSA public key, read through X509EncodedKeySpec and used only to
     * verify config signatures.
     */
    private static final String APP_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw5aQ4JiIM5kelg6KUQUZ5ku76LGLHwVMK471PIspLReqFRlOIcTG6bWIEM4zj2EiacheHfYx3QswnKwYyJrsSEUszxdSsr/ZWzuS+/Hwx6fLMwXC+z8dp49kL1Zan8lqCxUpH3D3pfMUt5mf+Cx4c2ujKkSogu7hr5KcJkl3p3eXI4me2TSX3IKvgo6Eeamr2oFwo3vQmWi4GLDMb9kyeSd8EfpSPuF6RSGZpR8Qbprb+AsTFO3CERMeCidwXLlBN5Qvsb+SpCHo7NtENYRj22WDLYoSmwNEtaIri4T4qjry8QCuoEENAo+TD2blW83xQvYKjbXBUGqsZuVkgEZAFwIDAQAB" +
            "";

    /**
     * Keyed by getDeviceId(). A null value marks an attempted download or a failed config:
     * checkConfiguration will not retry it and the hostname verifier skips it. Iterating needs the
     * map's own lock, which the verifier takes while copying the keys.
     */
    private static final Map<String, List<PinnedDomain>> pinnedDomains = Collections.synchronizedMap(new HashMap<>());
    /**
     * Captured at class load, before processConfig replaces the global default, so the custom
     * verifier can delegate to the platform verifier rather than to itself.
     */
    private static final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Stays null if no X509 manager is found or setup throws. Most callers check for null; in the
     * hostname verifier a null throws inside the try and falls through to the pin check.
     */
    private static X509TrustManager defaultTrustManager = null;
    static {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's system CA store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                Log.v(TAG, "Got trust manager: " + tm.getClass().getName());
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager)tm;
                    // Only the first X509 manager is kept.
                    break;
                }
            }
            if (defaultTrustManager == null)
                Log.e(TAG, "Could not find default X509 trust manager");
        } catch (Exception e) {
            Log.e(TAG, "Cannot create default trust manager", e);
        }
    }

    /**
     * SSL certificate pinned domain
     */
    public static class PinnedDomain {
        /**
         * Matched by substring in either direction against the host name being verified.
         */
        String domain;
        /**
         * Compared in seconds: the certificate's notAfter in milliseconds is divided by 1000 and
         * must be strictly greater than this value.
         */
        long expirationTimestamp;
        /**
         * Base64 strings of encoded public keys, each compared byte for byte with the leaf
         * certificate's encoded key.
         */
        List<String> publicKeys;
    }

    /**
     * Callback for asynchronous SSL configuration download
     */
    public interface SslPinningCallback {
        // error is null if succeeded
        void onFinished(String error);
    }

    /**
     * Reports success at once if the map holds any entry for this user, even a null one left by a
     * failed attempt. Otherwise the work runs on a new thread, and the callback is invoked on that
     * thread.
     */
    @SuppressLint("CustomX509TrustManager")
    public static void checkConfiguration(final PCUser pcUser, final SslPinningCallback callback) {
        // check if we have already downloaded SSL configuration
        if (pinnedDomains.containsKey(pcUser.getDeviceId())) {
            Log.d(TAG, "SSL config already downloaded (or at least tried) for user " + pcUser.getName());
            callback.onFinished(null);
            return;
        }
        final String configUrl = pcUser.getDeviceId() + (pcUser.getDeviceId().endsWith("/") ? "" : "/") + SSL_CONFIG_PATH;
        Log.i(TAG, "Requesting config for ssl pinning for key " + pcUser.getName() + " from " + configUrl);
        new Thread(() -> {
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            HttpsURLConnection conn = null;
            try {
                URL url = new URL(configUrl);
                // Plain http needs no pinning, so success is reported without recording anything
                // in the map, and a later call will check again.
                if ("http".equalsIgnoreCase(url.getProtocol())) {
                    Log.d(TAG, "No SSL for " + configUrl);
                    callback.onFinished(null);
                    return;
                }
                try {
                    conn = (HttpsURLConnection) url.openConnection();
                } catch (Exception e) {
                    Log.w(TAG, "Cannot connect to " + configUrl, e);
                    callback.onFinished(e.getMessage());
                    return;
                }
                // Used only for the config download: any non-empty server chain is accepted here,
                // and the downloaded payload is authenticated afterwards by its signature in
                // processConfig.
                TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                if (getDefaultTrustManager() != null)
                                    getDefaultTrustManager().checkClientTrusted(chain, authType);
                                // ok by default
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                                if (0 == chain.length) {
                                    throw new CertificateException("No server certificate is available");
                                }
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };

                // Install the all-trusting trust manager
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, trustAllCerts, null);
                conn.setSSLSocketFactory(sc.getSocketFactory());
                // Accepts the host when it and the URL host contain one another; for example,
                // api.example.com passes for example.com.
                conn.setHostnameVerifier((s, sslSession) -> s.contains(url.getHost()) || url.getHost().contains(s));
                try {
                    conn.connect();
                } catch (Exception e) {
                    Log.d(TAG, "Failed to connect to " + configUrl, e);
                    callback.onFinished("Failed to connect to " + configUrl);
                    return;
                }

                // important - marking that we have tried to download SSL configuration for this key
                synchronized (pinnedDomains) {
                    // Recorded after the connection succeeds but before the response code is read,
                    // so a non-200 or empty reply still blocks retries. The containsKey check
                    // under the lock keeps a config already stored for this key from being
                    // overwritten.
                    if (!pinnedDomains.containsKey(pcUser.getDeviceId()))
                        pinnedDomains.put(pcUser.getDeviceId(), null);
                }

                if (conn.getResponseCode() != 200) {
                    Log.e(TAG, "Server response: " + conn.getResponseCode() + "; " + conn.getResponseMessage());
                    callback.onFinished("Cannot connect to " + configUrl + ": " + conn.getResponseCode() + "/" + conn.getResponseMessage());
                    return;
                }
                // A length of -1 means unknown: only an explicit zero is rejected, and the buffer
                // size then falls back to 4096.
                int len = conn.getContentLength();
                Log.i(TAG, len + " bytes are going to be downloaded");
                if (len == 0) {
                    callback.onFinished("Config content is empty");
                    return;
                }
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream(len > 0 ? len : 4096);
                byte[] buffer = new byte[4096];
                int c;
                while ((c = is.read(buffer)) != -1)
                    baos.write(buffer, 0, c);
                String configJson = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                Log.d(TAG, "Downloaded config " + configJson);
                // processConfig stores its result under the user's key either way, a domain list
                // on success or null on failure, and installs the global defaults only on success.
                boolean processed = processConfig(pcUser, configJson);
                Log.d(TAG, "Processed config: " + processConfig(pcUser, configJson));
                if (processed) {
                    callback.onFinished(null);
                } else {
                    callback.onFinished("Failed to process downloaded config");
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot download config", e);
                callback.onFinished(e.getMessage());
            } finally {
                try {
                    if (null != baos)
                        baos.close();
                    if (null != is)
                        is.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close stream", e);
                }
                if (null != conn)
                    conn.disconnect();
            }
        }).start();
    }

    /**
     * Returns the manager found at class load, which may be null.
     */
    static X509TrustManager getDefaultTrustManager() {
        return defaultTrustManager;
    }

    /**
     * Installed as the global default by processConfig. Client checks go to the platform manager,
     * or fail when there is none. Server checks are skipped whenever the pin map has any key, even
     * a null entry, which leaves validation to the hostname verifier; with an empty map they go to
     * the platform manager.
     */
    @SuppressLint("CustomX509TrustManager")
    private static X509TrustManager getTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (getDefaultTrustManager() != null)
                    getDefaultTrustManager().checkClientTrusted(chain, authType);
                else
                    throw new CertificateException("There is no trust manager to check the client certificate");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                Log.v(TAG, " --- checkServerTrusted(): authType = " + authType);
                // skip this check for now, perform it later in hostname verifier
                if (!getPinnedDomains().isEmpty())
                    return;
                if (getDefaultTrustManager() != null)
                    getDefaultTrustManager().checkServerTrusted(chain, authType);
                else
                    throw new CertificateException("There is no trust manager to check the server certificate");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                if (getDefaultTrustManager() != null)
                    return getDefaultTrustManager().getAcceptedIssuers();
                else
                    return new X509Certificate[0];
            }
        };
    }

    /**
     * Returns the shared synchronized map itself, so callers see later changes.
     */
    static Map getPinnedDomains() {
        return pinnedDomains;
    }

    /**
     * Joins the second and third underscore-separated parts, e.g.
     * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 gives ECDHE_RSA. The hostname verifier passes this
     * result to the platform manager as authType.
     */
    public static String deriveAuthTypeFromCipherSuite(String cipherSuite) {
        String[] parts = cipherSuite.split("_");
        if (parts.length >= 2) {
            return parts[1] + "_" + parts[2]; // Типично тип идёт после первой части
        }
        // Для некоторых специфических суитов авторизация определяется другими способами
        if (cipherSuite.contains("RSA")) {
            return "RSA";
        }
        return "Unknown";
    }

    /**
     * Runs after the handshake for each default HttpsURLConnection. Once any pins are stored, this
     * is where server certificates are checked, because the installed trust manager then skips its
     * own server check.
     */
    private static HostnameVerifier getHostnameVerifier() {
        return (s, sslSession) -> {
            Log.v(TAG, " --- verifying host: " + s + "; cipher suite = " + sslSession.getCipherSuite());
            try {
                // Re-parses each certificate from the legacy javax.security.cert chain into the
                // java.security.cert type that the platform trust manager accepts.
                javax.security.cert.X509Certificate[] x509CertificateChain = sslSession.getPeerCertificateChain();
                X509Certificate[] certificates = new X509Certificate[x509CertificateChain.length];
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < x509CertificateChain.length; ++i)
                    certificates[i] = (X509Certificate) certificateFactory.generateCertificate(
                            new ByteArrayInputStream(x509CertificateChain[i].getEncoded()));

                try {
                    String authType = deriveAuthTypeFromCipherSuite(sslSession.getCipherSuite());
                    Log.d(TAG, "Derived auth type from cipher suite: " + authType);
                    // First try to verify domain using default verifier
                    defaultTrustManager.checkServerTrusted(certificates, authType);
                    if (defaultHostnameVerifier.verify(s, sslSession)) {
                        Log.v(TAG, s + " verified with default checks");
                        return true;
                    }
                    // Thrown so that a host name mismatch under the default verifier also reaches
                    // the pin check.
                    throw new Exception(s + " was not verified with default verifier");
                } catch (Exception e) {
                    Log.v(TAG, "Default check failed for " + s + " applying custom check", e);
                    List<String> domainKeys;
                    synchronized (pinnedDomains) {
                        // Keys are copied under the map lock so the loop does not race with
                        // processConfig adding entries; the values are then read without the lock.
                        domainKeys = new ArrayList<>(pinnedDomains.keySet());
                    }
                    for (String domain : domainKeys) {
                        List<PinnedDomain> dl = pinnedDomains.get(domain);
                        if (null == dl)
                            continue;
                        for (PinnedDomain d : dl) {
                            // The first pinned domain that matches by substring decides the
                            // outcome: if none of its keys pass, false is returned without trying
                            // later entries.
                            if (d.domain.contains(s) || s.contains(d.domain)) {
                                Log.v(TAG, "Found " + d.domain + " in pinned domains");
                                // Only the leaf certificate is compared, using its encoded public
                                // key from the legacy chain.
                                byte[] certPublicKey = x509CertificateChain[0].getPublicKey().getEncoded();
                                Log.v(TAG, "Public key: " + CodecUtils.base64Encode(certPublicKey));
                                for (String domainKey : d.publicKeys) {
                                    Log.v(TAG, "Domain public key: " + domainKey);
                                    if (Arrays.equals(certPublicKey, CodecUtils.base64Decode(domainKey))) {
                                        long expirationTimestamp = x509CertificateChain[0].getNotAfter().getTime();
                                        Log.v(TAG, "Certificate expires: " + expirationTimestamp);
                                        // Example: a notAfter of 1,800,000,000,000 ms becomes
                                        // 1,800,000,000 s and passes only if it exceeds the pin's
                                        // value. A matching key that fails this test moves on to
                                        // the next key.
                                        if (expirationTimestamp / 1000 > d.expirationTimestamp) {
                                            Log.v(TAG, "Certificate has been verified");
                                            return true;
                                        }
                                    }
                                }
                                Log.e(TAG, "Public key for " + s + " is not found in a list of pinned domains");
                                return false;
                            }
                        }
                    }
                    Log.e(TAG, s + " is not found in pinned domains");
                }
            } catch (Exception e) {
                // Errors while converting the chain land here, and the host is rejected.
                Log.v(TAG, "Failed to verify host " + s, e);
            }
            return false;
        };
    }

    /**
     * Process encoded SSL certificate config from server
     * @param configJson configuration in json format downloaded from server
     * @return true if config was successfully processed, false overwise
     */
    private static boolean processConfig(PCUser pcUser, String configJson) {
        // Expects an outer object with a base64 "payload" string and a "signatures" array of
        // base64 strings; a missing field throws and ends in the failure path at the bottom.
        try {
            JSONObject jo = new JSONObject(configJson);
            String payloadBase64 = jo.getString("payload");

            JSONArray signaturesJa = jo.getJSONArray("signatures");
            List<String> signatures = new ArrayList<>();
            for (int i = 0; i < signaturesJa.length(); ++i)
                signatures.add(signaturesJa.getString(i));
            Log.d(TAG, "Payload (base64): " + payloadBase64);
            Log.d(TAG, "Signatures to check: " + signatures);
            boolean verified = false;
            // not safe to keep this object static
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            byte[] payloadBytes = (CodecUtils.base64Decode(payloadBase64));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(CodecUtils.base64Decode(APP_PUBLIC_KEY)));
            // Each signature is checked against the same decoded payload bytes. initVerify runs on
            // every pass to reset the Signature state, and the first signature that verifies ends
            // the loop.
            for (String signatureBase64 : signatures) {
                signature.initVerify(publicKey);
                signature.update(payloadBytes);
                if (signature.verify(CodecUtils.base64Decode(signatureBase64))) {
                    Log.i(TAG, "Signature " + signatureBase64 + " was successfully verified");
                    verified = true;
                    break;
                } else
                    Log.w(TAG, "Signature " + signatureBase64 + " was not verified");
            }
            if (!verified) {
                Log.e(TAG, "None of signatures have been verified");
                throw new Exception("None of signatures have been verified");
            }
            // The payload is parsed only after a signature matches; its pinnedDomains array holds
            // objects with domain, expirationTimestamp and publicKeys fields.
            String payload = new String(payloadBytes, StandardCharsets.UTF_8);
            Log.d(TAG, "Decoded payload: " + payload);
            JSONObject jp = new JSONObject(payload);
            List<PinnedDomain> domains = new ArrayList<>();
            JSONArray domainsJa = jp.getJSONArray("pinnedDomains");
            for (int i = 0; i < domainsJa.length(); ++i) {
                JSONObject domainJo = domainsJa.getJSONObject(i);
                PinnedDomain d = new PinnedDomain();
                d.domain = domainJo.getString("domain");
                d.expirationTimestamp = domainJo.getLong("expirationTimestamp");
                d.publicKeys = new ArrayList<>();
                JSONArray keysJa = domainJo.getJSONArray("publicKeys");
                for (int j = 0; j < keysJa.length(); ++j)
                    d.publicKeys.add(keysJa.getString(j));
                domains.add(d);
            }
            // Replaces the null placeholder recorded by checkConfiguration.
            pinnedDomains.put(pcUser.getDeviceId(), domains);
            Log.v(TAG, "Saved " + domains.size() + " pinned domains for user " + pcUser.getName());
            // These defaults apply process-wide to each HttpsURLConnection created afterwards that
            // does not set its own factory or verifier. A later call for another user installs
            // equivalent objects, which read the same shared map.
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, new TrustManager[]{getTrustManager()}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to process configuration:", e);
        }
        // Any failure leaves a null entry, so the user counts as attempted and is not downloaded
        // again; the verifier skips null entries.
        pinnedDomains.put(pcUser.getDeviceId(), null);
        return false;
    }
}
