/*
 * Abstract subclass of StreamBase that adds no members of its own.
 */
package app;

public abstract class AbstractStreamBase extends StreamBase {
}
