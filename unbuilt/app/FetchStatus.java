package app;

/**
 * Declaration order sets ordinal(), so reordering changes any stored ordinal values.
 */
public enum FetchStatus {
    OK,
    TRANSIENT_ERROR,
    FATAL_ERROR,
    INVALID_PAYLOAD,
}
