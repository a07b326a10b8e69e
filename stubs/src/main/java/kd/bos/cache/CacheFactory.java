/* Stand-in for the host platform's cache factory: the temp-file cache keeps files under the data folder. */
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory INSTANCE = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }
}
