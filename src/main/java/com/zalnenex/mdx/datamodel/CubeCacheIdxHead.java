package com.zalnenex.mdx.datamodel;

/**
 * A subclass of CubeCacheIdxBlock for a head record.
 */

public class CubeCacheIdxHead extends CubeCacheIdxBlock {

  private static final int xASRT = 100;


  private int blockSize;		// block size for this file
  private int initSize;			// pre-allocated blocks
  private int extendSize;		// blocks to allocate when extending
  private int firstFree;		// first free block
  private volatile int freeSize;		// number of free blocks
  private int numOfDims;		// number of dimensions
  private int maxLevels;		// max number of levels per dimension

  private int currentSize;		// current tree size at block level
  private int currentSymbSize;		// symbol tree size
  private int currentSyBkSize;		// symbol bucket size

  private int idxRoot;			// index root block number
  private int idxHeight;		// index tree height
  private int idxKeys;			// number of keys at top level

  private int maxLvlHeight;		// maximum level tree height
  private int maxPropHeight;		// maximum property tree height

  private CubeCacheIdxHead[] headBlocks;	// array of head blocks
  private int[]   currentSizes;
  private int[]   memberCounts;
  private int[][] lvlRoots;
  private int[][] lvlHeights;
  private int[][] lvlKeys;
  private int[][] propRoots;
  private int[][] propHeights;
  private int[][] propKeys;
  private int[][] lvlTreeBlks;
  private int[][] lvlBcktBlks;
  private int[][] propTreeBlks;
  private int[][] propBcktBlks;

  /**
   * Constructor.  Reads the existing header if no initial size is
   * configured, otherwise initializes an empty header.
   *
   * @param instance	pointer to index instance
   */

  protected CubeCacheIdxHead(CubeCacheIndex instance)
    throws CubeCacheIdxException {

    super(instance, -1, 0, 1);

    initSize = owner.getInitSize();

    // make sure we have the first header (count) block in memory

    if (initSize == 0) {
      getBlock();
    } else {
      initHeadBlocks();
    }
  }

  /**
   * Alternate constructor when head blocks are already in memory.
   *
   * @param instance	pointer to index instance
   */

  protected CubeCacheIdxHead(CubeCacheIndex instance, int blockNum, int offset, CubeCacheIdxBlock headBlock)
    throws CubeCacheIdxException {

    super(instance, blockNum, offset, 1, headBlock);

  }

  /**
   * Accessibility methods for the class
   *
   * getFirstFree	-> firstFree
   * setFirstFree	<- firstFree
   * getFreeSize	-> freeSize
   * setFreeSize	<- freeSize
   * getCurrentSize	-> currentSize
   * setCurrentSize	<- currentSize
   *
   * getRootBlock -> idxRoot/lvlRoots/propRoots [ dim ][ level ]
   * setRootBlock <- idxRoot/lvlRoots/propRoots [ dim ][ level ]
   *
   * getTreeHeight -> idxHeight/lvlHeights/propHeights [ dim ][ level ]
   * setTreeHeight <- idxHeight/lvlHeights/propHeights [ dim ][ level ]
   *
   * getNumOfKeys -> idxKeys/lvlKeys/propKeys [ dim ][ level ]
   * setNumOfKeys <- idxKeys/lvlKeys/propKeys [ dim ][ level ]
   */

  protected int getFirstFree() {
    return firstFree;
  }

  /**
   * Each setter marks the header dirty so the change is written out with it.
   */
  protected void setFirstFree(int firstFree) {
    this.firstFree = firstFree;
    setDirty();
  }

  protected int getFreeSize() {
    return freeSize;
  }

  protected void setFreeSize(int freeSize) {
    this.freeSize = freeSize;
    setDirty();
  }

  protected int getCurrentSize() {
    return currentSize;
  }

  protected void setCurrentSize(int size) {
    currentSize = size;
    setDirty();
  }

