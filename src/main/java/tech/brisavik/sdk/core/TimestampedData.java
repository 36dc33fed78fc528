/*
 * Stores bytes in CryptoStore-encrypted form and decrypts them on every getData call. The
 * timestamp starts at creation time in milliseconds and can be overwritten.
 */
package tech.brisavik.sdk.core;

class TimestampedData {

    private long timestamp;
    private final byte[] data;

    public TimestampedData(byte[] data) {
        this.data = CryptoStore.encrypt(data);
        setTimestamp(System.currentTimeMillis());
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return CryptoStore.decrypt(this.data);
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
