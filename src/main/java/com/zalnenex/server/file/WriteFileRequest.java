package com.zalnenex.server.file;

import com.zalnenex.util.FileException;
import com.zalnenex.util.Message;
import com.zalnenex.util.PropertyMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A WriteFileRequest instructs the FileService to create or overwrite
 * a file on the Server, or to create a directory.
 */
public class WriteFileRequest extends FileRequest
{
    private static final String requestType = "WriteFileRequest";  // classname
    /**
     * Static and shared by all requests; it counts only requests whose process returned without
     * throwing.
     */
    protected static int requestCounter = 0;

    protected Object itemObject = null; // may be a WriteFileStream or PropertyMap
    private boolean safeWrite = false; // true for safe writes of Write
    /**
     * The temporary file sits beside the target, e.g. "map.properties" becomes
     * "map.properties.tmp".
     */
    private static final String tempExtension = ".tmp";  // for temp files

    /**
     * Synchronization object for safe write of PropertyMap files.
     */
    private static final Object writeSafeSyncObj = new Object();

    /**
     * Static, so setting the encoding on one request changes it for every request, including those
     * already created.
     */
    private static String propertyMapEncoding = null; // method to encode values of properties in Properties objects

    /**
     * contstruct a Write File Request that handles a WriteFileStream
     * @param subpath directory name up to the file name (null if root)
     * @param itemName name of file to be written to the directory (may be null)
     * @param itemObject WriteFileStream
     */
    protected WriteFileRequest (String subpath, String itemName, WriteFileStream itemObject)
    {
        super (subpath, itemName, 3);
        this.itemObject = itemObject;
    }

    /**
     * contstruct a Write File Request that handles a PropertyMap
     * @param subpath directory name up to the file name (null if root)
     * @param itemName name of file to be written to the directory (may be null)
     * @param itemObject PropertyMap
     */
    protected WriteFileRequest (String subpath, String itemName, PropertyMap itemObject)
    {
        super (subpath, itemName, 1);
        this.itemObject = itemObject;
    }

    /**
     * contstruct a Write File Request that handles a create directory request
     * @param subpath directory name up to the file name (null if root)
     */
    protected WriteFileRequest (String subpath)
    {
        super (subpath, null, 2);
    }

    /**
     * Set whether write operation should be safe.
     * If safe, the new content is first written to a temporary file, then the
     * current file is replaced, compared with the temporary file, and the temporary file deleted.
     * @param bSafe true, if operation should be performed safely
     */
    public void setSafeWrite (boolean bSafe)
    {
        safeWrite = bSafe;
    }

    /**
     * Get whether write operation should be safe.
     * If safe, the new content is first written to a temporary file, then the
     * current file is replaced, compared with the temporary file, and the temporary file deleted.
     * @return true, if should perform operation safely
     */
    public boolean getSafeWrite ()
    {
        return safeWrite;
    }

    /**
     * set method to encode Unicode values of Properties objects as ASCII
     * @param method encoding method
     */
    public void setPropertyMapEncoding (String method)
    {
        propertyMapEncoding = method;
    }

    /**
     * get method to encode Unicode values of Properties objects as ASCII
     * @return  encoding method
     */
    public String getPropertyMapEncoding ()
    {
        return propertyMapEncoding;
    }

    /* Process the File Request in the context of the given directory.
     * @param directory of all project files
     * @throws FileException typically when no such file or insufficient privileges for requeted operation
     */
    protected void process (File directory)
    throws FileException
    {
        File dir = directory;

        // if specific file given, otherwise, just use directory
        if (itemName != null)
            dir = new File (directory, itemName);

        // write the file
        if (itemObject instanceof WriteFileStream)
            processWriter (dir, (WriteFileStream) itemObject);

        // create directory
        else if (itemObject == null && itemName == null && directory != null)
            processDirectoryCreate (dir);

        // wrtie property map
        else if (itemObject instanceof PropertyMap)
            processPropertyMap (dir, (PropertyMap) itemObject);

        else
            throw new FileException (-289, new Object[]{itemObject});

        // Reached only on success, since every failing branch throws before this line.
        synchronized (WriteFileRequest.class) {
            requestCounter++;
        }
    }

    public static int getStatRequestCount()
    {
        return requestCounter;
    }

