package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.MDXConfig;

import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The CubeCacheIndex class provides interface methods that are used
 * to operate on the index subsystem. The subsystem contains four basic
 * types of data structures (indices):
 *      <ul>
 *          <li>Member Name index: index used to map member names to CubeCacheUnit objects
 *          <li>Member Id index: index used to map member ids to CubeCacheUnit objects
 *          <li>Level Key index: index used to map level keys to CubeCacheUnit objects
 *          <li>Property index: index used to map property to values (array of objects)
 *      </ul>
 * The interface consist of two types of operations:
 *      <ul>
 *          <li>WRITE methods: addSymbol, addId, addLvlKey, addLvlProp
 *          <li>Read methods: getSymbol, getId, getLvlKey, getLvlProp
 *      </ul>
 * Write methods are used from the multithreaded environment during
 * the load phase. Concurrency control is implemented using synchronization
 * locks per index or subindex.
 * <br>
 * Read methods are used from the multi-user environment. During
 * the run (query) phase no modifications of the index are allowed,
 * hence only shared locks are desired.
 *<br>
 */

public class CubeCacheIndex
{
    /**
     * Internal debugging assertion codes
     */
    private static final int xASRT = 1100;

    /**
     * Various block types
     */
    protected static final int CUBE_IDX_DUMMY = Integer.MIN_VALUE;
    /**
     * Block types run from 0 to 8, with CUBE_IDX_DUMMY below them all. checkBlockFlag relies on
     * this, accepting values from Integer.MIN_VALUE up to CUBE_IDX_BUCKET.
     */
    protected static final int CUBE_IDX_EMPTY = 0;
    protected static final int CUBE_IDX_HEAD = 1;

    protected static final int CUBE_IDX_REFS = 2;
    protected static final int CUBE_IDX_TREE = 4;
    protected static final int CUBE_IDX_BUCKET = 8;

    /**
     * Key lookup result codes and operations supported
     * by the index manager
     */
    protected static final int IDX_KEY_NF = -1;
    protected static final int IDX_KEY_FND = 0;
    protected static final int IDX_KEY_DUP = 1;
    protected static final int IDX_MAX_VAL = 2;
    protected static final int CUBE_DUMMY_OPER = 0;
    protected static final int CUBE_IDX_PUT = 1;
    protected static final int CUBE_IDX_GET = 2;
    protected static final int CUBE_ID_PUT = 3;
    protected static final int CUBE_ID_GET = 4;
    protected static final int CUBE_LVL_PUT = 5;
    protected static final int CUBE_LVL_GET = 6;
    protected static final int CUBE_PROP_PUT = 7;
    protected static final int CUBE_PROP_GET = 8;

    /**
     * Step type when performing operations on the index manager
     */
    protected static final int CUBE_IDX_DUMMY_STEP = 0;
    protected static final int CUBE_IDX_LOOKUP = 1;
    protected static final int CUBE_IDX_INSERT = 2;
    protected static final int CUBE_IDX_SPLIT = 4;
    protected static final int CUBE_IDX_LOCATION = 8;
    protected static final int CUBE_IDX_REFERENCE = 16;

    /**
     * Different codes for locks
     */
    protected static final int CUBE_IDX_EXTEND_LOCK = 1;
    protected static final int CUBE_IDX_TREE_LOCK = 2;
    protected static final int CUBE_IDX_FILE_LOCK = 3;

    /**
     * Various types of cached operations
     */
    protected static final int idxCacheNoOp = 0;
    protected static final int idxPinBlock = 1;
    protected static final int idxUnpinBlock = 2;
    protected static final int idxAddToFree = 3;
    protected static final int idxAddToUsed = 4;
    protected static final int idxFlushCache = 5;
    protected static final int idxShrinkCache = 6;
    protected static final int idxShrinkCacheQuery = 13;
    protected static final int idxStatsUpdate = 7;
    protected static final int idxInvalidate = 11;
    protected static final int idxTermCache = 10;
    protected static final int idxUnpinBlockPath = 12;

    /**
     * Maximum number of head blocks
     */
    protected static final int MAX_HEAD_BLOCKS = 256;

    /**
     * Block number of the head block
     */
    protected static final int HEAD_BLOCK_NUMBER = 0;

    /**
     * Index Dimension number for Member Name indices
     */
    protected static final int CUBE_DIM_NUMBER = -1;

    /**
     * Minimum block size
     */
    protected static final int MIN_BLOCK_SIZE = 8192;

    private static final int MAX_BLOCK_SIZE = 65536;

    /**
     * Min number of blocks initially allocated to the file
     */
    private static final int MIN_INIT_SIZE = 16;

    /**
     * Number of blocks that is allocated during expansion
     */
    private static final int DEFAULT_EXT_SIZE = 16;

    /**
     * Handle
     */
    private CubeCacheIndexHandle idxHandle;

    /**
     * Block cache associated with this index manager
     */
    private CubeCacheIdxCommon idxCache;

    /**
     * Hash key dummy value
     */
    private CubeCacheIdxVal dummyKeyValue;

    /**
     * Hash key entry dummy value
     */
    private CubeCacheIdxEntry dummyKeyEntry;

    /**
     * Index head
     */
    private CubeCacheIdxHead idxHead;

    /**
     * The dimension index files block size
     */
    private int blockSize;

    /**
     * Initial size of the dimension index files in number of blocks
     */
    private int initSize;

    /**
     * Increment in number of blocks of the dimension index files
     */
    private int extSize;

    /**
     * Various locks used during index subsystem operations
     */
    private CubeCacheIdxLock fileExtensionLock;
    private CubeCacheIdxLock treeLock;
    private CubeCacheIdxLock fileLock;

    /**
     * Return CubeCacheIndexHandle associated with this object
     */
    protected CubeCacheIndexHandle getHandle() {
        return idxHandle;
    }

    /**
     *  How much is actually read or written
     */
    protected int getBlockSize() {
        return blockSize;
    }

    /**
     * How much the index dimension files is allocated initially
     */
    protected int getInitSize()
    {
        return this.initSize;
    }

    /**
     * How much the index dimension files is extended
     */
    protected int getExtendSize()
    {
        return this.extSize;
    }

    /**
     * How many blocks in path from the root to the leaf
     * level in symbol index tree
     */
    protected int idxPathLength()
    {
        return (getIdxDepth() + 1);
    }

    /**
     * How many blocks in path from the root to the leaf
     * level in level index tree
     */
    protected int lvlPathLength()
    {
        return (idxHead.getMaxLvlHeight() + 1);
    }

    /**
     * How many blocks in path from the root to the leaf
     * level in property index tree
     */
    protected int propPathLength()
    {
        return (idxHead.getMaxPropHeight() + 1);
    }

    /**
     * How many blocks in path from the root to the leaf
     * level in reference block index tree
     */
    protected int refPathLength()
    {
        return 1;
    }

    /**
     * How many blocks in path from the root to the leaf
     * level in symbol bucket index tree
     */
    protected int bucketPathLength()
    {
        return 1;
    }

    /**
     * The minimum number of block that should be pinned
     * when processing a single operation: GET
     */
    protected int getMinPathLength()
    {
        return (refPathLength());
    }

    /**
     * The maximum number of block that could be pinned
     * when processing a single operation: PUT
     */
    protected int getMaxPathLength()
    {
        // Determine number of blocks in longest path in the structure

        int base = idxPathLength();

        if(lvlPathLength() > base)
            base = lvlPathLength();

        if(propPathLength() > base)
            base = propPathLength();

        // The longest operation pins a reference block, a root-to-leaf path of the tallest tree,
        // and one bucket. For tree heights of 2, 3 and 1 that is 1 + 4 + 1 = 6.
        return (refPathLength() + base + bucketPathLength());
    }

    /**
     * How many blocks can be pinned at most given operation
     */
    protected int getPathLength(int oper)
    {
        int len = 0;

        switch(oper)
        {
            // PUT and GET of the same index pin the same number of blocks. ID operations pin only
            // the reference block.
            case CUBE_IDX_PUT:
               len = refPathLength() + idxPathLength() + bucketPathLength();
               break;

            case CUBE_ID_PUT:
                len = refPathLength();
                break;

            case CUBE_LVL_PUT:
                len = refPathLength() + lvlPathLength() + bucketPathLength();
                break;

            case CUBE_PROP_PUT:
                len = refPathLength() + propPathLength() + bucketPathLength();
                break;

            case CUBE_IDX_GET:
                len = refPathLength() + idxPathLength() + bucketPathLength();
                break;

            case CUBE_ID_GET:
                len = refPathLength();
                break;

            case CUBE_LVL_GET:
                len = refPathLength() + lvlPathLength() + bucketPathLength();
                break;

            case CUBE_PROP_GET:
                len = refPathLength() + propPathLength() + bucketPathLength();
                break;

            // Unknown operations give 0 when assertions are disabled.
            default:
                assert false;
        }

        return len;
    }

    /**
     * Return file for specified dimension
     * files
     */
    protected RandomAccessFile getFile(int dimId)
    {
        return idxHandle.getIdxFD(dimId);
    }

    /**
     * Returns the number of dimensions in the given cube
     */
    protected int getNumOfDims()
    {
        return idxHandle.getNumOfDims();
    }

    /**
     * Returns number of levels in the dimension that
     * have most of the levels. This is used as the size
     * when sizing some of the arrays. But for most index
     * operations the valid range is smaller.
     */
    protected int getMaxLevels()
    {
        return idxHandle.getMaxLevels();
    }

    /**
     * Return number of levels in the specified dimension
     */
    protected int getDimNumOfLevels(int dimId)
    {
        return idxHandle.getDimNumOfLevels(dimId);
    }

    /**
     * Return handle for buffer frames from the cache
     * pool
     */
    protected CubeCacheIdxFrame produceCacheFrame()
    {
        return idxCache.produceIdxBufferFrame();
    }

