package com.zalnenex.server.request;

/**
 * Signals the need to redirect the request away from the
 * current context.
 */
public class RedirectException extends Exception {
}
