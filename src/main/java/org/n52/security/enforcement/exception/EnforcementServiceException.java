package org.n52.security.enforcement.exception;

/**
 * Thrown when the enforcement service fails.
 */
public class EnforcementServiceException extends Exception {
}
