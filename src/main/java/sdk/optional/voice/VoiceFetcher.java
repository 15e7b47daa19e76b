package sdk.optional.voice;

/**
 * A source that can fetch a voice by its id.
 */
public interface VoiceFetcher {
    /**
     * Tells whether this source handles the id; fetch is for ids it accepts.
     */
    boolean canFetch(String id);

    Object fetch(String id);
}