  protected int getCurrentSize(int dim) {
    return currentSizes[dim];
  }

  protected void setCurrentSize(int dim, int size) {
    currentSizes[dim] = size;
    setDirty();
  }

  protected int getCurrentSymbolTreeSize() {
    return currentSymbSize;
  }

  protected void setCurrentSymbolTreeSize(int currentSymbSize) {
    this.currentSymbSize = currentSymbSize;
    setDirty();
 }

  protected int getCurrentSymbolBucketSize() {
    return currentSyBkSize;
  }

  protected void setCurrentSymbolBucketSize(int currentSyBkSize) {
    this.currentSyBkSize = currentSyBkSize;
    setDirty();
  }

  /**
   * Stored in lvlTreeBlks, the per-level tree table, despite the "KeySize" name.
   */
  protected int getCurrentLvlKeySize(int dim, int level) {
    return lvlTreeBlks[dim][level];
  }

  protected void setCurrentLvlKeySize(int dim, int level, int curr) {
    lvlTreeBlks[dim][level] = curr;
    setDirty();
  }

  protected int getCurrentPropKeySize(int dim, int prop) {
    return propTreeBlks[dim][prop];
  }

  protected void setCurrentPropKeySize(int dim, int prop, int curr) {
    propTreeBlks[dim][prop] = curr;
    setDirty();
  }

  protected int getCurrentLvlBucketSize(int dim, int level) {
    return lvlBcktBlks[dim][level];
  }

  protected void setCurrentLvlBucketSize(int dim, int level, int curr) {
    lvlBcktBlks[dim][level] = curr;
    setDirty();
  }

  protected int getCurrentPropBucketSize(int dim, int prop) {
    return propBcktBlks[dim][prop];
  }

  protected void setCurrentPropBucketSize(int dim, int prop, int curr) {
    propBcktBlks[dim][prop] = curr;
    setDirty();
  }

  protected CubeCacheIdxHead getHeadBlock(int head) {
    return headBlocks[head];
  }
  /**
   * Returns number of records used for the head of the index.
   */

  protected int getHeaderSize() {
    return numEntries;
  }

  protected int getRootBlock(int dim, int level, boolean isProp) {
    // A dim of -1 selects the main index fields and ignores level and isProp; otherwise dim and
    // level index the per-dimension level or property tables.
    if (dim == -1) {
      return idxRoot;
    } else if (isProp) {
      return propRoots[dim][level];
    } else {
      return lvlRoots[dim][level];
    }
  }

  protected void setRootBlock(int dim, int level, int root,
    boolean isProp) {
    if (dim == -1) {
      idxRoot = root;
    } else if (isProp) {
      propRoots[dim][level] = root;
    } else {
      lvlRoots[dim][level] = root;
    }
    setDirty();
  }

  protected int getTreeHeight(int dim, int level, boolean isProp) {
    if (dim == -1) {
      return idxHeight;
    } else if (isProp) {
      return propHeights[dim][level];
    } else {
      return lvlHeights[dim][level];
    }
  }

  protected void setTreeHeight(int dim, int level, int height,
    boolean isProp) {
    if (dim == -1) {
      idxHeight = height;
    } else if (isProp) {
      // Goes through the private setters so the matching maximum height is updated as well.
      setPropHeight(dim, level, height);
    } else {
      setLvlHeight(dim, level, height);
    }
    setDirty();
  }

  protected int getNumOfKeys(int dim, int level, boolean isProp) {
    if (dim == -1) {
      return idxKeys;
    } else if (isProp) {
      return propKeys[dim][level];
    } else {
      return lvlKeys[dim][level];
    }
  }

  protected void setNumOfKeys(int dim, int level, int nodes,
    boolean isProp) {
    if (dim == -1) {
      idxKeys = nodes;
    } else if (isProp) {
      propKeys[dim][level] = nodes;
    } else {
      lvlKeys[dim][level] = nodes;
    }
    setDirty();
  }