    /**
     * Return pointer to block mainly for
     * initialization purposes where it is not
     * known or maybe doesn't matter what that
     * block is
     */
    protected CubeCacheIdxBlock produceDummyBlock()
    {
        return idxCache.produceDummyBlock();
    }

    /**
     * Return pointer to cache request
     */
    protected CubeCacheIdxReq produceCacheRequest()
    {
        return idxCache.produceCacheRequest();
    }

    /**
     * Return a copy of the dummy key value
     */
    protected CubeCacheIdxVal produceKeyValue()
    {
        // Each call returns a clone of the prototype made in the constructor, so the construct
        // calls act on the clone.
        return (CubeCacheIdxVal)dummyKeyValue.clone();
    }

    /**
     * Return a copy of the dummy
     * index entry object
     */
    protected CubeCacheIdxEntry produceKeyEntry()
    {
        return (CubeCacheIdxEntry)dummyKeyEntry.clone();
    }

    /**
     * Return pointer to specialized symbol hash
     * key stored in idxVal object
     */
    protected CubeCacheIdxVal produceKeyValueWithString(String symbol, int scalingFactor)
                                                throws CubeCacheIdxException
    {
        CubeCacheIdxVal val = produceKeyValue();
        val.constructWithString(this, symbol, scalingFactor);
        return val;
    }

    /**
     * Return pointer to generic hash key
     * stored in idxVal object
     */
    protected CubeCacheIdxVal produceGenericKeyValue(Object objects[], int scalingFactor)
                                                throws CubeCacheIdxException
    {
        CubeCacheIdxVal val = produceKeyValue();
        val.constructGeneric(this, objects, scalingFactor);
        return val;
    }

    protected CubeCacheIdxVal reproduceGenericKeyValue(byte[] data, int indexFileRef, int offset)
                                                                    throws CubeCacheIdxException
    {
        CubeCacheIdxVal val = produceKeyValue();
        val.reconstructGeneric(this, data, indexFileRef, offset);
        return val;
    }

    /**
     * Return pointer to combined hash key
     * and cache unit entry object
     */
    protected CubeCacheIdxEntry produceEntryWithKeyAndCU(int oper, int step, CubeCacheIdxVal value, CubeCacheUnit unit)
    {
        CubeCacheIdxEntry entry = produceKeyEntry();
        entry.constructWithKeyAndCU(oper, step, value, unit);
        return entry;
    }

    /**
     * Return pointer to hash key only (and not cache unit)
     * entry object
     */
    protected CubeCacheIdxEntry produceEntryWithKeyOnly(int oper, int step, CubeCacheIdxVal value)
    {
        CubeCacheIdxEntry entry = produceKeyEntry();
        entry.constructWithKeyOnly(oper, step, value);
        return entry;
    }

    /**
     * Return pointer to cache unit (and not hash key)
     * entry object
     */
    protected CubeCacheIdxEntry produceEntryWithCUOnly(int oper, int step, CubeCacheUnit unit)
    {
        CubeCacheIdxEntry entry = produceKeyEntry();
        entry.constructWithCUOnly(oper, step, unit);
        return entry;
    }

    /**
     * Combine pair block number/slot number to reference id
     */
    protected int getRefId(int blkNum, int slotNum)
    {
        // Packs a block/slot pair into one id, with (blockSize - 8) / 16 slots per block. For an
        // 8192-byte block that is 511 slots, so block 3, slot 10 gives 3 * 511 + 10 = 1543.
        // setRefId must use the same divisor to decode it, and slotNum must stay below the divisor
        // or two pairs map to the same id.
        return blkNum * ((getBlockSize() - 8)/16) + slotNum;
    }

    /**
     * Decompose reference id into pair block number/slot number
     * and store it in provided entry object
     */
    protected void setRefId(CubeCacheIdxEntry entry, int refId)
    {
        // Inverse of getRefId. With 8192-byte blocks, 1543 / 511 = 3 and 1543 - 3 * 511 = 10. Ids
        // are only decoded correctly under the block size they were encoded with; blockSize is
        // fixed once the constructor returns.
        int divisor = (getBlockSize() - 8)/16;
        int blkNum = refId / divisor;
        int slotNum = refId - divisor * blkNum;

        entry.setBlockNo(blkNum);
        entry.setSlotNum(slotNum);
    }

    /**
     * Number of the first free block
     * in the free list
     */
    protected int getFirstFree() {
        return idxHead.getFirstFree();
    }

    protected void setFirstFree(int ff) {
        idxHead.setFirstFree(ff);
    }

    /**
     * Number of free blocks in a free list
     */
    protected int getFreeSize() {
        return idxHead.getFreeSize();
    }

    protected void setFreeSize(int fs) {
        idxHead.setFreeSize(fs);
    }

    /**
     * Total size in blocks of the index dimension files
     */
    protected int getCurrentSize() {
        return idxHead.getCurrentSize();
    }

    protected void setCurrentSize(int size) {
        idxHead.setCurrentSize(size);
    }

    protected int getCurrentSize(int dimId)
    {
        return idxHead.getCurrentSize(dimId);
    }

    protected void setCurrentSize(int dimId, int size)
    {
        idxHead.setCurrentSize(dimId, size);
    }

    /**
     * Total number of tree blocks in the cube member name index
     */
    protected int getCurrentSymbTreeSize() {
        return idxHead.getCurrentSymbolTreeSize();
    }

    protected void setCurrentSymbTreeSize(int size) {
        idxHead.setCurrentSymbolTreeSize(size);
    }

    /**
     * Total number of bucket blocks in the cube member name index
     */
    protected int getCurrentSymbBucketSize()
    {
        return idxHead.getCurrentSymbolBucketSize();
    }

    protected void setCurrentSymbBucketSize(int size)
    {
        idxHead.setCurrentSymbolBucketSize(size);
    }

    /**
     * Total number of tree blocks in specific level key index used in a cube
     */
    protected int getCurrentLvlKeySize(int dimId, int lvlId)
    {
        return idxHead.getCurrentLvlKeySize(dimId, lvlId);
    }

    protected void setCurrentLvlKeySize(int dimId, int lvlId, int size)
    {
        idxHead.setCurrentLvlKeySize(dimId, lvlId, size);
    }

    /**
     * Total number of tree blocks in specific property index used in a cube
     */
    protected int getCurrentPropKeySize(int dimId, int lvlId)
    {
        return idxHead.getCurrentPropKeySize(dimId, lvlId);
    }

    protected void setCurrentPropKeySize(int dimId, int lvlId, int size)
    {
        idxHead.setCurrentPropKeySize(dimId, lvlId, size);
    }

    /**
     * Total number of bucket blocks in specific level key index used in a cube
     */
    protected int getCurrentLvlBucketSize(int dimId, int lvlId)
    {
        return idxHead.getCurrentLvlBucketSize(dimId, lvlId);
    }

    protected void setCurrentLvlBucketSize(int dimId, int lvlId, int size)
    {
        idxHead.setCurrentLvlBucketSize(dimId, lvlId, size);
    }

    /**
     * Total number of bucket blocks in specific property index used in a cube
     */
    protected int getCurrentPropBucketSize(int dimId, int lvlId)
    {
        return idxHead.getCurrentPropBucketSize(dimId, lvlId);
    }

    protected void setCurrentPropBucketSize(int dimId, int lvlId, int size)
    {
        idxHead.setCurrentPropBucketSize(dimId, lvlId, size);
    }

    /**
     * Get block number with tree root of specific index
     */
    private int getIdxRoot()
    {
        return idxHead.getRootBlock(CUBE_DIM_NUMBER, -1, false);
    }

    private int getLvlRoot(int dimId, int lvlId)
    {
        return idxHead.getRootBlock(dimId, lvlId, false);
    }

    private int getPropRoot(int dimId, int lvlId)
    {
        return idxHead.getRootBlock(dimId, lvlId, true);
    }

    /**
     * Store root block number of specific index
     */
    private void setIdxRoot(int root)
    {
        idxHead.setRootBlock(CUBE_DIM_NUMBER, -1, root, false);
    }

    private void setLvlRoot(int dimId, int lvlId, int root)
    {
        idxHead.setRootBlock(dimId, lvlId, root, false);
    }

    private void setPropRoot(int dimId, int lvlId, int root)
    {
        idxHead.setRootBlock(dimId, lvlId, root, true);
    }

    /**
     * How many levels in symbol tree in cache unit index
     */
    protected int getIdxDepth() {
        return idxHead.getTreeHeight(CUBE_DIM_NUMBER, -1, false);
    }

    protected int getLvlDepth(int dimId, int lvlId)
    {
        return idxHead.getTreeHeight(dimId, lvlId, false);
    }

    protected int getPropDepth(int dimId, int lvlId)
    {
        return idxHead.getTreeHeight(dimId, lvlId, true);
    }

    private void setIdxDepth(int lvls) {
        idxHead.setTreeHeight(CUBE_DIM_NUMBER, -1, lvls, false);
    }

    private void setLvlDepth(int dimId, int lvlId, int lvls)
    {
        idxHead.setTreeHeight(dimId, lvlId, lvls, false);
    }

    private void setPropDepth(int dimId, int lvlId, int lvls)
    {
        idxHead.setTreeHeight(dimId, lvlId, lvls, true);
    }

    /**
     * Number of keys in symbol tree
     */
    private int getNumOfIdxKeys()
    {
        return idxHead.getNumOfKeys(CUBE_DIM_NUMBER, -1, false);
    }

    private int getNumOfLvlKeys(int dimId, int lvId)
    {
        return idxHead.getNumOfKeys(dimId, lvId, false);
    }

    private int getNumOfPropKeys(int dimId, int lvId)
    {
        return idxHead.getNumOfKeys(dimId, lvId, true);
    }

