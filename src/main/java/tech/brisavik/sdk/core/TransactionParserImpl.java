/*
 * Turns a JSON string into a Transaction by copying each known key into a field, but only when the
 * key is present and not JSON null, so absent keys leave fields at their defaults. Text and
 * snippet render types fall back to ContentFormat.raw when missing or unrecognized. The content
 * type is derived last, from fields already filled. Null or empty input, and any exception while
 * parsing, return null instead of a partial object.
 */
package tech.brisavik.sdk.core;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ContentFormat;

class TransactionParserImpl implements TransactionParser {
    private static final String TAG = TransactionAnswerParser.class.getSimpleName();

    @Override
    public Transaction parseTransaction(String jsonData) {
        if ((jsonData == null) || jsonData.isEmpty()) {
            return null;
        }

        try {
            Transaction transaction = new Transaction();

            JSONObject result = Utilities.parseNestedJson(jsonData);
            PcLogger.info(TAG, "getTransactionData::result = " + result);

            // confirm code length
            if (result.has("confirm_code_length") && !result.isNull("confirm_code_length")) {
                // The value is read with getString, which also returns JSON numbers as text, so
                // both forms go through Utilities.parseIntFromString.
                transaction.amount = Utilities.parseIntFromString(result.getString("confirm_code_length"));
            }

            // mode
            if (result.has("confirm_type") && !result.isNull("confirm_type")) {
                // Only PUSH, matched ignoring case, gives Online; any other string gives Offline;
                // a missing key leaves mode unchanged.
                transaction.mode = result.getString("confirm_type").equalsIgnoreCase(
                        "PUSH") ? Transaction.Mode.Online : Transaction.Mode.Offline;
            }

            // confirm code length
            if (result.has("confirm_code_length") && !result.isNull("confirm_code_length")) {
                transaction.amount = Utilities.parseIntFromString(result.getString("confirm_code_length"));
            }

            // extended check flag
            if (result.has("extended_check") && !result.isNull("extended_check")) {
                // getString turns a JSON boolean into the text true or false before
                // Utilities.parseBoolean reads it.
                transaction.ready = Utilities.parseBoolean(result.getString("extended_check"));
            }

            // autosign flag
            if (result.has("autosign_enabled") && !result.isNull("autosign_enabled")) {
                transaction.binary = Utilities.parseBoolean(result.getString("autosign_enabled"));
            }

            // transaction text and its render type
            if (result.has("text") && !result.isNull("text")) {
                transaction.payload = result.getString("text");

                // The render type is set only when text is present; without text, dataBlock keeps
                // its default.
                if (result.has("text_render_type") && !result.isNull("text_render_type")) {
                    try {
                        // valueOf needs the exact, case-sensitive name of a ContentFormat
                        // constant; any other value throws and falls back to raw.
                        transaction.dataBlock = ContentFormat.valueOf(result.getString("text_render_type"));
                    } catch (Exception e) {
                        PcLogger.error(TAG, "Unknown render type of transaction text", e);
                        transaction.dataBlock = ContentFormat.raw;
                    }
                } else {
                    transaction.dataBlock = ContentFormat.raw;
                }
            }

            // snippet and its render type
            if (result.has("snippet_text") && !result.isNull("snippet_text")) {
                transaction.snippet = result.getString("snippet_text");

                // The same rule as for text applies: snippetData is set only alongside
                // snippet_text and defaults to raw.
                if (result.has("snippet_render_type") && !result.isNull("snippet_render_type")) {
                    try {
                        transaction.snippetData = ContentFormat.valueOf(result.getString("snippet_render_type"));
                    } catch (Exception e) {
                        PcLogger.error(TAG, "Unknown render type of snippet", e);
                        transaction.snippetData = ContentFormat.raw;
                    }
                } else {
                    transaction.snippetData = ContentFormat.raw;
                }
            }

            // transaction version
            if (result.has("paycontrol_transaction_version") && !result.isNull("paycontrol_transaction_version")) {
                transaction.snippetText = result.getString("paycontrol_transaction_version");
            }

            // This key is read after paycontrol_transaction_version, so when both are present the
            // value from pc_transaction_version is kept.
            if (result.has("pc_transaction_version") && !result.isNull("pc_transaction_version")) {
                transaction.snippetText = result.getString("pc_transaction_version");
            }

            // system_id is stored in name and user_id in systemId.
            if (result.has("system_id") && !result.isNull("system_id")) {
                transaction.name = result.getString("system_id");
            }

            if (result.has("user_id") && !result.isNull("user_id")) {
                transaction.systemId = result.getString("user_id");
            }

            if (result.has("transaction_id") && !result.isNull("transaction_id")) {
                transaction.id = result.getString("transaction_id");
            }

            if (result.has("app_extra") && !result.isNull("app_extra")) {
                transaction.rawText = result.getString("app_extra");
            }

            // Runs after all keys are read, because it depends on binaryFile and on the payload
            // taken from text.
            transaction.dataType = Utilities.resolveContentType(transaction.binaryFile, transaction.payload);

            return transaction;
        } catch (Exception e) {
            // Any JSON or conversion exception discards the partly filled transaction.
            PcLogger.error(TAG, "Caught exception while parsing transaction", e);
            return null;
        }
    }
}
