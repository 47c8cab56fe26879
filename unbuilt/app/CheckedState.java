package app;

/**
 * Exposes only the checked flag; implementers decide what it reflects.
 */
public interface CheckedState {
    boolean isChecked();

}