    private void setNumOfIdxKeys(int n)
    {
        idxHead.setNumOfKeys(CUBE_DIM_NUMBER, -1, n, false);
    }

    private void setNumOfLvlKeys(int dimId, int lvId, int n)
    {
        idxHead.setNumOfKeys(dimId, lvId, n, false);
    }

    private void setNumOfPropKeys(int dimId, int lvId, int n)
    {
        idxHead.setNumOfKeys(dimId, lvId, n, true);
    }

    /**
     * Utility method used frequently to decide certain
     * cases when it is done through the context of the
     * name member index
     */
    protected boolean isCubeId(int dimId)
    {
       // CUBE_DIM_NUMBER (-1) denotes the cube-level index file rather than a dimension file.
       if(dimId == CUBE_DIM_NUMBER)
          return true;
       return false;
    }

    /**
     * Return pointer to block cache object
     * associated with this index manager
     */
    protected CubeCacheIdxCommon getIndexCache()
    {
        return idxCache;
    }

    /**
     * Return max data size supported in a bucket block
     */
    protected int getMaxBucketDataSize()
    {
        int maxSize = idxHead.getMaxBucketDataSize();
        // Bucket data sizes are capped at the largest signed 16-bit value, whatever the head
        // reports.
        int cap = Short.MAX_VALUE;

        if(cap < maxSize)
           return cap;

        return maxSize;
    }

    /**
     * Interpret block type and return as string
     */
    protected String blockTypeAsString(int type)
    {
        return idxHead.interpretType(type);
    }

    /**
     * Return size of the head block
     */
    protected int getHeaderSize()
    {
       return (idxHead.getHeaderSize());
    }

    /**
     * Check if cube is in the load phase
     */
    protected boolean isLoading()
    {
        // Before the cache exists, the index counts as loading and not probing.
        if(idxCache == null)
        {
           return true;
        }

        return (idxCache.isLoading());
    }

    protected void setLoading()
    {
        idxCache.setLoading();
    }

    /**
     * Check if the index is in the probing mode
     */
    protected boolean isProbing()
    {
        if(idxCache == null)
        {
           return false;
        }

        return (idxCache.isProbing());
    }

    protected void setProbing()
    {
        assert idxCache != null;
        idxCache.setProbing();
    }

    /**
     * Signal to the cache manager to flush
     * all dirty blocks from the cache
     */
    protected void flushIdxCache() throws CubeCacheIdxException
    {
        CubeCacheIdxReq req = produceCacheRequest();
        req.setOper(idxFlushCache);
        req.execute();
    }

    /**
     * Signal to the cache manager
     * to terminate the cache
     */
    protected void terminateCache() throws CubeCacheIdxException
    {
        CubeCacheIdxReq req = produceCacheRequest();
        req.setOper(idxTermCache);
        req.execute();
    }

    /**
     * Signal to the cache manager
     * to shrink the cache after query
     * is completed
     */
    protected void shrinkCachePostQuery() throws CubeCacheIdxException
    {
        CubeCacheIdxReq req = produceCacheRequest();
        req.setOper(idxShrinkCacheQuery);
        req.execute();
    }

    /**
     * Signal to the cache manager to invalidate
     * the frame of the specified block
     */
    protected void invalidateFrame(int dimId, int blkNum)
    throws CubeCacheIdxException
    {
        CubeCacheIdxReq req = produceCacheRequest();
        req.setOper(idxInvalidate);
        req.setDimId(dimId);
        req.setBlockNo(blkNum);
        req.execute();
    }

    /**
     * Returns cache size in number of blocks or to be
     * precise in number of frames
     */
    protected int getIdxCacheSize()
    {
        // -1 means no configured limit. A configured value is used as is, without the minimum
        // below.
        if(MDXConfig.getIndexCacheMaxBlocks() != -1)
           return MDXConfig.getIndexCacheMaxBlocks();

        // The floor is five maximum-length pin paths plus the head blocks. For example, a maximum
        // path of 6 and 4 head blocks give 34 frames. A preferred size of 20 then yields 34, and
        // 100 yields 100.
        int minSize =  5 * getMaxPathLength() + getHeaderSize();
        int actSize = minSize;
        int preferredSize;

        /**
         * Calculate preferred cache size based on the user or default setting
         */
        if(isLoading())
        {
            preferredSize = idxHandle.getMaxIndexCacheSizeLoadPhase();
        }
        else
        {
            preferredSize = idxHandle.getMaxIndexCacheSizeRunPhase();
        }

        if(preferredSize > minSize)
        {
            actSize = preferredSize;
        }

        return actSize;
    }

    /**
     * Constructor that is called when new cube is created.
     * It assumes that the structure of index files should be initialized
     * properly
     * See getIdxCacheSize for cache size intialization semantics.
     * @param initSize sets the initial size of index files in number of blocks
     * @param extSize sets the increment for file extensions in number of blocks
     */
    protected CubeCacheIndex(
        CubeCacheIndexHandle handle, int blkSize, int initSize, int extSize)
    throws CubeCacheIdxException
    {
        // Basic initialization

        idxHandle = handle;
        idxHandle.registerIndexWithHandle(this);

        fileExtensionLock = new CubeCacheIdxLock(this, CUBE_IDX_EXTEND_LOCK, false);

        treeLock = new CubeCacheIdxLock(this, CUBE_IDX_TREE_LOCK, false);

        fileLock = new CubeCacheIdxLock(this, CUBE_IDX_FILE_LOCK, false);

        idxCache = new CubeCacheIdxCommon(this);

        dummyKeyValue = new CubeCacheIdxVal(this);

        dummyKeyEntry = new CubeCacheIdxEntry(this);

        // Round block size down to a multiple of the MIN_BLOCK_SIZE

        this.blockSize = (blkSize / MIN_BLOCK_SIZE) * MIN_BLOCK_SIZE;

        // Examples of the rounding and clamping: 20000 becomes 16384, 5000 rounds to 0 and is
        // raised to 8192, and 100000 rounds to 98304 and is capped at 65536.
        if(this.blockSize < MIN_BLOCK_SIZE)
        {
            this.blockSize = MIN_BLOCK_SIZE;
        }
        else
        if(this.blockSize > MAX_BLOCK_SIZE)
        {
            this.blockSize = MAX_BLOCK_SIZE;
        }

        // Size in number of blocks

        if(initSize < MIN_INIT_SIZE)
        {
            this.initSize = MIN_INIT_SIZE;
        }
        else
        {
            this.initSize = initSize;
        }

        // Increment in number of blocks

        if(extSize <= 0)
        {
            this.extSize = DEFAULT_EXT_SIZE;
        }
        else
        {
            this.extSize = extSize;
        }

        // Initialize indexHead

        idxHead = new CubeCacheIdxHead(this);

        // Initialize the cache

        setLoading();

        // Allocate memory for the cache

        int idxCacheFrames = getIdxCacheSize();

        idxCache.setCacheSize(idxCacheFrames);

        // Pre-read all frames that have cube head

        int headCount = idxHead.getNumEntries();

        for(int i = 0; i < headCount; i++)
        {
            CubeCacheIdxBlock traveller = idxHead.getHeadBlock(i);

            traveller.frameBlock();

            CubeCacheIdxFrame frame = traveller.getFrame();

            frame.cacheFrame(true);
        }

        // Compute number of blocks to add

        int difference = headCount - this.initSize;
        int blocksToAdd = 0;

        // The block count starts at the head-block count and is grown toward the requested initial
        // size. If heads are fewer than initSize, the gap is filled (4 heads, initSize 16 gives
        // 12). If heads exceed it, the remainder modulo extSize is added (40 heads, initSize 16,
        // extSize 16: 24 - 16 = 8). If they are equal, one extension's worth is added.
        if(difference > 0)
        {
           int left = difference / this.extSize;

           left *= this.extSize;

           blocksToAdd = difference - left;
        }
        else
        if(difference < 0)
        {
           blocksToAdd = -1 * difference;
        }
        else
        {
           blocksToAdd = this.extSize;
        }

        {
            // The current size must equal the head count before allocating. allocateFreeBlocks
            // reads getCurrentSize() on every iteration as the number of the next empty block, so
            // new blocks follow the head blocks.
            setCurrentSize(headCount);

            allocateFreeBlocks(blocksToAdd, false);
        }

        // Create root for symbol index & save its block and depth

        CubeCacheIdxBlock traveller = null;

        // The entry is null here. getFreeBlock only reads the entry inside the fileExtensionLock
        // branch, and that lock is not initialized until the end of this constructor, so the
        // unsynchronized branch runs and pinBlock receives null.
        traveller = getFreeBlock(
                                                        CUBE_DIM_NUMBER,
                                                        CUBE_IDX_TREE,
                                                        null);

        setCurrentSymbTreeSize(getCurrentSymbTreeSize() + 1);

        setIdxRoot(traveller.getBlockNum());

        setIdxDepth(1);

        setNumOfIdxKeys(0);

        traveller.unpinBlock();

        // Determine how many dimensions available in the cube

        int cubeDims = getNumOfDims();

        // Create root for each dimension index and save its block and depth

        for(int i = 0; i < cubeDims; i++)
        {
            int dimId = i;

            // How many levels in the current dimension

            int dimNumOfLevels = getDimNumOfLevels(dimId);

            // Allocate roots for all levels

            for(int j = 0; j < getMaxLevels(); j++)
            {
                int lvlId = j;

                // Each existing level gets two single-block roots, one for level keys and one for
                // properties. Both live in the cube index file (CUBE_DIM_NUMBER), start at depth 1
                // with no keys, and are unpinned at once.
                if(lvlId < dimNumOfLevels)
                {
                    traveller = getFreeBlock(
                                                        CUBE_DIM_NUMBER,
                                                        CUBE_IDX_TREE,
                                                        null);

                    setCurrentLvlKeySize(dimId, lvlId, (getCurrentLvlKeySize(dimId, lvlId) + 1));

                    setLvlRoot(dimId, lvlId, traveller.getBlockNum());

                    setLvlDepth(dimId, lvlId, 1);

                    setNumOfLvlKeys(dimId, lvlId, 0);

                    traveller.unpinBlock();

                    traveller = getFreeBlock(
                                                        CUBE_DIM_NUMBER,
                                                        CUBE_IDX_TREE,
                                                        null);

                    setCurrentPropKeySize(dimId, lvlId, (getCurrentPropKeySize(dimId, lvlId) + 1));

                    setPropRoot(dimId, lvlId, traveller.getBlockNum());

                    setPropDepth(dimId, lvlId, 1);

                    setNumOfPropKeys(dimId, lvlId, 0);

                    traveller.unpinBlock();

                }
                else
                {
                    // Levels beyond this dimension's count are marked absent with -1 for root,
                    // depth and key count, because the head is sized for getMaxLevels() levels in
                    // every dimension.
                    setLvlRoot(dimId, lvlId, IDX_KEY_NF);

                    setLvlDepth(dimId, lvlId, IDX_KEY_NF);

                    setNumOfLvlKeys(dimId, lvlId, IDX_KEY_NF);

                    setPropRoot(dimId, lvlId, IDX_KEY_NF);

                    setPropDepth(dimId, lvlId, IDX_KEY_NF);

                    setNumOfPropKeys(dimId, lvlId, IDX_KEY_NF);
                }
            }
        }

        // Enable appropriate locks

        fileExtensionLock.setInit(true);

        treeLock.setInit(true);

        fileLock.setInit(true);
    }

