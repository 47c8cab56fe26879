package app;

/**
 * Declares no members; subclasses gain only the shared type from it.
 */
public abstract class EmptyBase {
}
