/*
 * Abstract, empty subclass of BaseCallback that adds no members of its own.
 */
package app;

public abstract class ResultCallbackBase extends BaseCallback {}