    /**
     * Constructor that is used in the probing mode
     */
    protected CubeCacheIndex(
        CubeCacheIndexHandle handle, int blkSize)
    throws CubeCacheIdxException
    {
        // Basic initialization

        idxHandle = handle;
        // Unlike the creating constructor, this one allocates no free blocks or roots. It leaves
        // initSize and extSize at 0 and enables only fileLock, so the extension and tree locks
        // stay uninitialized.
        idxHandle.registerIndexWithHandle(this);

        fileExtensionLock = new CubeCacheIdxLock(this, CUBE_IDX_EXTEND_LOCK, false);

        treeLock = new CubeCacheIdxLock(this, CUBE_IDX_TREE_LOCK, false);

        fileLock = new CubeCacheIdxLock(this, CUBE_IDX_FILE_LOCK, false);

        idxCache = new CubeCacheIdxCommon(this);

        dummyKeyValue = new CubeCacheIdxVal(this);

        dummyKeyEntry = new CubeCacheIdxEntry(this);

        // Round block size down to a multiple of the MIN_BLOCK_SIZE

        this.blockSize = (blkSize / MIN_BLOCK_SIZE) * MIN_BLOCK_SIZE;

        if(this.blockSize < MIN_BLOCK_SIZE)
        {
            this.blockSize = MIN_BLOCK_SIZE;
        }
        else
        if(this.blockSize > MAX_BLOCK_SIZE)
        {
            this.blockSize = MAX_BLOCK_SIZE;
        }

        // Increment in number of blocks

        this.extSize = 0;

        // Size in number of blocks

        this.initSize = 0;

        // Initialize indexHead

        idxHead = new CubeCacheIdxHead(this);

        // Allocate memory for the cache

        int idxCacheFrames = getIdxCacheSize();

        idxCache.setCacheSize(idxCacheFrames);

        // Switch to appropriate mode

        setProbing();

        // Pre-read all head frames

        int headCount = idxHead.getNumEntries();

        for(int i = 0; i < headCount; i++)
        {
            CubeCacheIdxBlock traveller = idxHead.getHeadBlock(i);

            traveller.frameBlock();

            CubeCacheIdxFrame frame = traveller.getFrame();

            frame.cacheFrame(true);
        }

        // Enable appropriate lock to ensure synchronization

        fileLock.setInit(true);
    }

    /**
     * Read block from specified dimension index file
     */
    protected CubeCacheIdxBlock readIndexFile(int dimId, int blkNum, int type)
    throws CubeCacheIdxException
    {
        CubeCacheIdxBlock traveller = produceDummyBlock();
        traveller.setDimId(dimId);
        traveller.setBlockNum(blkNum);
        traveller.setExpectedType(type);
        return traveller.getBlock();
    }

    /**
     * Lock specified dimension file
     */
    protected void lockFile(int dimId)
    {
       // The cube index file and the dimension files are locked separately.
       if(isCubeId(dimId))
       {
          fileLock.lockIdxFile();
       }
       else
       {
          fileLock.lockDimFile(dimId);
       }
    }

    /**
     * Unlock specified dimension file
     */
    protected void unlockFile(int dimId)
    {
       if(isCubeId(dimId))
       {
          fileLock.unlockIdxFile();
       }
       else
       {
          fileLock.unlockDimFile(dimId);
       }
    }

    /**
     * Terminate the cache
     */
    protected void close()
    throws CubeCacheIdxException
    {
        terminateCache();
    }

    /**
     * Allocate free blocks in the cube name index
     */
    private void allocateFreeBlocks(int space, boolean locked)
    throws CubeCacheIdxException
    {
        // Populate list with free blocks

        if(fileExtensionLock.isInitialized() && !locked)
        {
            // The loop runs under fileExtensionLock only when the lock is enabled and the caller
            // does not already hold it (locked == false).
            synchronized(fileExtensionLock)
            {
                for(int i = 0; i < space; i++)
                {
                    // The block number is re-read from the current size on each iteration rather
                    // than computed once. Each new empty block takes the next number after the
                    // file's current end.
                    int blockRun = getCurrentSize();

                    new CubeCacheIdxEmpty(this, CUBE_DIM_NUMBER, blockRun);
                }
            }
        }
        else
        {
           for(int i = 0; i < space; i++)
           {
               int blockRun = getCurrentSize();

               new CubeCacheIdxEmpty(this, CUBE_DIM_NUMBER, blockRun);
           }
        }
    }

    /**
     * Allocate specified dimension block for a new block.
     * Note that it requires some updates to the free list
     * if this is necessary.
     *
     * The method returns the block specialized to the
     * provided block type.
     */
    protected CubeCacheIdxBlock getFreeBlock(int dimId, int blkType, CubeCacheIdxEntry entry)
    throws CubeCacheIdxException
    {
        assert isCubeId(dimId) : "Wrong dimid was supplied: " + dimId;
        if(getFreeSize() == 0)
        {
            allocateFreeBlocks(getExtendSize(), false);
        }

        // Locate the first free block and pin it

        CubeCacheIdxFrame theFrame = null;
        CubeCacheIdxEmpty blank = null;

        // Once the extension lock is enabled, the free-list check and the pin of the first free
        // block happen under it, so two loaders cannot take the same block. Outside it (during
        // construction or probing) no synchronization happens and entry may be null.
        if(fileExtensionLock.isInitialized())
        {
            synchronized(fileExtensionLock)
            {
                // The free list is checked again under the lock because another thread may have
                // drained it after the unlocked check above. true is passed because this thread
                // already holds fileExtensionLock.
                if(getFreeSize() == 0)
                {
                   allocateFreeBlocks(getExtendSize(), true);
                }

                // The free block is read as an empty block, so the expected type is switched to
                // CUBE_IDX_EMPTY for this pin only. The caller's expected type is restored right
                // after.
                int saveType = entry.getExpectedBlockType();

                entry.setExpectedBlockType(CUBE_IDX_EMPTY);
                theFrame = pinBlock(CUBE_DIM_NUMBER, getFirstFree(), entry);
                entry.setExpectedBlockType(saveType);

                blank = (CubeCacheIdxEmpty)theFrame.getData();
                blank.getIt();
            }
        }
        else
        {
            theFrame = pinBlock(CUBE_DIM_NUMBER, getFirstFree(), entry);

            blank = (CubeCacheIdxEmpty)theFrame.getData();
            blank.getIt();
        }

        // Specialize it

        CubeCacheIdxBlock block = null;

        // Only tree and bucket blocks are handed out here. Reference, empty and head blocks never
        // come from the free list.
        switch(blkType)
        {
            case CUBE_IDX_TREE:
                block = new CubeCacheIdxTree(blank);
                break;

            case CUBE_IDX_BUCKET:
                block = new CubeCacheIdxBucket(blank);
                break;

            case CUBE_IDX_REFS:
            case CUBE_IDX_EMPTY:
            case CUBE_IDX_HEAD:
                assert false;
                break;

            default:
                assert false;
        }

        // Return requested block

        return block;
    }

    /**
     * Push request to add the block to the used or
     * free frames of the cache
     */
    protected void cacheBlock(CubeCacheIdxBlock block, boolean reading)
    throws CubeCacheIdxException
    {
        // Setup request

        CubeCacheIdxReq req = produceCacheRequest();

        if(reading)
        {
            req.setOper(idxAddToUsed);
        }
        else
        {
            req.setOper(idxAddToFree);
        }

        int dimId = block.getDimId();
        int blkNum = block.getBlockNum();

        req.setDimId(dimId);
        req.setBlockNo(blkNum);
        req.setIdxBlock(block);
        req.setFrame(block.getFrame());

        // Push request

        req.execute();
    }

    /**
     * Push request to bring the block into the cache and pin it
     */
    protected CubeCacheIdxFrame pinBlock(int dimId, int blkNum, CubeCacheIdxEntry entry)
    throws CubeCacheIdxException
    {
        // Setup request

        CubeCacheIdxReq req = null;

        // The entry's own cache request is reused when it has one, so a traversal does not create
        // a request per pin. entry may be null.
        if(entry != null && entry.getCacheRequest() != null)
        {
            req = entry.getCacheRequest();
        }
        else
        {
            req = produceCacheRequest();
        }

        req.setOper(idxPinBlock);

        req.setDimId(dimId);
        req.setBlockNo(blkNum);

        // Push request

        req.execute();

        // Return pointer to the frame

        return req.getFrame();
    }

