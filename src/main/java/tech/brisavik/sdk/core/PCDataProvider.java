package tech.brisavik.sdk.core;

/**
 * Data to sign or to MAC, handed out chunk by chunk.
 */
public abstract class PCDataProvider {
    /**
     * The next chunk; null or empty chunks are skipped by the readers.
     */
    public abstract byte[] nextChunk();

    public abstract boolean hasMoreData();
}
