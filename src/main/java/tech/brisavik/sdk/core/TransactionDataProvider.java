/*
 * Builds the byte sequence to be signed for one user and transaction, handed out over successive
 * nextChunk calls until hasMoreData turns false. The first call emits the text TLV, whose declared
 * length also counts the attached file and the decline reason. A file over 2 MiB gets its TLV as a
 * chunk of its own, and the file then follows in reads of up to 2 MiB. The final call packs the
 * remaining parts into one array and sets dataDone. transaction, transactionData, amount and
 * declineReason must be set before the first call; the flags and binaryStream carry progress
 * between calls.
 */
package tech.brisavik.sdk.core;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;


/**
 * Supplies the data to sign over successive calls to nextChunk(), while hasMoreData() reports
 * whether more remains.
 * The fixed output order is: text TLV, binary file bytes, decline reason, snippet TLV, userId TLV,
 * fingerprint TLV, timestamp TLV.
 */
class TransactionDataProvider extends PCDataProvider {
    /**
     * Supplies the user id, the fingerprint setting and the sign-code timeout for the trailing
     * TLVs. If this field or transactionData is null, nextChunk ends the sequence at once.
     */
    PCUser transaction;
    Transaction transactionData;
    /**
     * Divided by the sign-code timeout to give the timestamp TLV value.
     */
    long amount;

    String declineReason;

    /**
     * Stays open between calls while a large file is read in pieces. It is null until the first
     * read.
     */
    FileInputStream binaryStream;

    /**
     * textProvided makes the text TLV go out once, binaryDone ends file reading, and dataDone ends
     * the whole sequence.
     */
    boolean textProvided = false;
    boolean binaryDone = false;
    boolean dataDone = false;

    public TransactionDataProvider() {
    }

