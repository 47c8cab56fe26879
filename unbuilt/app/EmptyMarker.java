/*
 * Declares an empty marker interface that adds no methods.
 */
package app;

public interface EmptyMarker {}
