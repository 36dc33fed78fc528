/*
 * Turns a server answer string into an online Transaction. The JSON is found through
 * Utilities.parseNestedJson and read in one of two layouts. When it holds a transaction_data
 * object, fields come from that object. Otherwise they come from the top level, where text and
 * binary_data_url take the place of transaction_text and binary_data. Missing render types default
 * to raw, and the content type is derived last; null or empty input and any exception yield null.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.ContentFormat;

class TransactionAnswerParser implements TransactionParser {

    @Override
    public Transaction parseTransaction(String answer) {
        // Null or empty answers return null without logging.
        if (answer == null || answer.isEmpty()) {
            return null;
        }

        try {
            Transaction transaction = new Transaction();
            // Every transaction parsed here is marked Online.
            transaction.mode = Transaction.Mode.Online;

            JSONObject result = Utilities.parseNestedJson(answer, "answer", "transaction_data");

            PcLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::result = " + result);

            // A top-level confirm_code_length is read first and a nested one overrides it; for
            // example, top 6 and nested 8 give amount 8.
            if (result.has("confirm_code_length") && !result.isNull("confirm_code_length")) {
                transaction.amount = Utilities.parseIntFromString(result.getString("confirm_code_length"));
            }

            // Nested layout; the else branch handles the flat layout.
            if (result.has("transaction_data") && !result.isNull("transaction_data")) {
                JSONObject data = result.getJSONObject("transaction_data");
                // Logged before the nested fields are copied, so at this point only mode and
                // possibly amount are set.
                PcLogger.info("PCTransactionImportFromAPIv3Answer", "getTransactionData::transaction:: = " + transaction);

                if (data.has("confirm_code_length") && !data.isNull("confirm_code_length")) {
                    transaction.amount = Utilities.parseIntFromString(data.getString("confirm_code_length"));
                }

                // extended_check maps to ready and autosign_enabled maps to binary. Both are read
                // as strings and parsed by Utilities.parseBoolean.
                if (data.has("extended_check") && !data.isNull("extended_check")) {
                    transaction.ready = Utilities.parseBoolean(data.getString("extended_check"));
                }

                if (data.has("autosign_enabled") && !data.isNull("autosign_enabled")) {
                    transaction.binary = Utilities.parseBoolean(data.getString("autosign_enabled"));
                }

                if (data.has("transaction_text") && !data.isNull("transaction_text")) {
                    transaction.payload = data.getString("transaction_text");

                    // An unknown render type is logged and falls back to raw instead of failing
                    // the whole parse; a missing one is raw as well.
                    if (data.has("text_render_type") && !data.isNull("text_render_type")) {
                        try {
                            transaction.dataBlock = ContentFormat.valueOf(data.getString("text_render_type"));
                        } catch (Exception ex) {
                            PcLogger.error("PCTransactionImportFromAPIv3Answer", "Unknown render type of transaction text", ex);
                            transaction.dataBlock = ContentFormat.raw;
                        }
                    } else {
                        transaction.dataBlock = ContentFormat.raw;
                    }
                }

                if (data.has("snippet_text") && !data.isNull("snippet_text")) {
                    transaction.snippet = data.getString("snippet_text");

                    // The snippet render type follows the same fallback rule as the text render
                    // type.
                    if (data.has("snippet_render_type") && !data.isNull("snippet_render_type")) {
                        try {
                            transaction.snippetData = ContentFormat.valueOf(data.getString("snippet_render_type"));
                        } catch (Exception ex) {
                            PcLogger.error("PCTransactionImportFromAPIv3Answer", "Unknown render type of snippet", ex);
                            transaction.snippetData = ContentFormat.raw;
                        }
                    } else {
                        transaction.snippetData = ContentFormat.raw;
                    }
                }

                // An empty binary_data string is skipped; otherwise the Base64-decoded bytes are
                // appended to the transaction.
                if (data.has("binary_data") && !data.isNull("binary_data")) {
                    String binary = data.getString("binary_data");
                    if (!binary.isEmpty()) {
                        byte[] bytes = Base64.decode(binary, Base64.DEFAULT);
                        transaction.appendBinary(bytes);
                    }
                }

                // An unknown type here is not caught locally, so the outer catch makes the whole
                // result null.
                if (data.has("type") && !data.isNull("type")) {
                    transaction.kind = Transaction.TransactionKind.valueOf(data.getString("type"));
                }

                // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which ends
                // the parse with null.
                if (data.has("cms_authenticated_attributes") && !data.isNull("cms_authenticated_attributes")) {
                    transaction.rawBytes = Base64.decode(data.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }

                if (data.has("app_extra") && !data.isNull("app_extra")) {
                    transaction.rawText = data.getString("app_extra");
                }
            } else {
                // Flat layout: the text key feeds payload, and binary_data_url is kept as a string
                // rather than decoded.
                if (result.has("text") && !result.isNull("text")) {
                    transaction.payload = result.getString("text");

                    // Here an unknown render type is not caught locally, so it aborts the parse
                    // and the method returns null.
                    if (result.has("text_render_type") && !result.isNull("text_render_type")) {
                        transaction.dataBlock = ContentFormat.valueOf(result.getString("text_render_type"));
                    } else {
                        transaction.dataBlock = ContentFormat.raw;
                    }
                }

                if (result.has("snippet_text") && !result.isNull("snippet_text")) {
                    transaction.snippet = result.getString("snippet_text");

                    if (result.has("snippet_render_type") && !result.isNull("snippet_render_type")) {
                        transaction.snippetData = ContentFormat.valueOf(result.getString("snippet_render_type"));
                    } else {
                        transaction.snippetData = ContentFormat.raw;
                    }
                }

                if (result.has("binary_data_url") && !result.isNull("binary_data_url")) {
                    transaction.encodedData = result.getString("binary_data_url");
                }

                if (result.has("extended_check") && !result.isNull("extended_check")) {
                    transaction.ready = Utilities.parseBoolean(result.getString("extended_check"));
                }

                if (result.has("autosign_enabled") && !result.isNull("autosign_enabled")) {
                    transaction.binary = Utilities.parseBoolean(result.getString("autosign_enabled"));
                }

                if (result.has("type") && !result.isNull("type")) {
                    // In this layout an unknown type becomes UNDEFINED with a warning instead of
                    // aborting the parse.
                    try {
                        transaction.kind = Transaction.TransactionKind.valueOf(result.getString("type"));
                    } catch (Exception ex) {
                        transaction.kind = Transaction.TransactionKind.UNDEFINED;
                        PcLogger.warn("PCTransactionImportFromAPIv3Answer", "Unknown transaction type", ex);
                    }
                }

                if (result.has("cms_authenticated_attributes") && !result.isNull("cms_authenticated_attributes")) {
                    transaction.rawBytes = Base64.decode(result.getString("cms_authenticated_attributes"), Base64.DEFAULT);
                }

                if (result.has("app_extra") && !result.isNull("app_extra")) {
                    transaction.rawText = result.getString("app_extra");
                }
            }

            // Runs for both layouts after all fields are set; encodedData stays null in the nested
            // layout.
            transaction.dataType = Utilities.resolveContentTypeByText(transaction.encodedData, transaction.payload);

            return transaction;
        } catch (Exception ex) {
            PcLogger.error("PCTransactionImportFromAPIv3Answer", "Caught exception while parsing transaction", ex);
        }

        return null;
    }
}