    /**
     * Push request to unpin block in the cache
     */
    protected void unpinBlock(int dimId, int blkNum, CubeCacheIdxEntry entry)
    throws CubeCacheIdxException
    {
        // Setup request

        CubeCacheIdxReq req = null;

        if(entry != null && entry.getCacheRequest() != null)
        {
            req = entry.getCacheRequest();
        }
        else
        {
            req = produceCacheRequest();
        }

        req.setOper(idxUnpinBlock);

        req.setDimId(dimId);
        req.setBlockNo(blkNum);

        // Push request

        req.execute();
    }

    /**
     * Maintain number of blocks counters when a new block
     * is added to an index
     */
    private void incrementBlockCounter(CubeCacheIdxEntry e, int bt)
    {
       // Only PUT operations change block counts. ID_PUT must pass CUBE_IDX_REFS and changes no
       // counter, and GET operations are invalid here.
       switch(e.getOper())
       {
           case CUBE_IDX_PUT:

               switch(bt)
               {
                  case CUBE_IDX_TREE:
                     setCurrentSymbTreeSize(
                     getCurrentSymbTreeSize() + 1);
                     break;

                  case CUBE_IDX_BUCKET:
                     setCurrentSymbBucketSize(
                     getCurrentSymbBucketSize() + 1);
                     break;

                  default:
                      assert false : "Invalid block type";
               }
               break;

           case CUBE_ID_PUT:

               assert bt == CUBE_IDX_REFS : "Invalid block type";
               break;

           case CUBE_LVL_PUT:
               {
                   int dimId = e.getDimId();
                   int lvlId = e.getLevelId();

                   switch(bt)
                   {
                       case CUBE_IDX_TREE:
                           setCurrentLvlKeySize(dimId, lvlId,
                           getCurrentLvlKeySize(dimId, lvlId) + 1);
                           break;

                       case CUBE_IDX_BUCKET:
                           setCurrentLvlBucketSize(dimId, lvlId,
                           getCurrentLvlBucketSize(dimId, lvlId) + 1);
                           break;

                       default:
                           assert false : "Invalid block type";
                   }
               }
               break;

           case CUBE_PROP_PUT:
               {
                  int dimId = e.getDimId();
                  int lvlId = e.getLevelId();

                  switch(bt)
                  {
                      case CUBE_IDX_TREE:
                          setCurrentPropKeySize(dimId, lvlId,
                          getCurrentPropKeySize(dimId, lvlId) + 1);
                          break;

                      case CUBE_IDX_BUCKET:
                          setCurrentPropBucketSize(dimId, lvlId,
                          getCurrentPropBucketSize(dimId, lvlId) + 1);
                          break;

                      default:
                          assert false : "Invalid block type";
                  }
              }
              break;

           case CUBE_IDX_GET:
           case CUBE_ID_GET:
           case CUBE_LVL_GET:
           case CUBE_PROP_GET:
               assert false : "Invalid operation requested";
               break;

           default:
               assert false : "Invalid operation requested";
      }
    }

    /**
     * Maintain number of keys counter
     */
    private void incrementKeyCounter(CubeCacheIdxEntry e, int bt)
    {
       switch(e.getOper())
       {
           case CUBE_IDX_PUT:

                 if(bt == CUBE_IDX_TREE)
                 {
                     setNumOfIdxKeys((getNumOfIdxKeys() + 1));
                 }
                 else
                 {
                     assert false : "Invalid block type";
                 }
                 break;

             case CUBE_ID_PUT:

                 assert bt == CUBE_IDX_REFS : "Invalid block type";
                 break;

             case CUBE_LVL_PUT:
                 {
                    int dimId = e.getDimId();
                    int lvlId = e.getLevelId();

                    if(bt == CUBE_IDX_TREE)
                    {
                        setNumOfLvlKeys(dimId, lvlId,
                        getNumOfLvlKeys(dimId, lvlId) + 1);
                    }
                    else
                    {
                        assert false : "Invalid block type";
                    }
                 }
                 break;

             case CUBE_PROP_PUT:
                 {
                    int dimId = e.getDimId();
                    int lvlId = e.getLevelId();

                    if(bt == CUBE_IDX_TREE)
                    {
                        setNumOfPropKeys(dimId, lvlId,
                        getNumOfPropKeys(dimId, lvlId) + 1);
                    }
                    else
                    {
                        assert false : "Invalid block type";
                    }
                  }
                  break;

             case CUBE_IDX_GET:
             case CUBE_ID_GET:
             case CUBE_LVL_GET:
             case CUBE_PROP_GET:
                 assert false : "Invalid operation requested";
                 break;

             default:

                 assert false : "Invalid operation requested";
       }
    }

    /**
     * Maintain dimension depth counters
     */
    private void incrementTreeHeight(CubeCacheIdxEntry e, int bt)
    {
       switch(e.getOper())
       {
           case CUBE_IDX_PUT:

                 if(bt == CUBE_IDX_TREE)
                 {
                     setIdxDepth(getIdxDepth() + 1);
                 }
                 else
                 {
                     assert false : "Invalid block type";
                 }
                 break;

             case CUBE_ID_PUT:

                 assert bt == CUBE_IDX_REFS : "Invalid block type";
                 break;

             case CUBE_LVL_PUT:
                 {
                   int dimId = e.getDimId();
                   int lvlId = e.getLevelId();

                   if(bt == CUBE_IDX_TREE)
                   {
                       setLvlDepth(dimId, lvlId, getLvlDepth(dimId, lvlId) + 1);
                   }
                   else
                   {
                       assert false : "Invalid block type";
                   }
                }
                break;

              case CUBE_PROP_PUT:
                  {
                     int dimId = e.getDimId();
                     int lvlId = e.getLevelId();

                     if(bt == CUBE_IDX_TREE)
                     {
                         setPropDepth(dimId, lvlId, getPropDepth(dimId, lvlId) + 1);
                     }
                     else
                     {
                         assert false : "Invalid block type";
                     }
                  }
                  break;

              case CUBE_IDX_GET:
              case CUBE_ID_GET:
              case CUBE_LVL_GET:
              case CUBE_PROP_GET:
                  assert false : "Invalid operation requested";
                  break;

              default:

                  assert false : "Invalid operation requested";
       }
    }

    /**
     * Descend from the root to the leaf level of the
     * index tree and put all blocks and their
     * positions in the tree to the path accessor.
     * Since the path is known, the method assigns
     * also tree level in the entry object.
     */

    private void makeTreePath(CubeCacheIdxEntry e)
    throws CubeCacheIdxException
    {
        // Determine appropriate root & depth

        int dimId;
        int lvlId = e.getLevelId();

        int theRoot = -1;
        int theDepth = -1;

        // Level id -1 selects the cube member-name (symbol) tree. Other levels select the
        // level-key tree or the property tree of that dimension, depending on the entry kind.
        switch(lvlId)
        {
            case -1:
                  theRoot = getIdxRoot();
                  theDepth = getIdxDepth();
                  break;

            default:
                  dimId = e.getDimId();

                  assert dimId >= 0 : "Invalid dimension id: " + dimId;

                  if(!e.isPropertyEntry())
                  {
                      theRoot = getLvlRoot(dimId, lvlId);
                      theDepth = getLvlDepth(dimId, lvlId);
                  }
                  else
                  {
                      theRoot = getPropRoot(dimId, lvlId);
                      theDepth = getPropDepth(dimId, lvlId);
                  }
        }

        // Descend down

        e.setExpectedBlockType(CUBE_IDX_TREE);

        // All tree and bucket blocks live in the cube index file, so they are always pinned with
        // CUBE_DIM_NUMBER, whatever dimension the entry refers to.
        CubeCacheIdxFrame f1 = pinBlock(CUBE_DIM_NUMBER, theRoot, e);

        CubeCacheIdxBlock t1 = f1.getData();

        e.setStep(CUBE_IDX_LOOKUP);
        // p1 is the path slot of the root. A tree level is stored at path position p1 + level.
        int p1 = t1.getPathStartIdx(e);

        e.putBlockOnPath(p1, t1);

        // Initialize tree level

        e.setTreeLevel(0);

        // A LOOKUP insert on each tree block only records the key's position. The block is not
        // modified.
        for(int level = 0; level < theDepth; level++)
        {
           // Locate the position of the key in the current block;
           // pointers to the next blocks are obtained through location
           // elements from the block located one level higher.

           t1.insert(e);

           // At the bottom level the descent is finished

           if(level == theDepth - 1)
           {
              return;
           }

           // Extract association so that pointer to the next block in
           // the hierarchy is obtained. In principle there should be
           // always entries in the trees.

            int sl = e.getLocationFromPath(level + p1);

            CubeCacheIdxTree tree = (CubeCacheIdxTree)t1;

            assert t1.getNumEntries() > 0;

            int entries = t1.getNumEntries();
            assert sl <= entries;

            int new_blk;

            // A location equal to the entry count means the key lies past the last separator, so
            // the descent follows the last child.
            if(sl == entries)
            {
                new_blk = tree.getBlkNum(sl - 1);
            }
            else
            {
                new_blk = tree.getBlkNum(sl);
            }

            // Cache next block & put proper information to the
            // tree stack inside the entry object.

            CubeCacheIdxFrame f2 = pinBlock(CUBE_DIM_NUMBER, new_blk, e);
            CubeCacheIdxBlock t2 = f2.getData();

            e.putBlockOnPath((level + p1 + 1), t2);

            e.setTreeLevel(e.getTreeLevel() + 1);

            // Advance to the next level

            t1 = t2;
        }

        // Won't use this frame for tree traversal anymore
        // because desired block is loaded

        e.resetExpectedBlockType();

        // Check for unique key violation and if detected report
        // an exception

        if(e.getRC() == IDX_KEY_DUP)
        {
            throw new CubeCacheIdxException(36, xASRT + 24);
        }
    }