  private void setLvlHeight(int dim, int level, int height) {
    lvlHeights[dim][level] = height;
    setMaxLvlHeight(height);
    setDirty();
  }

  protected int getMaxLvlHeight() {
    return maxLvlHeight;
  }

  private void setMaxLvlHeight(int height) {
    // The maximum only ever grows; lowering a tree's height leaves it unchanged.
    if (height > maxLvlHeight) {
      maxLvlHeight = height;
      setDirty();
    }
  }

  private void setPropHeight(int dim, int prop, int height) {
    propHeights[dim][prop] = height;
    setMaxPropHeight(height);
    setDirty();
  }

  protected int getMaxPropHeight() {
    return maxPropHeight;
  }

  private void setMaxPropHeight(int height) {
    if (height > maxPropHeight) {
      maxPropHeight = height;
      setDirty();
    }
  }

  /**
   * Implementations of the abstract block methods
   */

  protected int getPathStartIdx(CubeCacheIdxEntry entry) {
    return -1;
  }

  protected void insert(CubeCacheIdxEntry entry) {
    // With assertions disabled this call does nothing.
    assert false : "Invalid insert method call";
  }

  protected void extract(CubeCacheIdxEntry entry) {
    assert false : "Invalid extract method call";
  }

  /**
   * Make the record from the existing file
   */

  protected void makeRecord()
    throws CubeCacheIdxException {

    // Only head block 0 parses the header and loads the other head blocks; continuation blocks
    // just hold raw bytes.
    if (getBlockNum() != CubeCacheIndex.HEAD_BLOCK_NUMBER) {
      return;
    }

    // Read the remaining head blocks from the file

    numEntries = makeInt(4);
    headBlocks = new CubeCacheIdxHead[numEntries];
    headBlocks[0] = this;

    // Continuation blocks must all be read before interpretHeadBlocks, which may step into any of
    // them.
    for (int i = 1; i < numEntries; i++) {
      headBlocks[i] = new CubeCacheIdxHead(owner);
      headBlocks[i].setBlockNum(i);
      headBlocks[i].readIdxFile();
    }

    interpretHeadBlocks();
  }

  /**
   * Cursor (head record number, byte offset, head block array) carried between the array
   * read/write helpers so each picks up where the previous stopped. setIt updates the same object
   * in place.
   */
  public class Helper {
    int headNo;
    int offset;
    CubeCacheIdxHead[] headers;

    protected Helper(int h, int o, CubeCacheIdxHead[] hb) {
      setIt(h, o, hb);
    }

    protected void setIt(int h, int o, CubeCacheIdxHead[] hb) {
      headNo = h;
      offset = o;
      headers = hb;
    }

    protected int  getHeadNo() { return headNo; }
    protected int  getOffset() { return offset; }
    protected CubeCacheIdxHead[] getHeaders() { return headers; }
  }

  private Helper interpret1Array(int[] array, Helper h) {

    int headNo = h.getHeadNo();
    int offset = h.getOffset();
    CubeCacheIdxHead[] headers = h.getHeaders();

    // Loop bounds come from the owner while the arrays were sized from the stored header, so the
    // two must agree; the check methods assert this only when assertions are enabled.
    for (int i = 0; i < owner.getNumOfDims(); i++) {
      array[i] = headers[headNo].makeInt(offset);
      offset += 4;
      // The next int would not fit, so move to the next head block. With a 4096-byte block, an int
      // written at 4092 leaves offset 4096 > 4092 and wraps; one written at 4088 leaves 4092,
      // which still fits. Every head block after the first resumes at offset 8, past its flag and
      // count words.
      if (offset > (owner.getBlockSize()-4)) {
        headNo++;
        offset = 8;
      }
    }
    h.setIt(headNo, offset, headers);
    return h;
  }

