package com.zalnenex.mdx;

import java.util.Locale;

/**
 * The repository of the cube server's settings.
 */
public class CubeRepositoryFactory
{
    private static CubeRepositoryFactory mInstance = new CubeRepositoryFactory();

    public static CubeRepositoryFactory instance()
    {
        return mInstance;
    }

    /**
     * The locale the cube server speaks in: the locale of the JVM.
     */
    public Locale getServerLocale()
    {
        return Locale.getDefault();
    }
}