    /*
     * Resolve bucket pointer
     */
    private CubeCacheIdxBlock resolveBucketPointer(CubeCacheIdxEntry e)
    throws CubeCacheIdxException
    {
        // Going down the tree

        CubeCacheIdxFrame f = null;
        CubeCacheIdxBlock b = null;

        makeTreePath(e);

        int rc = e.getRC();

        int dir_lvls = 0;
        int dir_blk  = 0;

        // dir_lvls is the leaf tree's position on the access path: the tree depth plus the
        // reference-block slots that come before the tree blocks.
        if(e.isSymbolEntry())
        {
           dir_blk = getIdxRoot();
           dir_lvls  = getIdxDepth() + refPathLength();
        }
        else
        if(e.isLevelKeyEntry())
        {
            int dimId = e.getDimId();
            int lvlId = e.getLevelId();

            dir_blk = getLvlRoot(dimId, lvlId);
            dir_lvls  = getLvlDepth(dimId, lvlId) + refPathLength();
        }
        else
        {
            assert e.isPropertyEntry();

            int dimId = e.getDimId();
            int lvlId = e.getLevelId();

            dir_blk = getPropRoot(dimId, lvlId);
            dir_lvls  = getPropDepth(dimId, lvlId) + refPathLength();
        }

        // Get direct pointer to the last tree

        CubeCacheIdxBlock t1 = e.getBlockFromPath(dir_lvls);
        CubeCacheIdxTree  t2 = (CubeCacheIdxTree)t1;

        int dimId = t1.getDimId();
        int hashKey = e.getHashKey();

        boolean last = false;

        // IDX_MAX_VAL means the new key is greater than every key in the leaf. After the insert,
        // the new maximum has to be pushed into the parents.
        if(rc == IDX_MAX_VAL)
        {
            last = true;
        }

        // Key not found or greater than all keys: add a new bucket

        if(rc == IDX_KEY_NF || rc == IDX_MAX_VAL)
        {
            // In both cases the key has no bucket yet, so a new bucket is allocated and its block
            // number is put into the leaf tree.
            e.setStep(CUBE_IDX_INSERT);

            b = getFreeBlock(dimId, CUBE_IDX_BUCKET, e);

            incrementBlockCounter(e, CUBE_IDX_BUCKET);

            int num = b.getBlockNum();
            e.setBlockNo(num);

            int slot = e.getLocationFromPath(dir_lvls);

            // First entry in the level or symbol tree

            if(slot == -1)
            {
                // slot -1 means the leaf is empty, so the key and bucket are written directly into
                // slot 0 instead of going through insert.
                t2.putKey(0, hashKey);
                t2.putBlkNum(0, num);
                t1.setNumEntries(1);

                incrementKeyCounter(e, CUBE_IDX_TREE);
            }
            else
            {
                // Remember the last key before the insert

                int updateMax = t2.getLastKey();

                // Enter the newest assignment

                t1.insert(e);

                incrementKeyCounter(e, CUBE_IDX_TREE);

                // If the new key is the greatest one, propagate it
                // up to the parent trees whose last key was the
                // previous maximum.

                if(last)
                {
                   // updateMax holds the leaf's previous last key. Each parent whose last key
                   // still equals it is raised to the new key. The walk stops at the first parent
                   // with a different last key, or at the reference-block boundary. For example,
                   // leaf and parent both ending at 50 become 70 when 70 is inserted, and a
                   // grandparent ending at 90 is left alone.
                   int currentMax;
                   int needUpdate = 0;

                   assert t2.compareKey(hashKey, updateMax) > 0;

                   for(int i = dir_lvls - 1; needUpdate == 0; i--)
                   {
                       if(i <= refPathLength())
                       {
                           break;
                       }

                       t1        = e.getBlockFromPath(i);
                       t2        = (CubeCacheIdxTree)t1;

                       currentMax = t2.getLastKey();

                       if(t2.compareKey(currentMax, updateMax) == 0)
                       {
                           t2.putLastKey(hashKey);
                       }
                       else
                       {
                           needUpdate = 1;
                       }
                   }
                }

                // If blocks are split the separators have to be inserted into the parents

                if(e.levelSplitted(dir_lvls))
                {
                    // A split leaf yields a separator key and the new sibling's block number, and
                    // these must be inserted into the parent. The separator is inserted one level
                    // up at a time for as long as each parent also splits.
                    int  splitKey   = e.getSplitKey(dir_lvls);
                    int  splitBlock = e.getSplitBlockNo(dir_lvls);

                    incrementBlockCounter(e, CUBE_IDX_TREE);

                    e.setTreeLevel(e.getTreeLevel() - 1);

                    // Split may result in adjusting new parent tree level

                    boolean treeAdjusted = false;

                    for(int i = dir_lvls - 1; !treeAdjusted;  i--)
                    {
                        // No need to walk outside the requested tree

                        if(i < refPathLength())
                        {
                            break;
                        }

                        // Reaching the first tree position means the root itself split. A new root
                        // is built with two entries, the split block under the separator in slot 0
                        // and the old root under the old maximum in slot 1. Then the root and
                        // height are updated, so the tree grows by one level.
                        if(i == refPathLength())
                        {
                            // The root was split: allocate a new root

                            t1 = getFreeBlock(dimId, CUBE_IDX_TREE, e);

                            incrementBlockCounter(e, CUBE_IDX_TREE);

                            e.putBlockOnPath(i, t1);

                            e.setHashKey(splitKey);
                            e.setBlockNo(splitBlock);
                            e.putLocationOnPath(i, 0);

                            t1.insert(e);

                            // Each of the two appends into the fresh root must land after all
                            // existing keys. Any other result code means the separator order is
                            // inconsistent.
                            if(e.getRC() != IDX_MAX_VAL)
                            {
                                throw new CubeCacheIdxException(t1, 37, xASRT + 25);
                            }

                            e.setHashKey(updateMax);
                            e.setBlockNo(dir_blk);
                            e.putLocationOnPath(i, 1);

                            t1.insert(e);

                            if(e.getRC() != IDX_MAX_VAL)
                            {
                                throw new CubeCacheIdxException(t1, 37, xASRT + 26);
                            }

                            // Update root & depth

                            int absTree = t1.getBlockNum();

                            if(e.isSymbolEntry())
                            {
                                 setIdxRoot(absTree);
                            }
                            else
                            if(e.isLevelKeyEntry())
                            {
                                int dimId2 = e.getDimId();
                                int lvlId2 = e.getLevelId();

                                setLvlRoot(dimId2, lvlId2, absTree);
                            }
                            else
                            {
                                assert e.isPropertyEntry();

                                int dimId2 = e.getDimId();
                                int lvlId2 = e.getLevelId();

                                setPropRoot(dimId2, lvlId2, absTree);
                            }

                            incrementTreeHeight(e, CUBE_IDX_TREE);

                            treeAdjusted = true;
                        }
                        else
                        {
                            // Insert the separator into the parent tree

                            t2        = (CubeCacheIdxTree)t1;

                            // The next separator insert one level up happens on the parent taken
                            // from the path. Its last key is remembered first in case that parent
                            // is the one replaced by a new root.
                            updateMax = t2.getLastKey();
                            t1 = e.getBlockFromPath(i);

                            e.setHashKey(splitKey);
                            e.setBlockNo(splitBlock);
                            // The parent is located first (LOOKUP) and then written (INSERT),
                            // using the same entry now carrying the separator key and split block.
                            e.setStep(CUBE_IDX_LOOKUP);
                            t1.insert(e);

                            e.setStep(CUBE_IDX_INSERT);
                            t1.insert(e);
                        }

                        // The upward walk continues only if the parent just written also split.
                        // Otherwise the tree is consistent and the loop ends.
                        if(!treeAdjusted && e.levelSplitted(i))
                        {
                            splitKey = e.getSplitKey(i);
                            splitBlock = e.getSplitBlockNo(i);
                        }
                        else
                        {
                            treeAdjusted = true;
                        }
                    }
                }
            }
        }
        else
        if(rc == IDX_KEY_FND)
        {
            // The key is already in the tree, so its existing bucket block is pinned instead of
            // creating one.
            int slot = e.getLocationFromPath(dir_lvls);
            int blockNum = t2.getBlkNum(slot);

            e.setExpectedBlockType(CUBE_IDX_BUCKET);

            f = pinBlock(CUBE_DIM_NUMBER, blockNum, e);

            e.resetExpectedBlockType();

            b = f.getData();
        }
        else
        {
            // Any other result code here, including IDX_KEY_DUP, aborts the insert.
            throw new CubeCacheIdxException(38, xASRT + 27);
        }

        return b;
    }

    protected boolean isEntryForQuery(CubeCacheIdxEntry obj)
    {
        if(obj == null || obj.isDefaultCacheContext())
        {
            return false;
        }

        return true;
    }