    /**
     * Write out a PropertyMap object to a file.
     * @param file to be written
     * @param propertyMap to be written
     */
    private void processPropertyMap (File file, PropertyMap propertyMap) throws FileException
    {
        // write this file carefully
        if (safeWrite)
        {
            writeSafeFile (file);
            return;
        }

        // write the file directly
        FileOutputStream fos = null;
        try
        {
            // Opening the stream truncates any existing file, so a failure while writing leaves it
            // partly written; the safe path avoids this.
            fos = new FileOutputStream (file);
            propertyMap.writeToStream (fos, propertyMapEncoding);

        } catch (IOException ioe) {
            throw new FileException (-306, new Object[]{file.toString()});

        } finally {
            closeStream (fos);
        }
    }

    /**
     * Create a directory.
     * @param file directory
     */
    private void processDirectoryCreate (File file)  throws FileException
    {
            // directory already exists
        if(file.exists()) {
            // An existing directory counts as success; an existing regular file with that name is
            // an error.
            if (file.isFile())
                throw new FileException (-288, new String[]{file.getAbsolutePath()});
            else
                return;
        }
            // make the directory
        else if(!file.mkdirs ())
            throw new FileException (-287, new String[]{file.getAbsolutePath()});
    }

    /**
     * Write the bytes to the file.  If doing safe writes, do the overwrite carefully.
     * @param dir file to be written
     * @param writer that contains the bytes to write
     */
    private void processWriter (File dir, WriteFileStream writer) throws FileException
    {
        // The safe path writes this request's item object, which process passes in here as the
        // writer.
        if (safeWrite)
            writeSafeFile (dir);
        else
            writeBytes (dir, writer.getBytes ());
    }

    /**
     * Write the bytes to the file.  If file exists, destroy immediately.
     * @param file where bytes are written
     * @param bytes to write
     */
    protected void writeBytes (File file, byte bytes[]) throws FileException
    {
        FileOutputStream fos = null;
        try
        {
            // write the file directly
            fos = new FileOutputStream (file);
            fos.write (bytes);
        }

        catch (FileNotFoundException fnfe) {
            // A missing or unopenable path keeps the original exception; every other failure,
            // including null bytes, becomes -306 with the path.
            throw new FileException (fnfe);
        }

        catch (Exception e) {
            throw new FileException (-306, new Object[]{file.toString()});
        }

        finally {
            closeStream (fos);
        }
    }

    /**
     * Write the bytes of a file object to the file.  If file exists, destroy immediately.
     * @param file where bytes are written
     * @param fileObject WriteFileStream or PropertyMap to write
     */
    protected void writeSafeBytes (File file, Object fileObject) throws FileException
    {
        byte bytes[];
        if (fileObject instanceof WriteFileStream)
        {
            WriteFileStream stream = (WriteFileStream) fileObject;
            bytes = stream.getBytes ();
            writeBytes (file, bytes);
        }
        else if (fileObject instanceof PropertyMap)
        {
            PropertyMap propertyMap = (PropertyMap) fileObject;
            // The map is encoded in memory first, so an encoding failure is reported before the
            // target file is opened and truncated.
            ByteArrayOutputStream baos = new ByteArrayOutputStream ();
            try {
                propertyMap.writeToStream (baos, propertyMapEncoding);
            } catch (IOException ioe) {
                throw new FileException (ioe);
            }
            bytes = baos.toByteArray ();
            writeBytes (file, bytes);
        }
        else
            throw new FileException (-289, new Object[]{fileObject});

    }

    /**
     * Flush and close the output stream, logging any exception.
     * @param fos FileOutputStream to be closed
     */
    private void closeStream (FileOutputStream fos)
    {
        // Close errors are only traced, so the caller still treats the write as successful.
        if (fos != null)
        {
            try {
                fos.flush ();
                fos.close ();
            } catch (IOException ioe) {
                new Message (5, requestType, ioe).sendTrace ();
            }
        }
    }

