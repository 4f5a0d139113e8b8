package com.zalnenex.net;

import java.io.OutputStream;

/**
 * The body of an HTTP response.
 */
public abstract class HttpOutputStream extends OutputStream {
}