    /**
     * Write method that is used to add new symbol (string) to
     * the index and that can have assigned correspondent index
     * unit.
     */
    public void addSymbol(String s, CubeCacheUnit cu)
    throws CubeCacheIdxException
    {
        // Prepare key value to pass

        int dimId = cu.getDimId();
        int memId = cu.getMemId();

        CubeCacheIdxVal partKey = produceKeyValueWithString(s, idxHandle.getSymbolKeyScalingFactor());

        // Trigger the operation by adding some entry to the tree

        treeLock.lockIdxRoot();

        CubeCacheIdxEntry e1 = produceEntryWithKeyAndCU(
                                                                                        CUBE_IDX_PUT,
                                                                                        CUBE_IDX_LOCATION,
                                                                                        partKey,
                                                                                        cu);
        e1.setId(memId);

        // The root lock and the pinned path are released also when the insert fails.
        try
        {
            // Make sure that proper block type is loaded

            CubeCacheIdxFrame f0 = null;

            // Member-name insertion first records the unit in the member's reference block in its
            // dimension file. Only after that is the symbol added to the cube-level tree and bucket.
            e1.setExpectedBlockType(CUBE_IDX_REFS);

            f0 = pinBlock(dimId, e1.getBlockNo(), e1);

            e1.resetExpectedBlockType();

            CubeCacheIdxBlock b1 = f0.getData();

            e1.putBlockOnPath(b1.getPathStartIdx(e1), b1);

            // This LOCATION-step insert stores the unit for this member id in the reference block.
            b1.insert(e1);

            // If non-existing key then add it to the tree

            b1 = resolveBucketPointer(e1);

            // null comes back only when an unexpected block type is requested.
            if(b1 == null)
            {
                throw new CubeCacheIdxException(39, xASRT + 28);
            }

            // Insert entry in new or existing bucket

            e1.putBlockOnPath(e1.getPathLength() - 1, b1);

            // The bucket occupies the last slot of the access path.
            b1.insert(e1);
        }
        finally
        {
            // The root lock is held across descent, splits and bucket insert, so concurrent loaders
            // cannot modify the same tree. It is released before the path is unpinned.
            treeLock.unlockIdxRoot();

            e1.unpinAccessPath();
        }
    }

    /**
     * Read method that is used to lookup given symbol in the index
     * and returns its proper index unit containing offset and size
     * of data in the associated data file.
     */
    public HashSet getSymbol(String s, CubeCacheIdxEntry existingContext)
    throws CubeCacheIdxException
    {
        HashSet theSet = null;

        // Prepare key value to pass

        CubeCacheIdxVal partKey = produceKeyValueWithString(s, idxHandle.getSymbolKeyScalingFactor());

        treeLock.lockIdxRoot();

        CubeCacheIdxEntry e1 = null;

        // A caller's entry is reused only when it is a per-query context. Otherwise a fresh entry
        // is built.
        if(isEntryForQuery(existingContext))
        {
           e1 = existingContext;
           e1.constructWithKeyOnly(CUBE_IDX_GET, CUBE_IDX_LOOKUP, partKey);
        }
        else
        {
           e1 = produceEntryWithKeyOnly(CUBE_IDX_GET,
                                                                 CUBE_IDX_LOOKUP,
                                                                 partKey);
        }

        // Descend the tree and find the location of the proper bucket.
        // Returned code indicates whether key has been found in the tree

        makeTreePath(e1);

        // An absent symbol yields null, not an empty set. The lock and pins are released on every
        // early return.
        if(e1.getRC() != IDX_KEY_FND)
        {
            treeLock.unlockIdxRoot();
            e1.unpinAccessPath();
            return theSet;
        }

        // Key was located. Extract proper bucket block

        int i = getIdxDepth() + refPathLength();

        CubeCacheIdxBlock b1 = e1.getBlockFromPath(i);
        int p1 = e1.getLocationFromPath(i);

        CubeCacheIdxFrame f3 = null;
        CubeCacheIdxTree tmpBlk = (CubeCacheIdxTree)b1;

        int blockNum = tmpBlk.getBlkNum(p1);

        e1.setExpectedBlockType(CUBE_IDX_BUCKET);

        f3 = pinBlock(CUBE_DIM_NUMBER, blockNum, e1);

        e1.resetExpectedBlockType();

        CubeCacheIdxBlock bucket = f3.getData();

        int j = e1.getPathLength() - 1;

        e1.putBlockOnPath(j, bucket);

        // The result code is reset to not-found so a stale code from the descent cannot be
        // mistaken for a bucket hit.
        e1.setRC(IDX_KEY_NF);

        bucket.extract(e1);

        if(e1.getRC() != IDX_KEY_FND)
        {
            treeLock.unlockIdxRoot();
            e1.unpinAccessPath();
            return theSet;
        }

        theSet = e1.getResultSet();

        // Use the location of reference block to fill out
        // entries in the cube units of the result set

        Iterator traveller = theSet.iterator();
        CubeCacheIdxFrame frame = null;
        CubeCacheUnit unit = null;

        e1.setExpectedBlockType(CUBE_IDX_REFS);

        while(traveller.hasNext())
        {
            unit = (CubeCacheUnit)traveller.next();

            // Position at desired symbol reference

            int dimId = unit.getDimId();
            int memId = unit.getMemId();

            e1.setDimId(dimId);
            e1.setMemId(memId);
            e1.setId(memId);

            // One reference block is pinned per result unit, and its path slot is cleared and
            // unpinned before the next. At most one reference block is held at a time, which
            // matches refPathLength() of 1.
            frame = pinBlock(dimId, e1.getBlockNo(), e1);

            b1 = frame.getData();

            e1.putBlockOnPath(b1.getPathStartIdx(e1), b1);

            // Grab index unit from the requested location

            e1.setStep(CUBE_IDX_LOCATION);

            b1.extract(e1);

            long off = e1.getOffset();
            int  siz = e1.getSize();

            unit.setOffset(off);
            unit.setSize(siz);

            e1.putBlockOnPath(b1.getPathStartIdx(e1), null);

            unpinBlock(b1.getDimId(), b1.getBlockNum(), e1);
        }

        e1.resetExpectedBlockType();

        treeLock.unlockIdxRoot();

        e1.unpinAccessPath();

        // A new set is returned because the entry's result set belongs to an entry that may be
        // reused by later queries.
        return new HashSet(theSet);
    }

    /**
     * Write method that is used to put given dimension member id
     * and correspondent cube unit where cube unit describes the
     * data block associated with the member.
     */
    public void addId(int id, CubeCacheUnit cu)
    throws CubeCacheIdxException
    {
        // Prepare entry to pass

        CubeCacheIdxEntry e = produceEntryWithCUOnly(CUBE_ID_PUT, CUBE_IDX_REFERENCE, cu);

        // Identify appropriate dimension and load first id reference block

        CubeCacheIdxFrame f = null;
        CubeCacheIdxBlock b = null;

        int dimId = cu.getDimId();
        int memId = cu.getMemId();

        // addId takes no tree lock. It touches only the reference block selected by the id, where
        // the member id is stored as the reference.
        e.setId(id);

        e.setExpectedBlockType(CUBE_IDX_REFS);

        f = pinBlock(dimId, e.getBlockNo(), e);

        e.resetExpectedBlockType();

        b = f.getData();

        e.putBlockOnPath(b.getPathStartIdx(e), b);

        e.setReference(memId);

        b.insert(e);

        e.unpinAccessPath();
    }

    /**
     * Read method that is used to lookup the data index unit for
     * given dimension correspondent to given id.
     */
    public CubeCacheUnit getId(int dimId, int id, CubeCacheIdxEntry existingContext)
    throws CubeCacheIdxException
    {
        CubeCacheUnit unit = new CubeCacheUnit(dimId);

        // Prepare entry to pass

        CubeCacheIdxEntry e1 = null;

        if(isEntryForQuery(existingContext))
        {
           e1 = existingContext;
           e1.constructWithCUOnly(CUBE_ID_GET, CUBE_IDX_REFERENCE, unit);
        }
        else
        {
           e1 = produceEntryWithCUOnly(CUBE_ID_GET, CUBE_IDX_REFERENCE, unit);
        }

        // Identify appropriate dimension and load first id reference block

        e1.setId(id);

        e1.setExpectedBlockType(CUBE_IDX_REFS);

        CubeCacheIdxFrame f1 = pinBlock(dimId, e1.getBlockNo(), e1);

        CubeCacheIdxBlock b1 = f1.getData();

        e1.putBlockOnPath(b1.getPathStartIdx(e1), b1);

        // The first extract maps the external id to a member id. The second pin and extract read
        // that member's location.
        b1.extract(e1);

        // Convert it to the correspondent member id & reposition
        // to the index block that contains data index unit

        int memId = e1.getReference();

        e1.setMemId(memId);
        e1.setId(memId);
        e1.setStep(CUBE_IDX_LOCATION);

        // The first reference block is unpinned before the second is pinned, so the ID_GET path
        // never holds more than one block.
        e1.unpinAccessPath();

        CubeCacheIdxFrame f2 = pinBlock(dimId, e1.getBlockNo(), e1);

        CubeCacheIdxBlock b2 = f2.getData();

        e1.putBlockOnPath(b2.getPathStartIdx(e1), b2);

        b2.extract(e1);

        e1.resetExpectedBlockType();

        e1.unpinAccessPath();

        return unit;
    }

    /**
     * Write method that is used to add single dimension member key
     * and cube unit to the level index for specified cube.
     */
    public void addLvlKey(DimMember.MemberKeys memberKey, CubeCacheUnit cu, int level)
    throws CubeCacheIdxException
    {
        int dimId = cu.getDimId();
        int memId = cu.getMemId();

        Object keys[] = new Object[1];

        keys[0] = memberKey;

        CubeCacheIdxVal partKey = produceGenericKeyValue(keys, idxHandle.getLevelKeyScalingFactor(dimId, level));

        // Trigger the operation by adding some entry to the tree

        treeLock.lockLvlRoot(dimId, level);

        CubeCacheIdxEntry e1 = produceEntryWithKeyAndCU(
                                                                                        CUBE_LVL_PUT,
                                                                                        CUBE_IDX_LOCATION,
                                                                                        partKey,
                                                                                        cu);
        e1.setLevelId(level);
        e1.setId(memId);

        // The root lock and the pinned path are released also when the insert fails.
        try
        {
            // If non-existing key then add it to the tree

            CubeCacheIdxBlock b1 = null;

            b1 = resolveBucketPointer(e1);

            if(b1 == null)
            {
                throw new CubeCacheIdxException(39, xASRT + 29);
            }

            // Insert entry in new or existing bucket

            e1.putBlockOnPath(e1.getPathLength() - 1, b1);

            b1.insert(e1);
        }
        finally
        {
            treeLock.unlockLvlRoot(dimId, level);

            e1.unpinAccessPath();
        }
    }

