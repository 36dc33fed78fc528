package tech.brisavik.sdk.core;

/**
 * Data provider over one byte array, handed out as a single chunk.
 */
public class PublicKeyHolder extends PCDataProvider {
    private final byte[] data;
    private boolean done;

    public PublicKeyHolder(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] nextChunk() {
        done = true;
        return data;
    }

    @Override
    public boolean hasMoreData() {
        return !done;
    }
}
