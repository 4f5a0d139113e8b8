package com.zalnenex.server.file;

import java.io.ByteArrayOutputStream;

/**
 * The content of a file to be written by a WriteFileRequest: written to this stream, then
 * taken as bytes.
 */
public class WriteFileStream extends ByteArrayOutputStream
{
    public byte[] getBytes ()
    {
        return toByteArray ();
    }
}
