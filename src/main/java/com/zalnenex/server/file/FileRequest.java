package com.zalnenex.server.file;

import com.zalnenex.util.FileException;

import java.io.File;

/**
 * A request to the FileService for a file or directory on the Server.
 */
public abstract class FileRequest
{
    protected String subpath;   // directory name up to the file name (null if root)
    protected String itemName;  // name of the file in the directory (may be null)
    protected int type;         // kind of item: 1 property map, 2 directory, 3 file

    protected FileRequest (String subpath, String itemName, int type)
    {
        this.subpath = subpath;
        this.itemName = itemName;
        this.type = type;
    }

    /**
     * Process the File Request in the context of the given directory.
     * @param directory the directory the subpath names
     * @throws FileException typically when no such file or insufficient privileges
     */
    protected abstract void process (File directory) throws FileException;
}