    /**
     * Read method that is used to lookup the data index unit for
     * the specified level corresponding to the level key.
     */
    public CubeCacheUnit getLvlKey(DimMember.MemberKeys k, int dimId, int lvl, CubeCacheIdxEntry existingContext)
    throws CubeCacheIdxException
    {
        CubeCacheUnit cu = new CubeCacheUnit(dimId);

        // Prepare entry to pass

        Object keys[] = new Object[1];

        keys[0] = k;

        CubeCacheIdxVal partKey = produceGenericKeyValue(keys, idxHandle.getLevelKeyScalingFactor(dimId, lvl));

        treeLock.lockLvlRoot(dimId, lvl);

        CubeCacheIdxEntry e = null;

        if(isEntryForQuery(existingContext))
        {
           e = existingContext;
           e.constructWithKeyAndCU(CUBE_LVL_GET,
                                             CUBE_IDX_LOOKUP,
                                             partKey,
                                             cu);
        }
        else
        {
           e = produceEntryWithKeyAndCU(CUBE_LVL_GET,
                                             CUBE_IDX_LOOKUP,
                                             partKey,
                                             cu);
        }

        e.setLevelId(lvl);
        e.setDimId(dimId);

        // Descend the tree and find the location of the proper bucket

        makeTreePath(e);

        // A missing level key returns null with the lock and pins released.
        if(e.getRC() != IDX_KEY_FND)
        {
            treeLock.unlockLvlRoot(dimId, lvl);
            e.unpinAccessPath();
            return null;
        }

        // Key was located. Extract proper bucket block

        int i = getLvlDepth(dimId, lvl) + refPathLength();

        CubeCacheIdxBlock b1 = e.getBlockFromPath(i);
        int p1 = e.getLocationFromPath(i);

        CubeCacheIdxFrame f3 = null;
        CubeCacheIdxTree tmpBlk = (CubeCacheIdxTree)b1;

        int blockNum = tmpBlk.getBlkNum(p1);

        e.setExpectedBlockType(CUBE_IDX_BUCKET);
        f3 = pinBlock(CUBE_DIM_NUMBER, blockNum, e);
        e.resetExpectedBlockType();

        CubeCacheIdxBlock bucket = f3.getData();

        i = e.getPathLength() - 1;

        e.putBlockOnPath(i, bucket);

        e.setRC(IDX_KEY_NF);

        bucket.extract(e);

        if(e.getRC() != IDX_KEY_FND)
        {
            treeLock.unlockLvlRoot(dimId, lvl);
            e.unpinAccessPath();
            return null;
        }

        // Use the location of reference block to fill out
        // entries in the cube unit passed with the entry

        assert dimId == e.getDimId() : "Wrong dimension id";

        // The bucket hit supplies the member id. It is then used to locate the member's reference
        // block in the dimension file, which fills in offset and size.
        e.setId(e.getMemId());

        e.setExpectedBlockType(CUBE_IDX_REFS);
        CubeCacheIdxFrame f = pinBlock(dimId, e.getBlockNo(), e);
        e.resetExpectedBlockType();

        CubeCacheIdxBlock b2 = f.getData();

        e.putBlockOnPath(b2.getPathStartIdx(e), b2);

        e.setStep(CUBE_IDX_LOCATION);

        b2.extract(e);

        treeLock.unlockLvlRoot(dimId, lvl);

        e.unpinAccessPath();

        // The result is a new unit built from the entry's unit, because the entry may be a reused
        // query context.
        return new CubeCacheUnit(e.getCacheUnit());
    }

    /**
     * Write method that is used to add property value for desired
     * level specified by level number.
     */
    public void addLvlProp(DimMember.MemberKeys k, Object [] data, int dim, int lvl)
    throws CubeCacheIdxException
    {
        // The property key combines the member key with the data array and uses the level-key
        // scaling factor. The cache unit is new and carries only the dimension.
        Object keys[] = new Object[2];

        keys[0] = k;
        keys[1] = data;

        CubeCacheUnit cu = new CubeCacheUnit(dim);

        CubeCacheIdxVal partKey = produceGenericKeyValue(keys, idxHandle.getLevelKeyScalingFactor(dim, lvl));

        // Trigger the operation by adding some entry to the tree

        treeLock.lockPropRoot(dim, lvl);

        CubeCacheIdxEntry e1 = produceEntryWithKeyAndCU(
                                                                                        CUBE_PROP_PUT,
                                                                                        CUBE_IDX_LOOKUP,
                                                                                        partKey,
                                                                                        cu);
        e1.setLevelId(lvl);

        // The root lock and the pinned path are released also when the insert fails.
        try
        {
            // If non-existing key then add it to the tree

            CubeCacheIdxBlock b1 = null;

            b1 = resolveBucketPointer(e1);

            if(b1 == null)
            {
                throw new CubeCacheIdxException(39, xASRT + 31);
            }

            // Insert entry in new or existing bucket

            e1.putBlockOnPath(e1.getPathLength() - 1, b1);

            b1.insert(e1);
        }
        finally
        {
            treeLock.unlockPropRoot(dim, lvl);

            e1.unpinAccessPath();
        }
    }

    /**
     * Read method that is used to return property array value
     * for specified member key and level number
     */
    public Object [] getLvlProp(DimMember.MemberKeys memberKey, int dimId, int level, CubeCacheIdxEntry existingContext)
    throws CubeCacheIdxException
    {
        Object keys[] = new Object[2];

        keys[0] = memberKey;
        // The data element is left null for lookup, so the key is built from the member key alone.
        keys[1] = null;

        CubeCacheIdxEntry e;

        CubeCacheUnit cu = new CubeCacheUnit(dimId);

        CubeCacheIdxVal partKey = produceGenericKeyValue(
                                                                                                keys,
                                                                                                idxHandle.getLevelKeyScalingFactor(dimId, level));
        treeLock.lockPropRoot(dimId, level);

        if(isEntryForQuery(existingContext))
        {
           e = existingContext;
           e.constructWithKeyAndCU(CUBE_PROP_GET,
                                              CUBE_IDX_LOOKUP,
                                              partKey,
                                              cu);
        }
        else
        {
           e = produceEntryWithKeyAndCU(CUBE_PROP_GET,
                                              CUBE_IDX_LOOKUP,
                                              partKey,
                                              cu);
        }

        e.setLevelId(level);

        makeTreePath(e);

        if(e.getRC() != IDX_KEY_FND)
        {
            treeLock.unlockPropRoot(dimId, level);
            e.unpinAccessPath();
            return null;
        }

        int i = getPropDepth(dimId, level) + refPathLength();

        CubeCacheIdxBlock b1 = e.getBlockFromPath(i);
        int p1 = e.getLocationFromPath(i);

        CubeCacheIdxFrame f3 = null;
        CubeCacheIdxTree tmpBlk = (CubeCacheIdxTree)b1;

        int blockNum = tmpBlk.getBlkNum(p1);

        e.setExpectedBlockType(CUBE_IDX_BUCKET);
        f3 = pinBlock(CUBE_DIM_NUMBER, blockNum, e);
        e.resetExpectedBlockType();

        CubeCacheIdxBlock bucket = f3.getData();

        i = e.getPathLength() - 1;

        e.putBlockOnPath(i, bucket);

        e.setRC(IDX_KEY_NF);

        bucket.extract(e);

        // The result code is captured before the lock and pins are released. The property values
        // come from the stored key, not from a cache unit.
        int rc = e.getRC();

        treeLock.unlockPropRoot(dimId, level);

        e.unpinAccessPath();

        if(rc != IDX_KEY_FND)
        {
            return null;
        }

        return e.getKeyValue().getKeyValue();
    }

    /**
     * Implement parameter bounds checking
     */
    protected void boundCheck(int cur, int lower, int upper, int code)
    {
        // The range is inclusive at both ends. A value outside it only trips an assertion, so
        // nothing happens when assertions are disabled.
        if((cur >= lower) && (cur <= upper))
        {
           return;
        }

        assert false;
    }

    protected void checkNumEntries(int v, int code)
    {
        assert v >= 0;
    }

    protected void checkFramePinned(CubeCacheIdxFrame frame, int code)
    {
        if(frame != null)
        {
            if(frame.isPinned())
            {
               return;
            }
        }

        assert false;
    }

    protected void checkBlockFlag(int value, int code)
    {

        boundCheck(value,
                          Integer.MIN_VALUE,
                          CUBE_IDX_BUCKET, code);
    }

    protected void CheckFreeFize(int v, int code)
    {
        assert v >= 0;
    }

    protected void CheckFirstFree(int v, int code)
    {
        assert v >= -1;
    }

    protected void CheckSlotNum(int v, int code)
    {
        assert v >= 0;
    }

    protected void CheckRefOffset(long v, int code)
    {
        assert v >= -1;
    }

    protected void CheckBucketOffset(int v, int code)
    {
        boundCheck(v,
                          -1,
                          getMaxBucketDataSize(),
                          code);
    }

    protected void CheckBucketLen(int v, int code)
    {
        boundCheck(v,
                          -1,
                          getMaxBucketDataSize(),
                          code);
    }

    protected void CheckRefSize(int v, int code)
    {
        assert v >= -1;
    }

    protected void CheckReference(int memId, int code)
    {
        assert memId >= -1;
    }

    protected void setLockTreeTimeoutError(int lockId, int opFailed, int timeOut, boolean waiting)
    {
        assert false;
    }

    protected void setLockFileTimeoutError(int opFailed, int timeOut)
    {
        assert false;
    }
}
