package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import tech.brisavik.sdk.v5.utils.DataCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.KeyPairCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ResultDispatcher;

/**
 * Processor of transactions using keys that already exist
 */
public final class RegularKeysProcessor implements KeyOperationListener {
    /**
     * Tag passed to PcLogger by every message from this class.
     */
    private static final String LOG_TAG = "PCRegularKeysProcessor";

    private static RegularKeysProcessor instance;

    private RegularKeysProcessor() {

    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static RegularKeysProcessor getInstance() {
        if (instance == null) {
            instance = new RegularKeysProcessor();
        }
        return instance;
    }

    /**
     * Method to confirm a single transaction
     * @param transaction transaction to be confirmed
     * @param user owner of the transaction
     * @param hmacResult result of HMAC computation
     * @param privateKey private key to sign confirmed transaction
     * @param latch latch counted down after confirmation is done
     * @param dispatcher result dispatcher instance to deliver confirmation result
     */
    public static void confirmTransaction(Transaction transaction, PCUser user, CryptoHelper.HmacResult hmacResult, byte[] privateKey, CountDownLatch latch, ResultDispatcher dispatcher) {
        PcLogger.debug(LOG_TAG, "Getting confirmation result for transaction " + transaction.id);
        CallbackHolder callbackHolder = TransactionsManager.sign(user, transaction, hmacResult.data, privateKey, false);
        PcLogger.debug(LOG_TAG, "Got confirmation result for transaction " + transaction.id);

        // Must run for every task, otherwise signalLatch.await() in onKeysReady never returns.
        latch.countDown();
        dispatcher.onResultReady(callbackHolder);
    }

    /**
     * Method to decline a single transaction
     * @param transaction transaction to be declined
     * @param user owner of the transaction
     * @param hmacResult result of HMAC computation
     * @param dispatcher result dispatcher instance to deliver declination result
     */
    private static void declineTransaction(Transaction transaction, PCUser user, CryptoHelper.HmacResult hmacResult, ResultDispatcher dispatcher) {
        PcLogger.debug(LOG_TAG, "Getting declination result for transaction " + transaction.id);
        DeclinationResult declinationResult = TransactionsManager.declineOfflineInternal(user, transaction, hmacResult.data);
        PcLogger.debug(LOG_TAG, "Got declination result for transaction " + transaction.id);

        dispatcher.onProgressResult(declinationResult);
    }

    /**
     * Uses one core fewer than available, capped by the task count, and never returns less than 1.
     * Example: 8 cores and 3 tasks give min(7, 3) = 3; 1 core gives min(0, n) = 0, which becomes
     * 1; 0 tasks also give 1.
     */
    int calculateThreadCount(int aTasksCount) {
        int availableCores = Runtime.getRuntime().availableProcessors();
        int calculatedThreads = Math.min(availableCores - 1, aTasksCount);

        return calculatedThreads == 0 ? 1 : calculatedThreads;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onKeysReady(PCUser user, List<Transaction> confirmed, List<Transaction> declined, ResultDispatcher dispatcher) {
        PcLogger.info(LOG_TAG, " --- processing transactions: " + (confirmed == null ? 0 : confirmed.size()) + " to be confirmed; " + (declined == null ? 0 : declined.size()) + " to be declined");
        PcLogger.info(LOG_TAG, "STEP 1. Checking if PCUser is in valid state");

        // STEP 1. Check if PCUser is in valid state
        int userState = SyncTimeUtils.checkStatus(user);
        // Any non-zero status is passed to the caller as the PCError code.
        if (userState != 0) {
            PcLogger.errorMessage(LOG_TAG, "User " + user.userId + " is in inappropriate state to perform confirmation or declination");
            CallbackExecutor.post(() -> dispatcher.error(new PCError(userState)));
            return;
        }
        PcLogger.info(LOG_TAG, "STEP 2. Extracting kHMAC to reuse for processing all transactions");

        // STEP 2. Extract K_auth from the storage
        byte[] encryptedKAuth = user.getHardwareLayer().decrypt(user.getKAuth());
        // Returns error 16 when the stored kAuth cannot be read.
        if (encryptedKAuth == null) {
            CallbackExecutor.post(() -> dispatcher.error(new PCError(16)));
            return;
        }

        // Derive KEK from the credentials and the user id
        CryptoHelper.KeyResult kek = user.selectCryptoHelper().deriveKek(KeyCache.getKeyBytes(user.credentialsHandle), user.userId.getBytes());
        if (kek.error != null) {
            PcLogger.errorMessage(LOG_TAG, "Failed to generate KEK");
            CallbackExecutor.post(() -> dispatcher.error(kek.error));
            return;
        }

        // Decipher cached encrypted kHMAC
        CryptoHelper.HmacResult hmacResult = user.decryptKey(kek.key, encryptedKAuth, 1);
        if (hmacResult.error != null) {
            CallbackExecutor.post(() -> dispatcher.error(hmacResult.error));
            return;
        }
        PcLogger.info(LOG_TAG, "STEP 3. Preparing thread pool to process transactions in parallel");

        // STEP 3. Prepare thread pool to process all transactions in parallel
        boolean confirmationNeeded = confirmed != null && confirmed.size() > 0;
        boolean declinationNeeded = declined != null && declined.size() > 0;

        int totalTasksCount = confirmationNeeded ? confirmed.size() : 0;
        totalTasksCount += declinationNeeded ? declined.size() : 0;

        int remainingThreads = calculateThreadCount(totalTasksCount);
        PcLogger.info(LOG_TAG, "Processing " + totalTasksCount + " transactions in " + remainingThreads + " threads");

        // If the fixed pool cannot be created, a single-thread executor still runs every task,
        // only one at a time.
        ExecutorService executor;
        try {
            executor = Executors.newFixedThreadPool(remainingThreads);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Failed to allocate " + remainingThreads + " threads", e);
            executor = Executors.newSingleThreadExecutor();
        }

        PcLogger.info(LOG_TAG, "STEP 4. Executing confirmation tasks");

        // STEP 4. Confirm transactions
        if (confirmationNeeded) {
            // Stays null when the user has no signing key, and tasks are then given a null private
            // key.
            byte[] privateKey = null;

            if (user.getEncryptedPrivateKey() != null) {
                PcLogger.info(LOG_TAG, "STEP 4.1. Extracting private key to sign all the transactions");
                byte[] encryptedPrivateKey = user.getHardwareLayer().decrypt(user.getEncryptedPrivateKey());
                if (encryptedPrivateKey == null) {
                    CallbackExecutor.post(() -> dispatcher.error(new PCError(16)));
                    return;
                }

                CryptoHelper.HmacResult privateKeyResult = user.decryptKey(kek.key, encryptedPrivateKey, 6);
                PcLogger.info(LOG_TAG, "Private key was extracted: " + (privateKeyResult.data != null));
                if (privateKeyResult.error != null) {
                    CallbackExecutor.post(() -> dispatcher.error(privateKeyResult.error));
                    return;
                }
                privateKey = privateKeyResult.data;
            }

            // The GOST semaphore is held for the whole batch of confirmations
            if (user.type == 1) {
                GostCryptoHelper.semaphore.acquireUninterruptibly();
                PCError error = GostCryptoHelper.getInstance().createPlaceholder(user.signatureAlias, false);
                if (error != null) {
                    CallbackExecutor.post(() -> dispatcher.error(error));
                    return;
                }
            }

            // Counts one per confirmed transaction, and each ConfirmationTask counts it down once.
            CountDownLatch signalLatch = new CountDownLatch(confirmed.size());
            byte[] finalPrivateKey = privateKey;
            for (Transaction transaction : confirmed) {
                executor.submit(new ConfirmationTask(transaction, user, hmacResult, finalPrivateKey, signalLatch, dispatcher));
            }

            try {
                // Blocks the calling thread until every confirmation task has counted down.
                signalLatch.await();

                if (user.type == 1) {
                    PCError error = GostCryptoHelper.getInstance().createPlaceholder(user.signatureAlias, true);

                    // Released before the error check, so a failed finishing placeholder call
                    // still frees the semaphore.
                    GostCryptoHelper.semaphore.release();

                    if (error != null) {
                        CallbackExecutor.post(() -> dispatcher.error(error));
                        executor.shutdown();
                        return;
                    }
                }
            } catch (InterruptedException e) {
                PcLogger.error(LOG_TAG, "Interrupted: ", e);
            }
        }

        PcLogger.info(LOG_TAG, "STEP 5. Executing declination tasks");

        // STEP 5. Decline transactions
        if (declinationNeeded) {
            for (Transaction transaction : declined) {
                executor.submit(() -> declineTransaction(transaction, user, hmacResult, dispatcher));
            }
        }
        executor.shutdown();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSignRequest(PCUser user, Transaction transaction, String credentialsHandle, DataCallback callback) {
        // Error 13 is returned when the user is not ready to sign.
        if (!user.isReadyToSign()) {
            CallbackExecutor.post(() -> callback.error(new PCError(13)));
            return;
        }

        // Key bytes come from user.credentialsHandle, not from the credentialsHandle argument.
        byte[] keyBytes = KeyCache.getKeyBytes(user.credentialsHandle);

        PcLogger.info(LOG_TAG, "Getting HMAC and signature with existing keys");
        byte[] encryptedKAuth = user.getHardwareLayer().decrypt(user.getKAuth());
        if (encryptedKAuth == null) {
            CallbackExecutor.post(() -> callback.error(new PCError(16)));
            return;
        }

        CryptoHelper.KeyResult kek = user.selectCryptoHelper().deriveKek(keyBytes, user.userId.getBytes());
        if (kek.error != null) {
            PcLogger.errorMessage(LOG_TAG, "Failed to generate KEK");
            CallbackExecutor.post(() -> callback.error(kek.error));
            return;
        }

        CryptoHelper.HmacResult hmacKeyResult = user.decryptKey(kek.key, encryptedKAuth, 1);
        if (hmacKeyResult.error != null) {
            CallbackExecutor.post(() -> callback.error(hmacKeyResult.error));
            return;
        }

        byte[] privateKey = null;

        // The private key is decrypted only when an encrypted private key reference exists;
        // otherwise null is passed to sign.
        if (user.getEncryptedPrivateKey() != null) {
            PcLogger.info(LOG_TAG, "Extracting encrypted private key");
            byte[] encryptedPrivateKey = user.getHardwareLayer().decrypt(user.getEncryptedPrivateKey());
            if (encryptedPrivateKey == null) {
                CallbackExecutor.post(() -> callback.error(new PCError(16)));
                return;
            }

            CryptoHelper.HmacResult privateKeyResult = user.decryptKey(kek.key, encryptedPrivateKey, 6);
            if (privateKeyResult.error != null) {
                CallbackExecutor.post(() -> callback.error(privateKeyResult.error));
                return;
            }
            privateKey = privateKeyResult.data;
        }

        CallbackHolder holder = TransactionsManager.sign(user, transaction, hmacKeyResult.data, privateKey, true);
        if (holder.dataBlock != null) {
            PcLogger.errorMessage(LOG_TAG, "Failed to get HMAC and signature, result = " + holder.dataBlock);
            CallbackExecutor.post(() -> callback.error(holder.dataBlock));
            return;
        }

        TransactionDataBase value = new TransactionDataBase();
        value.value = holder.callback.signature;
        value.name = holder.callback.hmac;

        // Calculating activation code
        CryptoHelper.HmacResult aCodeHmac = user.generateSignatureHash();
        if (aCodeHmac.error != null) {
            PcLogger.errorMessage(LOG_TAG, "Failed to calculate activation code");
            CallbackExecutor.post(() -> callback.error(aCodeHmac.error));
            return;
        }
        value.type = CodecUtils.toHex(aCodeHmac.data);

        // If we have a public key
        if (user.publicKey != null) {
            PcLogger.info(LOG_TAG, "Public key exists, generating new key pair for the replacement");
            // Generate a new key pair
            CryptoHelper.KeyPairGenerationResult keyPairGenerationResult = user.selectCryptoHelper().generateKeyPair(PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8));
            if (keyPairGenerationResult.error != null) {
                PcLogger.errorMessage(LOG_TAG, "Failed to generate new key pair, result = " + keyPairGenerationResult.error);
                CallbackExecutor.post(() -> callback.error(keyPairGenerationResult.error));
            } else {
                PcLogger.info(LOG_TAG, "New key pair is generated, signing new public key with a new private key");
                value.binaryData = keyPairGenerationResult.publicKey;
                value.source = keyPairGenerationResult.privateKey;
                value.confirmCodeLength = keyPairGenerationResult.keyId;

                PublicKeyHolder newPublicKeyHolder = new PublicKeyHolder(value.binaryData);
                // Called with the existing decrypted privateKey, not value.newPrivateKey.
                CryptoHelper.HmacResult sigRes = user.selectCryptoHelper().sign(user.signatureAlias, privateKey, keyBytes, newPublicKeyHolder, user.keyPairReady, true);
                if (sigRes.error != null) {
                    CallbackExecutor.post(() -> callback.error(sigRes.error));
                } else {
                    value.checkValue = CodecUtils.toHex(sigRes.data);
                    // Results are delivered on the current thread, while errors go through
                    // CallbackExecutor.
                    callback.onResult(value);
                }
            }
        } else {
            callback.onResult(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBytesReady(PCUser user, KeyPairCallback callback) {
        // Returns at once; key generation runs on a new thread and reports through
        // CallbackExecutor.
        new Thread(() -> generateKeyPair(user, callback)).start();
    }

    private static void generateKeyPair(PCUser user, KeyPairCallback processCallback) {
        PcLogger.info(LOG_TAG, "Generating keypair");

        PCError pcError = user.generateKeyPair(PCUser.KeyPairType.SIGNATURE);

        PcLogger.info(LOG_TAG, "Done with result " + pcError);
        if (pcError == null) {
            // user.publicKey is read when the posted lambda runs, not when it is posted.
            CallbackExecutor.post(() -> processCallback.onBytes(user.publicKey));
        } else {
            CallbackExecutor.post(() -> processCallback.error(pcError));
        }
    }
}
