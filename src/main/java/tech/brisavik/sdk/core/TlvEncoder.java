/*
 * Builds binary TLV records and messages. Each record is one tag byte, a 4-byte big-endian length
 * and the value. The build* methods encode each field, turn every record into hex, join the text
 * and decode it back, so the result is the records concatenated in call order. Each encoder logs
 * its record in hex, or logs an error when the value is null.
 */
package tech.brisavik.sdk.core;

import java.nio.ByteBuffer;

class TlvEncoder {
    private static void logTlv(String tag, byte[] data){
        if(data != null) {
            PcLogger.info("TLV", String.format("=== TLV for tag %s (%s): %s", tag, data.length, CodecUtils.toHexString(data, true)));
        }else{
            PcLogger.errorMessage("TLV", "byte array is null for " + tag);
        }
    }

    private static byte[] encodeTlv(byte tag, byte[] value) {
        if (value == null) return null;
        // For example, tag 0x12 with value "ab" gives 12 00 00 00 02 61 62. A null value returns
        // null, and an empty value gives only the 5-byte header.
        byte[] res = new byte[value.length + 5];
        res[0] = tag;
        byte[] lens = ByteBuffer.allocate(4).putInt(value.length).array();
        res[1] = lens[0];
        res[2] = lens[1];
        res[3] = lens[2];
        res[4] = lens[3];
        for (int i = 0; i < value.length; i++) {
            res[i + 5] = value[i];
        }
        return res;
    }

    /**
     * Unlike encodeTlv, the tag is fixed at 0x11 and the length field holds count rather than the
     * ciphertext length.
     */
    protected static byte[] encodeTransactionData(int count, byte[] cyphertext) {
        // A null ciphertext returns null, while an empty one gives only the 5-byte header.
        if (cyphertext == null) return null;
        byte[] res = new byte[cyphertext.length + 5];
        res[0] = (byte) 0x11;
        byte[] len = ByteBuffer.allocate(4).putInt(count).array();
        res[1] = len[0];
        res[2] = len[1];
        res[3] = len[2];
        res[4] = len[3];
        // Header bytes 1..4 hold count big-endian; for example, count 3 gives 00 00 00 03.
        if (cyphertext.length > 0) {
            System.arraycopy(cyphertext, 0, res, 5, cyphertext.length);
        }
        logTlv("TransactionData", res);
        return res;
    }

    protected static byte[] buildTransactionId(String tID, long timeStamp) {
        // Strings are turned into bytes with the platform default charset.
        String ts_tid = CodecUtils.toHex(encodeTransactionId(tID.getBytes()));
        String ts_times = CodecUtils.toHex(encodeTimestamp(CodecUtils.longToBytes(timeStamp)));
        // If any record is null, its hex becomes the text "null", which fromHex rejects, so the
        // whole result is null.
        return CodecUtils.fromHex(ts_tid + ts_times);
    }

    protected static byte[] buildSessionData(PCUser user, String device, long time) {
        String hex_s_id = CodecUtils.toHex(encodeSystemId(user.getPublicId().getBytes()));
        String hex_u_id = CodecUtils.toHex(encodeUserId(user.getUserId().getBytes()));
        String hex_dev = CodecUtils.toHex(encodeFingerPrint(device.getBytes()));
        String hex_time = CodecUtils.toHex(encodeTimestamp(CodecUtils.longToBytes(time)));
        return CodecUtils.fromHex(hex_s_id + hex_u_id + hex_dev + hex_time);
    }

    /**
     * token becomes the DeviceId record and the device type label becomes the DeviceType record,
     * both converted with the default charset.
     */
    protected static byte[] buildDeviceData(
            PCUser user, DeviceType t, String token, long time) {
        String deviceTypeStr;
        if (t == null) {
            deviceTypeStr = DeviceType.Firebase.label;
        } else {
            deviceTypeStr = t.label;
        }

        String hex_s_id = CodecUtils.toHex(TlvEncoder.encodeSystemId(user.getPublicId().getBytes()));
        String hex_u_id = CodecUtils.toHex(TlvEncoder.encodeUserId(user.getUserId().getBytes()));
        String hex_d_t = CodecUtils.toHex(TlvEncoder.encodeDeviceType(deviceTypeStr.getBytes()));
        String hex_d_id = CodecUtils.toHex(TlvEncoder.encodeDeviceId(token.getBytes()));
        String hex_time =
                CodecUtils.toHex(TlvEncoder.encodeTimestamp(CodecUtils.longToBytes(time)));
        return CodecUtils.fromHex(hex_s_id + hex_u_id + hex_d_t + hex_d_id + hex_time);
    }

