/*
 * Holds the data of one transaction to confirm or decline: text fields filled by parsers and
 * managers in this package, plus binary content kept in a cache file rather than in memory.
 * appendBinary creates that file lazily and grows it, readBinary and hasData read it back, and
 * deleteBinaryFile removes it. createConfirmationData and getDataProvider turn the transaction
 * into the provider object used for signing, choosing its form by kind.
 */
package tech.brisavik.sdk.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;


import tech.brisavik.sdk.v5.utils.ContentFormat;

public class Transaction implements Serializable {
    /**
     * Fields are package-private so other classes in this package set them directly; only the
     * getters are public.
     */
    boolean binary;
    boolean ready;
    int amount;
    TransactionKind kind = TransactionKind.UNDEFINED;
    String encodedData;
    byte[] rawBytes;
    String snippetText;
    ContentFormat snippetData;
    ContentFormat dataBlock;
    DataType dataType;
    String payload;
    String name;
    Mode mode;
    String snippet;
    String systemId;
    String id;
    /**
     * Cache file holding the binary data; it is null until appendBinary first runs.
     */
    File binaryFile;
    String rawText;

    public enum Mode {Offline, Online}

    public enum DataType {Text, Binary, Combined}

    public enum TransactionKind {UNDEFINED, LOGIN, PAYMENT, SIGN_DOCUMENT, OPERATION,
        CSR, CMS, PDF, WITH_BACKEND_CHECK}

    /**
     * The reference is kept after deletion; File.length then returns 0 for the missing file, so
     * hasData stops counting it.
     */
    protected void deleteBinaryFile() {
        if (binaryFile != null) {
            PcLogger.debug("PCTransaction", "File with binary data deleted: " + binaryFile.delete());
        }
    }