  private Helper interpret2Array(int[][] array, Helper h) {

    int headNo = h.getHeadNo();
    int offset = h.getOffset();
    CubeCacheIdxHead[] headers = h.getHeaders();

    for (int i = 0; i < owner.getNumOfDims(); i++) {
      for (int j = 0; j < owner.getMaxLevels(); j++) {
        array[i][j] = headers[headNo].makeInt(offset);
        offset += 4;
        if (offset > (owner.getBlockSize()-4)) {
          headNo++;
          offset = 8;
        }
      }
    }
    h.setIt(headNo, offset, headers);
    return h;
  }

  /**
   * Reads back the layout written by makeBlock: 17 four-byte ints in block 0 (flags, record count,
   * then the 15 fields below), so the arrays start at offset 68. Any field or array added, removed
   * or reordered here must change identically in makeBlock, or every later value is misread.
   */
  private void interpretHeadBlocks()
  {
    // Initialize local storage

    int blockSize =  owner.getBlockSize();
    int headNo = 0;
    int offset = 8;

    // interpret the first block (sizes, etc)

    this.blockSize = makeInt(offset);
    checkBlockSize(blockSize);
    offset += 4;
    this.initSize = makeInt(offset);
    offset += 4;
    this.extendSize = makeInt(offset);
    offset += 4;
    this.firstFree = makeInt(offset);
    offset += 4;
    this.freeSize = makeInt(offset);
    offset += 4;
    this.numOfDims = makeInt(offset);
    checkNumOfDims(owner.getNumOfDims());
    offset += 4;
    this.maxLevels = makeInt(offset);
    checkMaxLevels(owner.getMaxLevels());
    offset += 4;
    this.currentSize = makeInt(offset);
    offset += 4;
    this.currentSymbSize = makeInt(offset);
    offset += 4;
    this.currentSyBkSize = makeInt(offset);
    offset += 4;
    this.idxRoot = makeInt(offset);
    offset += 4;
    this.idxHeight = makeInt(offset);
    offset += 4;
    this.idxKeys = makeInt(offset);
    offset += 4;
    this.maxLvlHeight = makeInt(offset);
    offset += 4;
    this.maxPropHeight = makeInt(offset);
    offset += 4;

    // allocate the per-dimension arrays

    currentSizes = new int[numOfDims];
    memberCounts = new int[numOfDims];
    lvlRoots = new int[numOfDims][maxLevels];
    lvlHeights = new int[numOfDims][maxLevels];
    lvlKeys = new int[numOfDims][maxLevels];
    propRoots = new int[numOfDims][maxLevels];
    propHeights = new int[numOfDims][maxLevels];
    propKeys = new int[numOfDims][maxLevels];
    lvlTreeBlks = new int[numOfDims][maxLevels];
    lvlBcktBlks = new int[numOfDims][maxLevels];
    propTreeBlks = new int[numOfDims][maxLevels];
    propBcktBlks = new int[numOfDims][maxLevels];

    // make the helper to use for storage

    Helper h = new Helper(headNo, offset, headBlocks);

    // read the rest of the arrays

    h = interpret1Array(currentSizes, h);
    h = interpret1Array(memberCounts, h);
    h = interpret2Array(lvlRoots, h);
    h = interpret2Array(lvlHeights, h);
    h = interpret2Array(lvlKeys, h);
    h = interpret2Array(propRoots, h);
    h = interpret2Array(propHeights, h);
    h = interpret2Array(propKeys, h);
    h = interpret2Array(lvlTreeBlks, h);
    h = interpret2Array(lvlBcktBlks, h);
    h = interpret2Array(propTreeBlks, h);
    h = interpret2Array(propBcktBlks, h);
  }

  /**
   * initialize an empty header
   */

