package org.n52.security.enforcement.chain;

/**
 * Thrown when an interceptor cannot handle a request or response.
 */
public class InterceptorException extends Exception {
}