    /**
     * Appends bytes to the cache file with binary data, creating the file if needed
     *
     * @param bytes bytes should be appended
     */
    protected void appendBinary(byte[] bytes) {
        try {
            if (binaryFile == null) {
                PcLogger.debug("PCTransaction", "File with binary data does not exist yet, creating one...");
                File cacheDir = PayControlSdk.getContext().getCacheDir();
                // Named after the transaction id plus .tbd, or after a random UUID when there is
                // no id.
                File file = new File(cacheDir, (id == null ? UUID.randomUUID().toString() : id) + ".tbd");
                // Rejects a name that would resolve outside the cache directory, such as an id
                // containing path segments like ../.
                if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                    throw new Exception("Cannot write to " + file.getPath());
                }
                // A leftover file with the same name is deleted and recreated so that new bytes
                // are not appended to old ones.
                if ((binaryFile = file).exists()) {
                    PcLogger.debug("PCTransaction", "Some previous file exists, deleting: " + binaryFile.delete());
                }
                if (!binaryFile.createNewFile()) {
                    throw new Exception("Cannot write to " + binaryFile.getAbsolutePath());
                }
            }
            PcLogger.debug("PCTransaction", "Size of " + binaryFile.getAbsolutePath() + " before appending data: " + binaryFile.length());
            // Opened in append mode, so each call adds after the existing bytes.
            try (FileOutputStream fos = new FileOutputStream(binaryFile, true)) {
                fos.write(bytes);
            }
            PcLogger.debug("PCTransaction", "Size of " + binaryFile.getAbsolutePath() + " after appending data: " + binaryFile.length());
        } catch (Exception e) {
            PcLogger.error("PCTransaction", "An exception occurred while appending binary data", e);
        }
    }

    protected TransactionDataProvider createConfirmationData() {
        PcLogger.info("Transaction", "getDataForConfirmation: " + payload
                + ", snippet: " + snippet
                + ", binary: " + (binaryFile == null ? 0 :
                binaryFile.length()) + " bytes");
        TransactionDataProvider pcDataForConfirmation = new TransactionDataProvider();
        // Holds this object itself, so later changes to the transaction are visible through the
        // provider.
        pcDataForConfirmation.transactionData = this;
        return pcDataForConfirmation;
    }

    protected TransactionDataProvider createDataProvider(String declineMessage) {
        TransactionDataProvider data = createConfirmationData();
        data.declineReason = declineMessage;
        return data;
    }

    protected byte[] getSnippetBytes() {
        byte[] data = null;
        // Returns null for a null or empty snippet, otherwise its UTF-8 bytes.
        if (snippet != null && !snippet.isEmpty()) {
            try {
                data = snippet.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                data = snippet.getBytes();
            }
        }
        return data;
    }

    /**
     * Gets raw text of transaction
     */
    public String getRawText() {
        return rawText;
    }

    /**
     * Gets transaction amount
     */
    public int getAmount() {
        return amount;
    }

    /**
     * Gets transaction data type: text, binary or mixed
     */
    public DataType getDataType() {
        return dataType;
    }

    /**
     * Read binary data of transaction
     *
     * @return binary data
     */
    @Deprecated
    public byte[] readBinary() {
        byte[] buffer = null;
        try {
            // Returns null when no file was ever created or it has since been deleted.
            if (binaryFile == null || !binaryFile.exists()) {
                PcLogger.warning("PCTransaction", "No binary data available. Was it downloaded from server?");
                return null;
            }
            try (InputStream fis = new FileInputStream(binaryFile)) {
                buffer = new byte[(int) binaryFile.length()];
                PcLogger.debug("PCTransaction", "Read " + fis.read(buffer) + " bytes from file");
            }
        } catch (Exception e) {
            PcLogger.error("PCTransaction", "Cannot access transaction binary data", e);
            return null;
        }
        return buffer;
    }

    /**
     * Gets text snippet of transaction data
     */
    public String getSnippet() {
        return snippet;
    }

    /**
     * Gets format of the snippet data
     */
    public ContentFormat getSnippetData() {
        return snippetData;
    }

    /**
     * Gets file, that contains binary payload of transaction
     */
    public File getBinaryFile() {
        return binaryFile;
    }

    /**
     * Get format type of binary data
     */
    public ContentFormat getDataBlock() {
        return dataBlock;
    }

    /**
     * Get transaction ID
     */
    public String getId() {
        return id;
    }

    /**
     * Get payload of transaction
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Type of transaction
     */
    public TransactionKind getKind() {
        return kind;
    }

    /**
     * Get system ID of transaction
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Check if there's any data available
     */
    public boolean hasData() {
        // && binds tighter than ||, so this is true when the file holds at least one byte or when
        // encodedData is non-empty.
        return binaryFile != null && binaryFile.length() > 0
                || encodedData != null && !encodedData.isEmpty();
    }

    /**
     * Check if there's binary data available
     */
    public boolean isBinary() {
        return binary;
    }

    /**
     * Builds the provider by kind: CMS and PDF wrap rawBytes, CSR wraps the bytes read from the
     * binary file, and every other kind gets the confirmation data with the user and amount
     * attached.
     */
    public PCDataProvider getDataProvider(PCUser session, long amount) {
        PCDataProvider ret;
        switch (kind) {
            case CMS:
            case PDF:
                // Writes into the stored array itself, so rawBytes keeps this changed first byte
                // after the call.
                rawBytes[0] = (byte) 49;
                ret = new PublicKeyHolder(rawBytes);
                break;
            case CSR:
                // readBinary returns null when there is no binary file, and that null is passed
                // on.
                ret = new PublicKeyHolder(readBinary());
                break;
            default:
                // The amount stored here is the long parameter, not the int amount field.
                ret = createConfirmationData();
                ((TransactionDataProvider) ret).transaction = session;
                ((TransactionDataProvider) ret).amount = amount;
                break;
        }
        return ret;
    }

    @Override
    public String toString() {
        return "PCTransaction{ id = " + id + "; type = " + kind + "; data type = " + dataType + "}";
    }
}