    @Override
    public byte[] nextChunk() {
        byte[] data = null;
        byte[] userId = null;
        byte[] timestamp = null;

        // With no user or no transaction the provider marks itself done, so hasMoreData() turns
        // false at once.
        if (transaction == null || transactionData == null) {
            //nothing to sign
            PcLogger.errorMessage("PCTransactionDataProvider", "No user or transaction available");
            dataDone = true;
            return null;
        }

        if (dataDone) {
            PcLogger.warning("PCTransactionDataProvider", "Nothing to provide anymore");
            return null;
        }

        byte[] text = null;
        if (!textProvided) {
            //the first call starts with the text TLV
            PcLogger.verbose("PCTransactionDataProvider", "Starting to provide transaction data");
            byte[] textTlv;

            // A null payload leaves the text empty with length 0.
            byte[] textData = new byte[0];
            // The length passed to the encoder is the total of text, file and decline reason
            // bytes, but only the text bytes go inside the TLV. The file and reason bytes follow
            // later as raw data. For example, 10 text bytes, a 5-byte file and a 3-byte reason
            // give a length of 18 with 10 bytes of payload.
            int textLength = 0;
            if (transactionData.payload != null) {
                try {
                    textData = transactionData.payload.getBytes(StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    textData = transactionData.payload.getBytes();
                }
                textLength += textData.length;
                PcLogger.verbose("PCTransactionDataProvider", "Transaction text of " + textLength + " bytes will be provided");
            }

            boolean bigBinary = false;
            File binaryFile = transactionData.binaryFile;
            if (binaryFile != null) {
                long binarySize = binaryFile.length();
                textLength += binarySize;
                // The limit is 2,097,152 bytes. A file of exactly that size is not big: it is read
                // in one chunk and merged with the text and the trailing data.
                if (binarySize > 2 * 1024 * 1024) {
                    bigBinary = true;
                }
                PcLogger.verbose("PCTransactionDataProvider", "Binary data of size " + binarySize + " bytes is to be provided");
            }

            if (declineReason != null) {
                int declineReasonSize;
                try {
                    declineReasonSize = declineReason.getBytes(StandardCharsets.UTF_8).length;
                } catch (Exception ex) {
                    declineReasonSize = declineReason.getBytes().length;
                }
                textLength += declineReasonSize;
                PcLogger.verbose("PCTransactionDataProvider", "Decline reason of " + declineReasonSize + " bytes will be provided");
            }

            textTlv = TlvEncoder.encodeTransactionData(textLength, textData);
            textProvided = true;

            // For a big file this call returns only the TLV. Later calls have text null, because
            // textProvided is already true.
            if (bigBinary) {
                //large binary data: the TLV goes out on its own, the file follows in chunks
                PcLogger.debug("PCTransactionDataProvider", "Provided first part of TLV for transaction data (" + textTlv.length + " bytes)");
                return textTlv;
            } else {
                text = textTlv;
            }
        }

        byte[] binary = null;

        if (!binaryDone) {
            if (transactionData.binaryFile != null) {
                PcLogger.verbose("PCTransactionDataProvider", "Providing binary data");
                try {
                    // readOnceFile is true only on the call that opens the file. It decides
                    // whether a file finished in its very first read is merged into the final
                    // chunk or returned alone.
                    boolean readOnceFile = false;
                    if (binaryStream == null) {
                        //start reading
                        PcLogger.verbose("PCTransactionDataProvider", "File with binary data is not opened yet, opening a new one");
                        binaryStream = new FileInputStream(transactionData.binaryFile);
                        readOnceFile = true;
                    } else {
                        PcLogger.verbose("PCTransactionDataProvider", "Continue to read opened file with binary data");
                    }
                    byte[] chunk = new byte[2 * 1024 * 1024];
                    // At most 2 MiB is read per call. A shorter read trims the array to the number
                    // of bytes actually read.
                    int read = binaryStream.read(chunk, 0, chunk.length);
                    PcLogger.verbose("PCTransactionDataProvider", read + " bytes read from " + transactionData.binaryFile.getAbsolutePath());
                    if (read != chunk.length) {
                        chunk = Arrays.copyOfRange(chunk, 0, read);
                    }
                    //a chunk is kept only once it has been read completely
                    binary = chunk;
                    // While bytes were read and more are available, the piece is returned alone
                    // and reading continues next call. Otherwise the stream is closed. For a 5 MiB
                    // file the calls give: the TLV, 2 MiB, 2 MiB, 1 MiB returned alone, then the
                    // trailing TLVs with binary null.
                    if (read != 0 && binaryStream.available() != 0) {
                        binaryDone = false;
                        PcLogger.debug("PCTransactionDataProvider", "Provided " + binary.length + " bytes of binary data");
                        return binary;
                    } else {
                        PcLogger.verbose("PCTransactionDataProvider", "Finished to read binary data from file");
                        binaryStream.close();
                        binaryDone = true;
                        if (readOnceFile) {
                            //the whole file was read in one chunk, so it goes out together with the rest of the data
                            PcLogger.verbose("PCTransactionDataProvider", "Full attachment was read at once");
                        } else {
                            PcLogger.debug("PCTransactionDataProvider", "Provided " + binary.length + " bytes of binary data");
                            return binary;
                        }
                    }
                } catch (Exception e) {
                    // A read failure marks the file done and closes the stream, and the trailing
                    // data is still built. binary stays null unless the failure came after the
                    // chunk was assigned.
                    PcLogger.error("PCTransactionDataProvider", "Caught exception while retrieving next chunk of data", e);
                    binaryDone = true;
                    if (binaryStream != null) {
                        try {
                            binaryStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                // With no file, the binary step is skipped for good.
                binaryDone = true;
            }
        }

        PcLogger.verbose("PCTransactionDataProvider", "Text and binary data have been provided");

        byte[] decline = null;
        // The decline reason is appended as raw UTF-8 bytes without its own TLV. Its size was
        // already counted in the text TLV length.
        if (declineReason != null) {
            try {
                decline = declineReason.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
                decline = declineReason.getBytes();
            }
        }

        byte[] snippets = null;
        if (transactionData.getSnippetBytes() != null) {
            snippets = TlvEncoder.encodeSnippetData(transactionData.getSnippetBytes());
        }

        // The user id becomes bytes with the platform default charset.
        userId = TlvEncoder.encodeUserId(transaction.userId.getBytes());
        String fingerPrint = null;
        if (transaction.isFingerprintEnabled()) {
            fingerPrint = PCUsersManager.getDeviceFingerprint();
        }
        byte[] fingerPrintTlv = null;
        // The fingerprint TLV is added only when fingerprinting is enabled and the returned value
        // is non-empty.
        if (fingerPrint != null && !fingerPrint.isEmpty()) {
            fingerPrintTlv = TlvEncoder.encodeFingerPrint(fingerPrint.getBytes());
        }
        // The value is amount divided by the sign-code timeout with truncating long division: 95
        // divided by 30 gives 3. A timeout of 0 throws ArithmeticException.
        timestamp = TlvEncoder.encodeTimestamp(CodecUtils.longToBytes(amount / transaction.getCodeTimeout(PCUser.CodeType.PC_CODE_TYPE_SIGN)));

        // The parts that are present are summed first, so data is allocated once at its exact
        // size. The copies below then fill it completely.
        int length = userId.length + timestamp.length;
        if (text != null) {
            length += text.length;
        }
        if (binary != null) {
            length += binary.length;
        }
        if (decline != null) {
            length += decline.length;
        }
        if (snippets != null) {
            length += snippets.length;
        }
        if (fingerPrintTlv != null) {
            length += fingerPrintTlv.length;
        }

        data = new byte[length];

        int p = 0;
        if (text != null) {
            System.arraycopy(text, 0, data, p, text.length);
            p += text.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added text TLV: " + text.length + " bytes");
        }
        if (binary != null) {
            System.arraycopy(binary, 0, data, p, binary.length);
            p += binary.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added binary data: " + binary.length + " bytes");
        }
        if (decline != null) {
            System.arraycopy(decline, 0, data, p, decline.length);
            p += decline.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added decline reason: " + decline.length + " bytes");
        }
        if (snippets != null) {
            System.arraycopy(snippets, 0, data, p, snippets.length);
            p += snippets.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added snippet TLV: " + snippets.length + " bytes");
        }
        System.arraycopy(userId, 0, data, p, userId.length);
        p += userId.length;
        PcLogger.verbose("PCTransactionDataProvider", "Added userId TLV: " + userId.length + " bytes");

        if (fingerPrintTlv != null) {
            System.arraycopy(fingerPrintTlv, 0, data, p, fingerPrintTlv.length);
            p += fingerPrintTlv.length;
            PcLogger.verbose("PCTransactionDataProvider", "Added fingerprint TLV: " + fingerPrintTlv.length + " bytes");
        }

        System.arraycopy(timestamp, 0, data, p, timestamp.length);
        PcLogger.verbose("PCTransactionDataProvider", "Added t TLV: " + timestamp.length + " bytes");
        // After this final piece hasMoreData() returns false.
        dataDone = true;

        return data;
    }

    /**
     * Returns true from construction until the final combined chunk has been returned, or until a
     * call finds no user or transaction.
     */
    @Override
    public boolean hasMoreData() {
        return !dataDone;
    }
}