    /**
     * Compare two files for file length and content
     * @param file1 first file to compare
     * @param file2 second file to compare
     * @return true, if files are the same length and content
     */
    protected boolean compareFiles (File file1, File file2) throws IOException
    {
        boolean same = true;

        BufferedInputStream bis1 = new BufferedInputStream (new FileInputStream (file1));
        BufferedInputStream bis2 = new BufferedInputStream (new FileInputStream (file2));

        try
        {
            int byte1, byte2;

            // Reading stops at the end of file1. A shorter file2 returns -1 early, which never
            // equals a real byte, so the loop breaks with a mismatch.
            while ((byte1 = bis1.read()) != -1)
            {
                byte2 = bis2.read();

                if ( byte1 != byte2 )
                {
                    same = false;
                    break;
                }
            }

            // the second file must end together with the first
            if (same)
            {
                // A longer file2 passes the loop, so it must be at its end here: "ab" against
                // "abc" reads 'c' instead of -1 and gives false.
                byte2 = bis2.read();

                if (byte2 != -1)
                    same = false;
            }
        }

        finally
        {
           try {
                bis1.close();
            } catch (IOException e) {
                new Message (6, requestType, e).send();
            }
            try {
                bis2.close();
            } catch (IOException e) {
                new Message (6, requestType, e).send();
            }
        }

        return same;
    }

    /**
     * Write the item object to the file safely, using a temporary copy
     * to verify the written content.
     * @param file to be created
     */
    protected void writeSafeFile (File file) throws FileException
    {
        // Writing a PropertyMap must be synchronized to prevent
        // multiple writes of the same mapfile, possibly trying to
        // reference a temp file being processed by another thread
        synchronized (writeSafeSyncObj)
        {
            try
            {
                // only write property map if the file is different
                if (!needToWritePropertyMap(file))
                    return;

                // remove any leftover temporary file
                File backup = new File (file + tempExtension);
                try {
                    // A temporary file left by an earlier interrupted write is removed first.
                    // Failure to remove it is only reported, and the next write then overwrites
                    // it.
                    deleteBackup (backup);
                } catch (FileException e) {
                    new Message (5, requestType, e).send ();
                }


                // attempt to write the temporary file
                writeSafeBytes (backup, itemObject);

                // delete original file
                if (file.exists())
                    if (!file.delete ())
                        throw new FileException (-379, new String[]{file.getAbsolutePath(), backup.getAbsolutePath()});

                // write once more
                writeSafeBytes (file, itemObject);

                // compare the two files
                if (!compareFiles (file, backup))
                    new Message (6, requestType, -380, new Object[]{file.getAbsolutePath(), backup.getAbsolutePath()}).send();

                // remove the backup
                try
                {
                    // As above, a temporary file that cannot be deleted is reported but does not
                    // fail the request.
                    deleteBackup (backup);
                }
                catch (FileException e)
                {
                    new Message (5, requestType, e).send ();
                }
                new Message (2, requestType, 191, new String[]{file.getName()}).send();

            }

            catch (IOException e)
            {
                throw new FileException (e);
            }
        }
    }

    /**
     * Compare the byte representations of two PropertyMap objects.
     * @param file to be created
     * @return false, if PropertyMap is already written
     */
    protected boolean needToWritePropertyMap (File file) throws FileException
    {
        // only PropertyMap content can be compared
        if (!(itemObject instanceof PropertyMap))
            return true;

        PropertyMap newProperties = (PropertyMap) itemObject;

        if (!file.exists())
            return true;

        PropertyMap currentProperties = new PropertyMap ();

        // read the PropertyMap from this file
        boolean match = false;
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream (file);
            currentProperties.readFromStream (fis, propertyMapEncoding);

            match = currentProperties.equals (newProperties);

        } catch (IOException ioe) {

            // A file that cannot be read or parsed is treated as different, so it gets
            // overwritten.
            match = false;  // unable to read and parse the file is different to a match

        } finally {
           try
           {
                if (fis != null) fis.close();
            }
            catch (IOException e)
            {
                // A failure to close the file aborts the write even when the maps already matched.
                throw new FileException (e);
            }
        }

        if (match)
        {
            new Message (2, requestType, 400, new String[]{file.getAbsolutePath()}).send();
            return false;
        }

        return true;
    }

    /**
     * Delete backup file.
     * @param backup file to be removed after the original file written
     */
    protected void deleteBackup (File backup) throws FileException
    {
        if (backup.exists()) {
            if (!backup.delete ())
                throw new FileException (-378, new String[]{backup.getAbsolutePath()});
        }
    }

}