  private void initHeadBlocks()
    throws CubeCacheIdxException {

    this.blockSize = owner.getBlockSize();
    this.initSize = owner.getInitSize();
    this.extendSize = owner.getExtendSize();
    // A new header starts with no free list, shown by -1 and a free count of zero.
    this.firstFree = -1;
    this.freeSize = 0;
    this.numOfDims = owner.getNumOfDims();
    this.maxLevels = owner.getMaxLevels();
    this.currentSyBkSize = 0;
    this.currentSymbSize = 0;
    this.currentSize = 0;
    this.idxRoot = 0;
    this.idxHeight = 0;
    this.idxKeys = 0;
    this.maxLvlHeight = 0;
    this.maxPropHeight = 0;

    // indicate the number of head records allocated

    setNumEntries(CubeCacheIndex.MAX_HEAD_BLOCKS);
    allocateArrays();
    // Set after allocateArrays, which replaces the headBlocks array.
    headBlocks[0] = this;

    for (int i = 0; i < numOfDims; i++) {
      currentSizes[i] = memberCounts[i] = 0;
      for (int j = 0; j < maxLevels; j++) {
        lvlRoots[i][j] = 0;
        lvlHeights[i][j] = 0;
        lvlKeys[i][j] = 0;
        propRoots[i][j] = 0;
        propHeights[i][j] = 0;
        propKeys[i][j] = 0;
        lvlTreeBlks[i][j] = 0;
        lvlBcktBlks[i][j] = 0;
        propTreeBlks[i][j] = 0;
        propBcktBlks[i][j] = 0;
      }
    }

    // Now, fill in the head blocks

    makeBlock();

    // Trim the head block array to the used entries and mark them dirty

    {
      // Keeps only the records makeBlock used and marks each dirty so every head block is written,
      // not just this one.
      CubeCacheIdxHead[] temp = headBlocks;
      headBlocks = new CubeCacheIdxHead[numEntries];
      for (int i = 0; i < numEntries; i++) {
        headBlocks[i] = temp[i];
      }
      for (int i = 0; i < numEntries; i++) {
        headBlocks[i].setDirty();
      }
    }
  }

  /**
   * allocate the arrays for the real data
   */

  protected void allocateArrays() {

    this.numOfDims = owner.getNumOfDims();
    this.maxLevels = owner.getMaxLevels();

    headBlocks = new CubeCacheIdxHead[numEntries];
    currentSizes = new int[numOfDims];
    memberCounts = new int[numOfDims];
    lvlRoots = new int[numOfDims][maxLevels];
    lvlHeights = new int[numOfDims][maxLevels];
    lvlKeys = new int[numOfDims][maxLevels];
    propRoots = new int[numOfDims][maxLevels];
    propHeights = new int[numOfDims][maxLevels];
    propKeys = new int[numOfDims][maxLevels];
    lvlTreeBlks = new int[numOfDims][maxLevels];
    lvlBcktBlks = new int[numOfDims][maxLevels];
    propTreeBlks = new int[numOfDims][maxLevels];
    propBcktBlks = new int[numOfDims][maxLevels];
  }

  private Helper make1Array(int[] array, Helper h)
    throws CubeCacheIdxException {

    int headNo = h.getHeadNo();
    int offset = h.getOffset();
    CubeCacheIdxHead[] headers = h.getHeaders();

    for (int i = 0; i < owner.getNumOfDims(); i++) {
      offset += headers[headNo].makeBytes(array[i], offset);
      // Must wrap at exactly the same point as interpret1Array, and makeBytes must advance by 4,
      // because the read side always steps 4 bytes.
      if (offset > (owner.getBlockSize()-4)) {
        headNo = nextHeadNum(headNo);
        headers[headNo] = new CubeCacheIdxHead(owner);
        headers[headNo].setBlockNum(headNo);
        offset = 8;
      }
    }
    h.setIt(headNo, offset, headers);
    return h;
  }

