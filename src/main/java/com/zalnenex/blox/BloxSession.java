package com.zalnenex.blox;

/**
 * The session of a Blox application's user.
 */
public interface BloxSession {
}
