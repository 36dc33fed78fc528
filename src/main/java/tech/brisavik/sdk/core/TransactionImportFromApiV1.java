/*
 * Turns a JSON answer string into an online Transaction, reading optional fields from the top
 * level and from a nested transaction_data object. A key that is missing or JSON null is skipped,
 * and the Transaction keeps its default for that field. Null, empty or unparsable input yields
 * null rather than an exception.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ContentFormat;

/**
 * Defines an importer of the transaction from results of API v1
 */
class TransactionImportFromApiV1 implements TransactionParser {

    private static final String TAG = "PCTransactionImportFromAPIv1Answer";


    @Override
    public Transaction parseTransaction(String answer) {
        // Null and empty answers return null before any Transaction is built.
        if(answer == null || answer.isEmpty()) {
            PcLogger.errorMessage(TAG, "No value passed");
            return null;
        }

        try {
            Transaction transaction = new Transaction();
            transaction.mode = Transaction.Mode.Online;

            JSONObject result = new JSONObject(answer);

            PcLogger.info(TAG, "getTransactionData::result = " + result);

            // confirm_code_length is stored in amount. If transaction_data also carries it, the
            // nested value read below overwrites this one: top-level 6 and nested 8 give amount 8.
            if(result.has("confirm_code_length") && ! result.isNull("confirm_code_length")) {
                transaction.amount = Utilities.parseIntFromString(result.getString("confirm_code_length"));
            }

            if(result.has("transaction_data") && ! result.isNull("transaction_data")) {
                JSONObject transactions = result.getJSONObject("transaction_data");
                PcLogger.info(TAG, "getTransactionData::transaction:: = " + transaction);
                if(transactions.has("confirm_code_length") && ! transactions.isNull("confirm_code_length")) {
                    transaction.amount = Utilities.parseIntFromString(transactions.getString("confirm_code_length"));
                }
                if(transactions.has("extended_check") && ! transactions.isNull("extended_check")) {
                    transaction.ready = Utilities.parseBoolean(transactions.getString("extended_check"));
                }
                // An empty transaction_text is ignored, so payload and dataBlock keep their
                // defaults. Non-empty text also sets dataBlock to raw.
                if(transactions.has("transaction_text") && ! transactions.isNull("transaction_text")) {
                    String tdata = transactions.getString("transaction_text");
                    if( !tdata.isEmpty() ) {
                        transaction.payload = tdata;
                        transaction.dataBlock = ContentFormat.raw;
                    }
                }
                // binary_data is base64 text, and the decoded bytes are appended. Malformed base64
                // makes Base64.decode throw IllegalArgumentException, so the whole parse returns
                // null.
                if(transactions.has("binary_data") && ! transactions.isNull("binary_data")) {
                    String encoded = transactions.getString("binary_data");
                    if( ! encoded.isEmpty() ) {
                        byte[] b = Base64.decode(encoded, Base64.DEFAULT);
                        transaction.appendBinary(b);
                    }
                }
            }

            // The content type is resolved only after every field is read, so it reflects both
            // binaryFile and payload.
            transaction.dataType = Utilities.resolveContentType(transaction.binaryFile, transaction.payload);

            return transaction;
        } catch(Exception e) {
            PcLogger.error(TAG, "Caught exception while parsing transaction", e);
            return null;
        }
    }
}