  private Helper make2Array(int[][] array, Helper h)
    throws CubeCacheIdxException {

    int headNo = h.getHeadNo();
    int offset = h.getOffset();
    CubeCacheIdxHead[] headers = h.getHeaders();

    for (int i = 0; i < owner.getNumOfDims(); i++) {
      for (int j = 0; j < owner.getMaxLevels(); j++) {
        offset += headers[headNo].makeBytes(array[i][j], offset);
        if (offset > (owner.getBlockSize()-4)) {
          headNo = nextHeadNum(headNo);
          headers[headNo] = new CubeCacheIdxHead(owner);
          headers[headNo].setBlockNum(headNo);
          offset = 8;
        }
      }
    }
    h.setIt(headNo, offset, headers);
    return h;
  }

  /**
   * Fill in a block from the current state
   */

  protected void makeBlock()
    throws CubeCacheIdxException {

    // setup the first block

    checkBlockSize(owner.getBlockSize());
    int headNo = 0;
    int offset = 0;

    offset += makeBytes(blockFlags, offset);
    offset += makeBytes(numEntries, offset);
    offset += makeBytes(blockSize, offset);
    offset += makeBytes(initSize, offset);
    offset += makeBytes(extendSize, offset);
    offset += makeBytes(firstFree, offset);
    offset += makeBytes(freeSize, offset);
    offset += makeBytes(numOfDims, offset);
    checkNumOfDims(owner.getNumOfDims());
    offset += makeBytes(maxLevels, offset);
    checkMaxLevels(owner.getMaxLevels());
    offset += makeBytes(currentSize, offset);
    offset += makeBytes(currentSymbSize, offset);
    offset += makeBytes(currentSyBkSize, offset);
    offset += makeBytes(idxRoot, offset);
    offset += makeBytes(idxHeight, offset);
    offset += makeBytes(idxKeys, offset);
    offset += makeBytes(maxLvlHeight, offset);
    offset += makeBytes(maxPropHeight, offset);

    // make the helper to use for storage

    Helper h = new Helper(headNo, offset, headBlocks);

    // make the rest of the arrays

    h = make1Array(currentSizes, h);
    h = make1Array(memberCounts, h);
    h = make2Array(lvlRoots, h);
    h = make2Array(lvlHeights, h);
    h = make2Array(lvlKeys, h);
    h = make2Array(propRoots, h);
    h = make2Array(propHeights, h);
    h = make2Array(propKeys, h);
    h = make2Array(lvlTreeBlks, h);
    h = make2Array(lvlBcktBlks, h);
    h = make2Array(propTreeBlks, h);
    h = make2Array(propBcktBlks, h);
    // Only the tail of the last head block used is zeroed; earlier blocks are fully written.
    clearTheRest(h);
    // From here on numEntries counts only the head records actually written.
    setNumEntries(h.getHeadNo() + 1);
  }

  /**
   * Clear the remainder of the head block
   */

  private void clearTheRest(Helper h) {

    int headNo = h.getHeadNo();
    int offset = h.getOffset();
    CubeCacheIdxHead[] headers = h.getHeaders();

    for (int i = offset; i < owner.getBlockSize(); i++) {
      headers[headNo].setData(i, (byte)0);
    }
  }

  /**
   * Increment head number, failing if no head records are left
   */

  private int nextHeadNum(int headNum)
      throws CubeCacheIdxException {

    // Head records are limited to numEntries; during initialization that is MAX_HEAD_BLOCKS, so a
    // header needing more records fails here rather than overrunning the array.
    headNum++;
    if (headNum >= numEntries) {
      throw new CubeCacheIdxException(25, xASRT + 3);
    }
    return headNum;
  }

  /**
   * Assert that the block size matches the stored value
   */

  private void checkBlockSize(int size) {
    assert (size == blockSize) : "Invalid blocksize value";
  }

  /**
   * Assert that the number of dimensions matches the stored value
   */

  private void checkNumOfDims(int value) {
    assert (value == numOfDims) : "Invalid numofdims value";
  }

  /**
   * Assert that the maximum number of levels matches the stored value
   */

  private void checkMaxLevels(int value) {
    assert (value == maxLevels) : "Invalid maxlevels value";
  }

}