    protected static byte[] encodeDeviceId(byte[] d_id) {
        byte[] res = TlvEncoder.encodeTlv((byte) 0x18, d_id);
        logTlv("DeviceId", res);
        return res;
    }

    protected static byte[] buildStatusData(PCUser user, String status, long time) {
        StringBuilder sb = new StringBuilder();
        sb.append(CodecUtils.toHex(TlvEncoder.encodeUserId(user.getUserId().getBytes())));
        // Each comma-separated entry of status becomes its own TransactionStatus record after the
        // user id; for example, "a,b" gives two records and a string without commas gives one.
        for (String transaction : status.split(",")) {
            sb.append(CodecUtils.toHex(TlvEncoder.encodeTransactionStatus(transaction.getBytes())));
        }
        sb.append(CodecUtils.toHex(TlvEncoder.encodeTimestamp(CodecUtils.longToBytes(time))));
        return CodecUtils.fromHex(sb.toString());
    }

    protected static byte[] encodeDeviceType(byte[] type) {
        byte[] res = TlvEncoder.encodeTlv((byte) 0x17, type);
        logTlv("DeviceType", res);
        return res;
    }

    /**
     * key is encoded as the bytes of its characters, so the record carries the key's text rather
     * than decoded key bytes.
     */
    protected static byte[] buildPublicKeyData(PCUser user, String key, long time) {
        String hex_s_id = CodecUtils.toHex(TlvEncoder.encodeSystemId(user.getPublicId().getBytes()));
        String hex_u_id = CodecUtils.toHex(TlvEncoder.encodeUserId(user.getUserId().getBytes()));
        String hex_k = CodecUtils.toHex(TlvEncoder.encodePublicKey(key.getBytes()));
        String hex_time =
                CodecUtils.toHex(TlvEncoder.encodeTimestamp(CodecUtils.longToBytes(time)));
        return CodecUtils.fromHex(hex_s_id + hex_u_id + hex_k + hex_time);
    }

    protected static byte[] encodeFingerPrint(byte[] printer) {
        byte[] res = TlvEncoder.encodeTlv((byte) 0x13, printer);
        logTlv("FingerPrint", res);
        return res;
    }

    protected static byte[] encodePublicKey(byte[] key) {
        byte[] res = TlvEncoder.encodeTlv((byte) 0x21, key);
        logTlv("PublicKey", res);
        return res;
    }

    protected static byte[] encodeSystemId(byte[] sysId) {
        byte[] res = TlvEncoder.encodeTlv((byte) 0x16, sysId);
        logTlv("SystemId", res);
        return res;
    }

    /**
     * The time bytes come from longToBytes and are not padded, so the value length varies: for
     * example, 300 gives a 2-byte value and 0 an empty one.
     */
    protected static byte[] encodeTimestamp(byte[] time) {
        byte[] res = TlvEncoder.encodeTlv((byte)0x14, time);
        logTlv("T", res);
        return res;
    }

    protected static byte[] encodeTransactionId(byte[] tID) {
        byte[] res = TlvEncoder.encodeTlv((byte)0x15, tID);
        logTlv("TransactionId", res);
        return res;
    }

    protected static byte[] encodeSnippetData(byte[] data) {
        byte[] res = TlvEncoder.encodeTlv((byte)0x23, data);
        logTlv("SnippetData", res);
        return res;

    }
    protected static byte[] encodeTransactionStatus(byte[] status) {
        byte[] res = TlvEncoder.encodeTlv((byte) 0x19, status);
        logTlv("TransactionStatus", res);
        return res;

    }
    protected static byte[] encodeUserId(byte[]uID){
        byte[] res = TlvEncoder.encodeTlv((byte) 0x12, uID);
        logTlv("UserId", res);
        return res;
    }
}
