/*
 * Parses newline-separated QR text into an offline or online text transaction, returning null for
 * null, empty or unparseable input.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ContentFormat;

class QrTransactionParser implements TransactionParser {

    @Override
    public Transaction parseTransaction(String value) {
        if (value != null && !value.isEmpty()) {
            Transaction ret = null;
            try {
                // The text is split into at most seven parts. Index 0 is skipped, and indexes 1 to
                // 5 fill name, system id, id, mode and amount. The last part keeps any further
                // newlines and becomes the payload; with fewer lines, the payload is simply the
                // last line present.
                String[] strings = value.split("\n", 7);
                ret = new Transaction();
                for (int i = 0; i < strings.length; i++) {
                    switch (i) {
                        case 1:
                            ret.name = strings[i].trim();
                            break;
                        case 2:
                            ret.systemId = strings[i].trim();
                            break;
                        case 3:
                            ret.id = strings[i].trim();
                            break;
                        case 4:
                            int type = Utilities.parseIntFromString(strings[i].trim()) - 1;
                            // A value of 1 gives type 0 and Mode.values()[0], which is Offline;
                            // any other number, for example 2, gives Online.
                            ret.mode = Transaction.Mode.values()[type == 0 ? 0 : 1];
                            break;
                        case 5:
                            ret.amount = Utilities.parseIntFromString(strings[i].trim());
                            break;
                        default:
                    }
                }
                ret.dataType = Transaction.DataType.Text;
                ret.dataBlock = ContentFormat.raw;
                ret.payload = strings[strings.length - 1];
            } catch (Exception e) {
                PcLogger.error("PCTransactionImportFromQRValue", "Caught exception while parsing transaction", e);
                return null;
            }
            return ret;
        } else {
            return null;
        }
    }
}
