/*
 * Defines one fetch operation taking a request context and consumer.
 */
package app;

public interface MediaRequestHandler {
    void fetch(RequestContext requestContext, Consumer consumer);
}
