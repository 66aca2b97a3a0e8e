/*
 * Models one garden plant as a tree of parts stored in 200-slot parallel arrays, and grows, ages,
 * draws, hit-tests and saves it. Four gene values choose the part sets. grow() adds one part per
 * call, taken from attachment candidates listed by PlantPart, from an insertion between a type-0
 * part and its child, or from the next slot of a cached template plant. When the new shape would
 * leave viewBounds, grow() rolls the step back through the static blankPlant snapshot. updateAll()
 * replays each elapsed hour for every mounted plant: it calls grow() through growStatus 1 to 3,
 * walks lifeStage through 10, 5, 6, 7, 8, 9 and back to 10, and charges water, health and energy
 * against the parent of the selected garden item. draw() and findPartAt() depend on offsets from
 * layoutParts() and on static sprite arrays that loadSprites() refills for one plant at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * A part lives at one slot index shared by partIndex, partType, partTransform, parentSlot,
 * parentChild, seedCounts, computed, offsetX and offsetY. slotUsed decides whether the other
 * entries at that index mean anything, because resetSlots clears only the flags and leaves old
 * values in the other arrays.
 */
public final class Plant extends Item
{
    /**
     * Shared undo buffer for grow(). copyState(this, blankPlant) saves the slot arrays before a
     * visible part is added, and copyState(blankPlant, this) restores them when the new shape is
     * out of bounds. All plants use the same object, so a snapshot only holds until the next
     * grow() step that takes one.
     */
    private static Plant blankPlant;
    /**
     * One sprite per gene position. The array is static, so it holds the images of whichever plant
     * last called loadSprites(), and draw() reads it for every plant.
     */
    private static Sprite[] plantSprites;
    /**
     * Gene values that plantSprites was last filled from; -1 marks entries never filled.
     */
    private static byte[] spriteIndices;
    /**
     * Indexed by the plant id stored in GamePlay.basketPlant. After loadSharedSprites() an entry
     * holds the part-file-2 image when that id appears in a used basket entry, and null otherwise.
     */
    public static Sprite[] sharedSprites;
    public static long millisPerChar;
    /**
     * Element types whose parts are bounds-checked by needsRepositioning(). Adding a part of one
     * of these types in grow() also triggers the snapshot and the timer check.
     */
    private byte[] visibleTypes;
    /**
     * Element types offered as new attachments when the plant grows without a template.
     */
    private byte[] growTypes;
    /**
     * With a template, free growth is limited to attachments of these element types; every other
     * part comes from syncFromSource().
     */
    private byte[] flowerTypes;
    /**
     * Indexed by lifeStage, which runs 0..10 here. Scales both getWaterNeed() and
     * getConsumptionWater().
     */
    private static byte[] waterFactors;
    /**
     * Four plant ids, one per gene position, filled from the constructor arguments in order. A
     * value of -1 means unset, and getPartTypes() throws on it.
     */
    public byte[] genes;
    /**
     * Null until resetSlots() runs. That happens on entering growStatus 3, on reading a saved
     * status of 3, in loadPlant() and in copyState().
     */
    public boolean[] slotUsed;
    /**
     * Left, right, top and bottom limits, compared against part extents with the y offset negated.
     * The field starts null and needsRepositioning() reads it without a check, so it must be
     * assigned before any plant grows in growStatus 3.
     */
    public static int[] viewBounds;
    /**
     * Index into PlantPart.instances; a gene value is used directly as such an index.
     */
    public byte[] partIndex;
    /**
     * Passed to PlantPart.getPartIndex() to get the sprite and frame whose partData row describes
     * this part (column 4 element type, column 5 state, column 6 draw layer).
     */
    public byte[] partType;
    /**
     * Orientation 0..3, passed straight to Graphics.drawRegion, where MIDP reads 0 as none, 1 as a
     * vertical flip, 2 as a horizontal mirror and 3 as both.
     */
    public byte[] partTransform;
    /**
     * Slot of the part this one hangs from, or -1 for the root. Children are never stored; code
     * finds them by scanning all 200 slots for this value.
     */
    private int[] parentSlot;
    /**
     * Attachment-point index on the parent's frame. Together with parentSlot it identifies one
     * occupied point, which is how findSlot() and the timers address it.
     */
    private int[] parentChild;
    /**
     * Harvest units per slot, filled by distributeFruit() and cleared when a slot is removed.
     */
    public byte[] seedCounts;
    /**
     * Together with fruitSlots, a list of the slots chosen when a bloom starts: entry m is live
     * when fruitSet[m] is true, and fruitSlots[m] then holds a slot number. The list is packed at
     * the front when built, but removeSlot() can clear entries in the middle.
     */
    private boolean[] fruitSet;
    private int[] fruitSlots;
    /**
     * Each entry is a long[] of parent slot, point index and expiry time. grow() refuses a visible
     * part at a point whose entry has not expired. updateAll drops entries once currentTime passes
     * the expiry.
     */
    private MultiTypeMap timers;
    /**
     * 0 after construction, where grow() throws. 1 is the seed, 2 the sprout drawn with
     * stageCounter frames, and 3 the part tree.
     */
    public byte growStatus;
    /**
     * Starts at 10 and cycles 10, 5, 6, 7, 8, 9 under updateAll. It also indexes waterFactors.
     */
    public byte lifeStage;
    public long plantedTime;
    private long wiltedSince;
    /**
     * Simulated time of this plant. updateAll moves it forward in one-hour steps, and every other
     * clock is compared against it.
     */
    public long currentTime;
    private long stageStart;
    /**
     * When the last growStatus step fell due. updateAll adds whole intervals to it rather than
     * setting it to currentTime, so steps that fell due during a long absence are caught up
     * without drift.
     */
    private long stageClock;
    /**
     * When the current lifeStage began.
     */
    private long phaseStart;
    /**
     * When the last step inside the current lifeStage fell due. Time left in the phase is its
     * duration minus (growthClock - phaseStart).
     */
    private long growthClock;
    /**
     * 0..100. Lowered every five simulated hours while below 100, and held at 0 once it reaches 0.
     */
    public short health;
    private long healthTick;
    /**
     * Regained one point per 6000000 ms up to 15.
     */
    public short energy;
    private long energyTick;
    /**
     * Items looked up by type and subtype in hasAttribute() and hasAttributeFlag(); shiftTimes()
     * also shifts the value of items of itemType 6.
     */
    public MultiTypeMap parts;
    /**
     * 1..4, fixed at construction and saved. Selects a block of 15 entries for spriteIndex.
     */
    private byte phraseSet;
    /**
     * Counts grow() calls while growStatus is 2 and doubles as the sproutSheet frame.
     */
    private byte stageCounter;
    /**
     * Running sum of the water taken from the parent item each hour.
     */
    public long totalEnergy;
    public long lastCheck;
    /**
     * The three warned flags latch when the nutrient percent is below 60, 40 or 20 in a checked
     * hour. Each one lowers the harvest in distributeFruit() by one, and all three are cleared
     * when a new bloom starts.
     */
    private boolean warned60;
    private boolean warned40;
    private boolean warned20;
    /**
     * A duration, not a timestamp, which is why shiftTimes() leaves it alone; -1 until health
     * first drops below 100 in growStatus 3.
     */
    private long nextEventTime;
    private long lastEventTime;
    /**
     * Only saved and restored by the code shown here.
     */
    public boolean deadFlag;
    /**
     * Set by triggerDiseaseA() and saved; nothing shown here reads it back.
     */
    private boolean diseased;
    /**
     * Cache key of a template plant. When set, grow() copies parts from that template instead of
     * growing freely.
     */
    public String figureName;
    /**
     * Template resolved lazily from figureName on the first grow() call.
     */
    private Plant sourcePlant;
    /**
     * False whenever offsets may be stale. draw() and findPartAt() call layoutParts() first when
     * it is false.
     */
    private boolean layoutValid;
    private boolean[] computed;
    /**
     * Position of each part's anchor relative to the root at (0,0), filled by layoutParts().
     */
    public int[] offsetX;
    public int[] offsetY;
    /**
     * Cached age text and the day count it was built for.
     */
    private FontText ageLabel;
    private int cachedAge;
    /**
     * Breadth-first work list shared by layoutParts(), removeSlot() and template compaction. Its
     * 200 entries match the slot count.
     */
    private int[] queue;
    private int queueLength;
    public long spawnTime;
    public long phraseEndTime;
    public long phraseStartTime;
    /**
     * 0..14, picked at random at construction and by pickPhrase().
     */
    private short phraseIndex;
    /**
     * GameController.sprites entry shown by drawInfoPanel(), computed as 538 + phraseSet * 15 +
     * phraseIndex. Since phraseSet is 1..4 and phraseIndex 0..14, it spans 553 to 612.
     */
    public int spriteIndex;
    /**
     * Buffers reused across calls. What they hold is only valid until the next call that fills
     * them.
     */
    private MultiTypeMap candidateBuffer;
    private MultiTypeMap moveBuffer;
    private MultiTypeMap middleMoveBuffer;
    private MultiTypeMap endMoveBuffer;
    /**
     * Recomputed each checked hour. It is set when the bed has no value, the primary type does not
     * match, water is short, or isNotWetEnough() is false. needsRepositioning() then halves every
     * bound, so the plant stops growing sooner.
     */
    private boolean growthLimited;
    
    /**
     * Refills the static sprite arrays from this plant's genes. The image name is plantNames[gene]
     * followed by plantPartFiles[position], and the image must already be in AssetCache. A -1 gene
     * leaves the previous sprite at that position in place. The arrays are allocated only on the
     * first call.
     */
    public final void loadSprites() {
        System.out.println("initPlantSprites at " + Midlet.lastFrameTime);
        if (Plant.plantSprites == null) {
        	Plant.spriteIndices = new byte[4];
        	Plant.plantSprites = new Sprite[4];
            for (byte b = 0; b < 4; ++b) {
            	Plant.spriteIndices[b] = -1;
            	Plant.plantSprites[b] = null;
            }
        }
        for (byte b = 0; b < 4; ++b) {
        	Plant.spriteIndices[b] = this.genes[b];
            if (Plant.spriteIndices[b] != -1) {
                final Image image = (Image)AssetCache.getCached(GameData.plantNames[Plant.spriteIndices[b]] + GameData.plantPartFiles[b]);
                final Sprite sprite = new Sprite(image, image.getWidth(), image.getHeight());
                Plant.plantSprites[b] = sprite;
            }
        }
    }
    
    /**
     * Clears all nine shared sprites, then loads each plant id found in a used basket entry once,
     * taking its part-file-2 image from AssetCache.
     */
    public static void loadSharedSprites() {
        if (Plant.sharedSprites == null) {
        	Plant.sharedSprites = new Sprite[9];
        }
        for (byte b = 0; b < 9; ++b) {
        	Plant.sharedSprites[b] = null;
        }
        for (int i = 0; i < GamePlay.basketUsed.length; ++i) {
            if (GamePlay.basketUsed[i] && Plant.sharedSprites[GamePlay.basketPlant[i]] == null) {
                final String path = GameData.plantNames[GamePlay.basketPlant[i]] + GameData.plantPartFiles[2];
                final Image image = (Image)AssetCache.getCached(path);
                final Sprite sprite = new Sprite(image, image.getWidth(), image.getHeight());
                Plant.sharedSprites[GamePlay.basketPlant[i]] = sprite;
            }
        }
    }
    
    /**
     * Uses one gene for all four positions. The static initializer builds blankPlant this way with
     * -1.
     */
    public Plant(final byte gene) {
        this(gene, gene, gene, gene);
    }
    
    /**
     * Sets up timers, buffers and clocks but no slot arrays, and leaves growStatus at 0. The
     * caller must set a status between 1 and 3 before calling grow(), and plantedTime and the
     * other clocks stay 0 until resetTimers() runs. Two random draws choose the phrase.
     */
    public Plant(final byte stemGene, final byte leafGene, final byte flowerGene, final byte fruitGene) {
        super((byte)4);
        this.visibleTypes = new byte[] { 0, 1, 2, 3, 8 };
        this.growTypes = new byte[] { 0, 1, 2, 3, 4 };
        this.flowerTypes = new byte[] { 4 };
        this.genes = new byte[] { -1, -1, -1, -1 };
        this.timers = new MultiTypeMap((byte)3, (byte)5, 50);
        this.growStatus = 0;
        this.lifeStage = 10;
        this.plantedTime = 0L;
        this.wiltedSince = 0L;
        this.currentTime = 0L;
        this.stageStart = 0L;
        this.stageClock = 0L;
        this.phaseStart = 0L;
        this.growthClock = 0L;
        this.health = 100;
        this.healthTick = 0L;
        this.energy = 15;
        this.energyTick = 0L;
        this.parts = new MultiTypeMap((byte)1, (byte)5, 8);
        // Shifting right by one without sign clears the sign bit, so the remainder is never
        // negative and phraseSet is 1..4. The same idiom gives every random index in this class.
        this.phraseSet = (byte)(1 + (GamePlay.random.nextInt() >>> 1) % 4);
        this.stageCounter = 0;
        this.totalEnergy = 0L;
        this.lastCheck = 0L;
        this.warned60 = false;
        this.warned40 = false;
        this.warned20 = false;
        this.nextEventTime = -1L;
        this.lastEventTime = -1L;
        this.deadFlag = false;
        this.diseased = false;
        this.figureName = null;
        this.sourcePlant = null;
        this.layoutValid = false;
        this.ageLabel = null;
        this.cachedAge = 0;
        this.queue = null;
        this.queueLength = 0;
        this.spawnTime = Midlet.lastFrameTime;
        this.phraseEndTime = Midlet.lastFrameTime;
        this.phraseStartTime = Midlet.lastFrameTime;
        this.phraseIndex = (short)((GamePlay.random.nextInt() >>> 1) % 15);
        // Example: phraseSet 2 and phraseIndex 7 give 538 + 30 + 7 = 575.
        this.spriteIndex = 538 + this.phraseSet * 15 + this.phraseIndex;
        this.candidateBuffer = new MultiTypeMap((byte)3, (byte)5, 10);
        this.moveBuffer = new MultiTypeMap((byte)3, (byte)5, 10);
        this.middleMoveBuffer = new MultiTypeMap((byte)3, (byte)5, 10);
        this.endMoveBuffer = new MultiTypeMap((byte)3, (byte)5, 10);
        this.growthLimited = false;
        this.genes[0] = stemGene;
        this.genes[1] = leafGene;
        this.genes[2] = flowerGene;
        this.genes[3] = fruitGene;
        this.layoutValid = false;
    }
    
    /**
     * Allocates the 200-slot arrays on the first call only. Later calls clear just the used,
     * computed, fruit and seed flags, so the other arrays keep old data behind slotUsed.
     */
    private void resetSlots() {
        if (this.slotUsed == null) {
            this.slotUsed = new boolean[200];
            this.partIndex = new byte[200];
            this.partType = new byte[200];
            this.partTransform = new byte[200];
            this.parentSlot = new int[200];
            this.parentChild = new int[200];
            this.seedCounts = new byte[200];
            this.computed = new boolean[200];
            this.offsetX = new int[200];
            this.offsetY = new int[200];
            this.queue = new int[200];
            this.fruitSet = new boolean[200];
            this.fruitSlots = new int[200];
        }
        for (int i = 0; i < 200; ++i) {
            this.slotUsed[i] = false;
            this.computed[i] = false;
            this.fruitSet[i] = false;
            this.seedCounts[i] = 0;
        }
        this.layoutValid = false;
    }
    
    /**
     * Starts every clock at the current frame time. Setting wiltedSince to 0 clears the wilted
     * state that updateAll checks.
     */
    public final void resetTimers() {
        this.plantedTime = Midlet.lastFrameTime;
        this.wiltedSince = 0L;
        this.currentTime = Midlet.lastFrameTime;
        this.stageStart = Midlet.lastFrameTime;
        this.stageClock = Midlet.lastFrameTime;
        this.phaseStart = Midlet.lastFrameTime;
        this.growthClock = Midlet.lastFrameTime;
        this.healthTick = Midlet.lastFrameTime;
        this.energyTick = Midlet.lastFrameTime;
    }
    
    /**
     * Returns the lowest free slot, or -1 when all 200 are used. With a template the slot must
     * also be free there, because syncFromSource() copies template parts into the same index, and
     * growing into a template index would block that copy.
     */
    private int findFreeSlot() {
        int free = -1;
        for (int i = 0; i < 200; ++i) {
            if (this.sourcePlant == null) {
                if (!this.slotUsed[i]) {
                    free = i;
                    break;
                }
            } else if (!this.slotUsed[i] && !this.sourcePlant.slotUsed[i]) {
                free = i;
                break;
            }
        }
        return free;
    }
    
    /**
     * Returns the first used slot hanging from point child of slot parent, or -1 when the point is
     * free.
     */
    private int findSlot(final int parent, final int child) {
        int found = -1;
        for (int i = 0; i < 200; ++i) {
            if (this.slotUsed[i] && this.parentSlot[i] == parent && this.parentChild[i] == child) {
                found = i;
                break;
            }
        }
        return found;
    }
    
    // Collects free attachment points; when types is given, only parts whose element type is listed
    private MultiTypeMap buildCandidates(final byte[] types) {
        final MultiTypeMap candidateBuffer = this.candidateBuffer;
        candidateBuffer.size = 0;
        int size = 0;
        for (int i = 0; i < 200; ++i) {
            if (this.slotUsed[i]) {
                final byte type = this.partType[i];
                final byte index = this.partIndex[i];
                // The per-block gene mapping tells collectMoves which gene supplies each kind of
                // attachment.
                PlantPart.collectMoves(this.moveBuffer, index, type, (byte)(-1), this.plantTypePerBlock());
                for (int j = 0; j < this.moveBuffer.size; ++j) {
                    final int[] candidate = (int[])this.moveBuffer.getObjectValues()[j];
                    // Points that already carry a child are skipped, so a candidate always targets
                    // an empty attachment point.
                    if (this.findSlot(i, candidate[1]) == -1) {
                        candidate[0] = i;
                        final PlantPart plantPart = PlantPart.instances[candidate[2]];
                        boolean accepted = types == null;
                        if (types != null) {
                            for (int k = 0; k < types.length; ++k) {
                                // The element type tested is column 4 of the partData row of the
                                // candidate's own part, not the parent's.
                                final byte[] ref = plantPart.getPartIndex((byte)candidate[3]);
                                if (plantPart.partData[ref[0]][ref[1]][4] == types[k]) {
                                    accepted = true;
                                    break;
                                }
                            }
                        }
                        if (accepted) {
                            candidateBuffer.put(size++, candidate);
                        }
                    }
                }
            }
        }
        return candidateBuffer;
    }

    /**
     * Maps nine block indices to genes. Blocks 0 to 3 and 8 take gene 0, block 4 gene 1, blocks 5
     * and 6 gene 2, and block 7 gene 3. A new array is returned on every call.
     */
    private byte[] plantTypePerBlock() {
        final byte[] buffer = new byte[9];
        buffer[0] = this.genes[0];
        buffer[1] = this.genes[0];
        buffer[2] = this.genes[0];
        buffer[3] = this.genes[0];
        buffer[4] = this.genes[1];
        buffer[5] = this.genes[2];
        buffer[6] = this.genes[2];
        buffer[7] = this.genes[3];
        buffer[8] = this.genes[0];
        return buffer;
    }
    
    // Finds parts that can be inserted between a stem and an already attached child
    private MultiTypeMap collectFruitCandidates() {
        final MultiTypeMap candidates = new MultiTypeMap((byte)3, (byte)5, 10);
        for (int i = 0; i < 200; ++i) {
            if (this.slotUsed[i]) {
                final byte index = this.partIndex[i];
                final PlantPart plantPart = PlantPart.instances[index];
                final byte type = this.partType[i];
                final byte transform = this.partTransform[i];
                final byte[] ref = plantPart.getPartIndex(type);
                final byte sprite = ref[0];
                final byte frame = ref[1];
                if (plantPart.partData[sprite][frame][4] == 0) {
                    for (byte point = 0; point < plantPart.frameSprites[sprite][frame].length; ++point) {
                        final int slot = this.findSlot(i, point);
                        if (slot != -1) {
                            final byte childIndex = this.partIndex[slot];
                            final PlantPart childPart = PlantPart.instances[childIndex];
                            final byte childType = this.partType[slot];
                            final byte childTransform = this.partTransform[slot];
                            final byte[] childRef = childPart.getPartIndex(childType);
                            final byte childSprite = childRef[0];
                            final byte childFrame = childRef[1];
                            if (childPart.partData[childSprite][childFrame][4] != 0) {
                                PlantPart.collectMoves(this.middleMoveBuffer, index, type, point, this.plantTypePerBlock());
                                for (int j = 0; j < this.middleMoveBuffer.size; ++j) {
                                    final int[] middle = (int[])this.middleMoveBuffer.getObjectValues()[j];
                                    final byte middleIndex = (byte)middle[2];
                                    final byte middleType = (byte)middle[3];
                                    final int middleTransform = middle[4];
                                    // The middle part's orientation in the plant is the parent's
                                    // transform composed with the middle's own through
                                    // Sprite.transformTable.
                                    final byte combined = Sprite.transformTable[transform][middleTransform];
                                    PlantPart.collectMoves(this.endMoveBuffer, middleIndex, middleType, (byte)(-1), this.plantTypePerBlock());
                                    for (int k = 0; k < this.endMoveBuffer.size; ++k) {
                                        final int[] end = (int[])this.endMoveBuffer.getObjectValues()[k];
                                        final int endPoint = end[1];
                                        final byte endTransform = Sprite.transformTable[combined][(byte)end[4]];
                                        // The end attachment must reproduce the child's existing
                                        // type and composed orientation, so after insertion the
                                        // child looks the same while hanging one level deeper.
                                        if (end[3] == childType && endTransform == childTransform) {
                                            final int[] entry = new int[6];
                                            entry[0] = i;
                                            entry[1] = point;
                                            entry[2] = middleIndex;
                                            entry[3] = middleType;
                                            entry[4] = middleTransform;
                                            entry[5] = endPoint;
                                            candidates.put(candidates.getFreeKey(), entry);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return candidates;
    }
    
    /**
     * Returns the lowest used slot with no parent, or -1 when there are no slot arrays or no root.
     */
    private int findRootSlot() {
        int root = -1;
        if (this.slotUsed != null) {
            for (int i = 0; i < this.slotUsed.length; ++i) {
                if (this.slotUsed[i] && this.parentSlot[i] == -1) {
                    root = i;
                    break;
                }
            }
        }
        return root;
    }
    
    // Computes part offsets by walking the tree breadth first from the root
    private void layoutParts() {
        this.queueLength = 0;
        if (this.computed != null) {
            for (int i = 0; i < this.computed.length; ++i) {
                this.computed[i] = false;
            }
        }
        final int rootSlot = this.findRootSlot();
        if (rootSlot == -1) {
            return;
        }
        this.queue[this.queueLength] = rootSlot;
        ++this.queueLength;
        // queueLength grows while this loop runs, which is what makes the scan breadth first.
        for (int j = 0; j < this.queueLength; ++j) {
            final int slot = this.queue[j];
            final int parent = this.parentSlot[slot];
            final byte point = (byte)this.parentChild[slot];
            final byte parentIndex = (parent == -1) ? -1 : this.partIndex[parent];
            PlantPart plantPart;
            if (parentIndex == -1) {
                plantPart = null;
            }
            else {
                plantPart = PlantPart.instances[parentIndex];
            }
            if (parent == -1) {
                this.computed[slot] = true;
                this.offsetX[slot] = 0;
                this.offsetY[slot] = 0;
            }
            else {
                final byte parentType = this.partType[parent];
                final byte parentTransform = this.partTransform[parent];
                final byte[] ref = plantPart.getPartIndex(parentType);
                final byte sprite = ref[0];
                final byte frame = ref[1];
                this.computed[slot] = true;
                // Transform 0 adds both terms. Transform 1 negates y, 2 negates x, and 3 negates
                // both, matching the drawRegion flips. Example: parent transform 2, parent offsetX
                // 20, point x 10 and anchor x 4 give 20 - (10 - 4) = 14.
                if (parentTransform == 0) {
                    this.offsetX[slot] = this.offsetX[parent] + plantPart.frameSprites[sprite][frame][point] - plantPart.spriteIds[sprite][frame];
                    this.offsetY[slot] = this.offsetY[parent] + plantPart.frameOffsets[sprite][frame][point] - plantPart.spriteOffsets[sprite][frame];
                }
                else if (parentTransform == 1) {
                    this.offsetX[slot] = this.offsetX[parent] + plantPart.frameSprites[sprite][frame][point] - plantPart.spriteIds[sprite][frame];
                    this.offsetY[slot] = this.offsetY[parent] - plantPart.frameOffsets[sprite][frame][point] + plantPart.spriteOffsets[sprite][frame];
                }
                else if (parentTransform == 2) {
                    this.offsetX[slot] = this.offsetX[parent] - (plantPart.frameSprites[sprite][frame][point] - plantPart.spriteIds[sprite][frame]);
                    this.offsetY[slot] = this.offsetY[parent] + plantPart.frameOffsets[sprite][frame][point] - plantPart.spriteOffsets[sprite][frame];
                }
                else if (parentTransform == 3) {
                    this.offsetX[slot] = this.offsetX[parent] - (plantPart.frameSprites[sprite][frame][point] - plantPart.spriteIds[sprite][frame]);
                    this.offsetY[slot] = this.offsetY[parent] - plantPart.frameOffsets[sprite][frame][point] + plantPart.spriteOffsets[sprite][frame];
                }
            }
            for (int k = 0; k < 200; ++k) {
                if (this.slotUsed[k] && this.parentSlot[k] == slot) {
                    this.queue[this.queueLength] = k;
                    ++this.queueLength;
                }
            }
        }
        this.layoutValid = true;
    }
    
    // True when a visible part lies outside the allowed view bounds
    private boolean needsRepositioning() {
        boolean outside = false;
        if (this.slotUsed != null) {
            for (int i = 0; i < 200; ++i) {
                if (this.slotUsed[i]) {
                    final int x = this.offsetX[i];
                    final int y = -this.offsetY[i];
                    final byte index = this.partIndex[i];
                    final byte type = this.partType[i];
                    final PlantPart plantPart = PlantPart.instances[index];
                    final byte[] ref = plantPart.getPartIndex(type);
                    final byte sprite = ref[0];
                    final byte frame = ref[1];
                    final int w = plantPart.partData[sprite][frame][2];
                    final int h = plantPart.partData[sprite][frame][3];
                    final int elementType = plantPart.partData[sprite][frame][4];
                    boolean visible = false;
                    for (int j = 0; j < this.visibleTypes.length; ++j) {
                        if (this.visibleTypes[j] == elementType) {
                            visible = true;
                            break;
                        }
                    }
                    if (visible) {
                        final int left = x;
                        final int right = x + w - 1;
                        final int top = y;
                        final int bottom = y + h - 1;
                        // With growthLimited each bound is arithmetically shifted right by one.
                        // Example: bounds -40, 40, 0, 120 become -20, 20, 0, 60.
                        int shift = this.growthLimited ? 1 : 0;
                        if (left < Plant.viewBounds[0] >> shift || right > Plant.viewBounds[1] >> shift || top < Plant.viewBounds[2] >> shift || bottom > Plant.viewBounds[3] >> shift) {
                            outside = true;
                        }
                    }
                }
            }
        }
        return outside;
    }
    
    /**
     * Dispatches on growStatus: status 1 draws sprout frame 0, status 2 draws the frame given by
     * stageCounter, status 3 draws the part tree, and status 0 draws nothing. Parts are painted at
     * (x, y) plus their layout offset.
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
        if (!this.layoutValid) {
            this.layoutParts();
        }
        if (this.growStatus == 1) {
            GamePlay.sproutSheet.frame = 0;
            GamePlay.sproutSheet.offsetX = x;
            GamePlay.sproutSheet.offsetY = y;
            GamePlay.sproutSheet.draw(graphics);
            return;
        }
        if (this.growStatus == 2) {
            GamePlay.sproutSheet.frame = this.stageCounter;
            GamePlay.sproutSheet.offsetX = x;
            GamePlay.sproutSheet.offsetY = y;
            GamePlay.sproutSheet.draw(graphics);
            return;
        }
        if (this.growStatus == 3) {
            // Layers 0 to 4 come from partData column 6. Painting lower layers first lets later
            // layers cover them, and findPartAt() tests in the opposite order to match.
            for (int layer = 0; layer < 5; ++layer) {
                for (int j = 0; j < this.slotUsed.length; ++j) {
                    if (this.slotUsed[j]) {
                        final byte index = this.partIndex[j];
                        final byte type = this.partType[j];
                        final byte transform = this.partTransform[j];
                        final PlantPart plantPart = PlantPart.instances[index];
                        final byte[] ref = plantPart.getPartIndex(type);
                        if (plantPart.partData[ref[0]][ref[1]][6] == layer) {
                            final int partX = plantPart.partData[ref[0]][ref[1]][0];
                            final int partY = plantPart.partData[ref[0]][ref[1]][1];
                            final int partWidth = plantPart.partData[ref[0]][ref[1]][2];
                            final int partHeight = plantPart.partData[ref[0]][ref[1]][3];
                            final short anchorX = plantPart.spriteIds[ref[0]][ref[1]];
                            final short anchorY = plantPart.spriteOffsets[ref[0]][ref[1]];
                            int drawX;
                            int drawY;
                            // The anchor is measured from the edge that ends up on the left or top
                            // after flipping. Example: width 20, anchorX 5 and transform 2 give
                            // drawX = offsetX - 14, so the mirrored anchor still lands on offsetX.
                            if (transform == 0) {
                                drawX = this.offsetX[j] - anchorX;
                                drawY = this.offsetY[j] - anchorY;
                            }
                            else if (transform == 1) {
                                drawX = this.offsetX[j] - anchorX;
                                drawY = this.offsetY[j] - partHeight + 1 + anchorY;
                            }
                            else if (transform == 2) {
                                drawX = this.offsetX[j] - (partWidth - 1 - anchorX);
                                drawY = this.offsetY[j] - anchorY;
                            }
                            else {
                                if (transform != 3) {
                                    throw new RuntimeException("Invalid transform.");
                                }
                                drawX = this.offsetX[j] - partWidth + 1 + anchorX;
                                drawY = this.offsetY[j] - partHeight + 1 + anchorY;
                            }
                            try {
                                // Anchor 0 is treated by MIDP as top-left, so drawX and drawY are
                                // the top-left corner of the region on screen.
                                graphics.drawRegion(Plant.plantSprites[ref[0]].image, partX, partY, partWidth, partHeight, transform, x + drawX, y + drawY, 0);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                System.out.println("spriteId = " + ref[0]);
                                for (int k = 0; k < Plant.plantSprites.length; ++k) {
                                    System.out.println("plantSprites[" + k + "] = " + Plant.plantSprites[k]);
                                    System.out.println("plantSprites[" + k + "].image = " + Plant.plantSprites[k].image);
                                }
                                final Image image = Plant.plantSprites[ref[0]].image;
                                System.out.println("Image size: " + image.getWidth() + "x" + image.getHeight());
                                System.out.println("partX = " + partX + ", partY = " + partY + ", partWidth = " + partWidth + ", partHeight = " + partHeight);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Performs one growth step and returns whether the plant changed. Status 1 becomes 2. Status 2
     * counts sprout frames and becomes 3 on the fourth call. Status 3 adds a single part. Any
     * other status throws.
     */
    private boolean grow() {
        boolean grown = false;
        // Runs only on the first call for this instance. It rewrites the shared cached template,
        // so every plant using the same figureName sees the compacted layout.
        if (this.figureName != null && this.sourcePlant == null) {
            System.out.println("Lazy \u0438\u043d\u0438\u0446\u0438\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f \u0440\u0430\u0441\u0442\u0435\u043d\u0438\u044f-\u044d\u043a\u0437\u0435\u043c\u043f\u043b\u044f\u0440\u0430.");
            this.sourcePlant = (Plant)AssetCache.getCached(this.figureName);
            final Plant sourcePlant = this.sourcePlant;
            sourcePlant.queueLength = 0;
            final int rootSlot = sourcePlant.findRootSlot();
            // Breadth-first walk of the template from its root using the template's own queue, so
            // queue positions list parents before children.
            sourcePlant.queue[sourcePlant.queueLength++] = rootSlot;
            for (int i = 0; i < sourcePlant.queueLength; ++i) {
                final int slot = sourcePlant.queue[i];
                for (int j = 0; j < 200; ++j) {
                    if (sourcePlant.slotUsed[j] && sourcePlant.parentSlot[j] == slot) {
                        sourcePlant.queue[sourcePlant.queueLength++] = j;
                    }
                }
            }
            // Rebuild the template with its parts stored in breadth-first order
            final Plant compacted = new Plant(sourcePlant.genes[0], sourcePlant.genes[1], sourcePlant.genes[2], sourcePlant.genes[3]);
            compacted.resetSlots();
            for (int k = 0; k < sourcePlant.queueLength; ++k) {
                final int slot = sourcePlant.queue[k];
                compacted.slotUsed[k] = sourcePlant.slotUsed[slot];
                compacted.partIndex[k] = sourcePlant.partIndex[slot];
                compacted.partType[k] = sourcePlant.partType[slot];
                compacted.partTransform[k] = sourcePlant.partTransform[slot];
                compacted.parentSlot[k] = sourcePlant.parentSlot[slot];
                compacted.parentChild[k] = sourcePlant.parentChild[slot];
                compacted.computed[k] = sourcePlant.computed[slot];
                compacted.offsetX[k] = sourcePlant.offsetX[slot];
                compacted.offsetY[k] = sourcePlant.offsetY[slot];
            }
            // Old slot numbers in parentSlot are replaced by their breadth-first position.
            // Example: if old slot 12 was visited third, a child pointing at 12 now points at 2.
            // The root's -1 matches no position and stays -1.
            for (int l = 0; l < 200; ++l) {
                for (int position = 0; position < sourcePlant.queueLength; ++position) {
                    if (compacted.parentSlot[l] == sourcePlant.queue[position]) {
                        compacted.parentSlot[l] = position;
                        break;
                    }
                }
            }
            // Copying back makes the template's slot order breadth first. syncFromSource() relies
            // on this, because it always copies the lowest missing slot, which guarantees the
            // parent is already present.
            copyState(compacted, sourcePlant);
            sourcePlant.layoutValid = false;
        }
        if (this.growStatus == 1) {
            grown = true;
            this.growStatus = 2;
            this.stageCounter = 0;
        }
        else if (this.growStatus == 2) {
            grown = true;
            ++this.stageCounter;
            // Example: stageCounter goes 1, 2, 3 over three calls, and the fourth call reaches 4
            // and switches to status 3.
            if (this.stageCounter > 3) {
                this.growStatus = 3;
                System.out.println("structureIndexUsed = " + this.slotUsed);
                this.resetSlots();
                System.out.println("structureIndexUsed = " + this.slotUsed);
                // The recursive call runs with status 3 and empty slots, so the first part is
                // planted in the same step.
                this.grow();
                System.out.println("structureIndexUsed = " + this.slotUsed);
            }
        }
        else {
            if (this.growStatus != 3) {
                throw new RuntimeException("Invalid plant grow status.");
            }
            final int rootSlot = this.findRootSlot();
            if (rootSlot == -1) {
                if (this.sourcePlant == null) {
                    // Without a template, the first part is the first type-8 part of gene 0, at
                    // slot 0 with no parent, randomly left as is or mirrored.
                    this.slotUsed[0] = true;
                    this.partIndex[0] = this.genes[0];
                    this.partType[0] = PlantPart.instances[this.partIndex[0]].findPartsByType((byte)8, (byte)(-1))[0];
                    this.partTransform[0] = (byte)((((GamePlay.random.nextInt() >>> 1) % 2 == 0) ? 0 : 2));
                    this.parentSlot[0] = -1;
                    this.parentChild[0] = -1;
                    this.seedCounts[0] = 0;
                    grown = true;
                }
                else {
                    grown = this.syncFromSource();
                }
            }
            else {
                final byte rootType = this.partType[rootSlot];
                final byte rootIndex = this.partIndex[rootSlot];
                final PlantPart rootPart = PlantPart.instances[rootIndex];
                final byte[] ref = rootPart.getPartIndex(rootType);
                final byte sprite = ref[0];
                final byte frame = ref[1];
                final PlantPart stemPart = PlantPart.instances[this.genes[0]];
                // While the root is still of element type 8, growth puts a gene-0 part of type 0
                // underneath it. The new part becomes the root, and the old root hangs from the
                // first point whose frameMasks column 8 is nonzero. The frame tested is found from
                // the root's sprite and frame but read from gene 0's PlantPart.
                if (stemPart.partData[sprite][frame][4] == 8) {
                    final int freeSlot = this.findFreeSlot();
                    if (freeSlot != -1) {
                        for (int length = stemPart.frameSprites[0][0].length, i = 0; i < length; ++i) {
                            if (stemPart.frameMasks[0][0][i][8] != 0) {
                                this.slotUsed[freeSlot] = true;
                                this.partIndex[freeSlot] = this.genes[0];
                                this.partType[freeSlot] = 0;
                                this.partTransform[freeSlot] = (byte)((((GamePlay.random.nextInt() >>> 1) % 2 == 0) ? 0 : 2));
                                this.parentSlot[freeSlot] = -1;
                                this.parentChild[freeSlot] = -1;
                                this.seedCounts[freeSlot] = 0;
                                this.parentSlot[rootSlot] = freeSlot;
                                this.parentChild[rootSlot] = i;
                                grown = true;
                                break;
                            }
                        }
                    }
                }
                else {
                    int freeSlot = this.findFreeSlot();
                    if (freeSlot != -1) {
                        MultiTypeMap fruitCandidates = null;
                        int missing = 0;
                        MultiTypeMap candidates;
                        // Free growth offers growTypes attachments plus insertions. A template
                        // plant offers flowerTypes attachments plus one entry per template slot
                        // still missing.
                        if (this.sourcePlant == null) {
                            candidates = this.buildCandidates(this.growTypes);
                            fruitCandidates = this.collectFruitCandidates();
                        }
                        else {
                            candidates = this.buildCandidates(this.flowerTypes);
                            missing = this.countMissingSlots();
                        }
                        // One random number picks across all three pools in order. Example: 5
                        // attachments and 3 insertions give total 8, and choice 6 takes insertion
                        // 6 - 5 = 1. With a template, 2 attachments and 4 missing slots send
                        // choices 2 to 5 to syncFromSource().
                        final int total = candidates.size + missing + ((fruitCandidates == null) ? 0 : fruitCandidates.size);
                        // When total is 0 nothing is added and grown stays false.
                        int choice = (total > 0) ? ((GamePlay.random.nextInt() >>> 1) % total) : -1;
                        long[] timer = null;
                        if (choice >= 0) {
                            if (choice < candidates.size) {
                                int[] candidate = null;
                                if (candidates.size > 0) {
                                    candidate = (int[])candidates.getObjectValues()[choice];
                                }
                                if (candidate != null) {
                                    final PlantPart plantPart = PlantPart.instances[candidate[2]];
                                    final byte[] candidateRef = plantPart.getPartIndex((byte)candidate[3]);
                                    final int elementType = plantPart.partData[candidateRef[0]][candidateRef[1]][4];
                                    boolean visible = false;
                                    for (int j = 0; j < this.visibleTypes.length; ++j) {
                                        if (this.visibleTypes[j] == elementType) {
                                            visible = true;
                                            break;
                                        }
                                    }
                                    boolean blocked = false;
                                    if (visible) {
                                        // The state is saved before a visible part goes in, so the
                                        // step can be undone if it breaks the bounds.
                                        copyState(this, Plant.blankPlant);
                                        // Expired blocks on this point are removed as they are met
                                        // (stepping k back after each removal). An unexpired one
                                        // blocks the step.
                                        for (int k = 0; k < this.timers.size; ++k) {
                                            final long[] entry = (long[])this.timers.getObjectValues()[k];
                                            if (entry[0] == candidate[0] && entry[1] == candidate[1]) {
                                                if (this.currentTime < entry[2]) {
                                                    blocked = true;
                                                    break;
                                                }
                                                this.timers.removeKey(this.timers.getIntKeys()[k]);
                                                --k;
                                            }
                                        }
                                    }
                                    if (!blocked) {
                                        this.slotUsed[freeSlot] = true;
                                        this.partIndex[freeSlot] = (byte)candidate[2];
                                        this.partType[freeSlot] = (byte)candidate[3];
                                        final byte parentTransform = this.partTransform[candidate[0]];
                                        final int transform = candidate[4];
                                        final byte combined = Sprite.transformTable[parentTransform][transform];
                                        this.partTransform[freeSlot] = combined;
                                        this.parentSlot[freeSlot] = candidate[0];
                                        this.parentChild[freeSlot] = candidate[1];
                                        this.seedCounts[freeSlot] = 0;
                                        // The one-day block is only stored if the step is rolled
                                        // back. A successful attachment leaves the point
                                        // unblocked, while a point that broke the bounds is
                                        // refused for a day.
                                        timer = new long[] { candidate[0], candidate[1], this.currentTime + 86400000L };
                                        grown = true;
                                    }
                                }
                            }
                            else if (this.sourcePlant == null) {
                                int[] candidate = null;
                                if (fruitCandidates.size > 0) {
                                    candidate = (int[])fruitCandidates.getObjectValues()[choice - candidates.size];
                                }
                                if (candidate != null) {
                                    final int parent = candidate[0];
                                    final int point = candidate[1];
                                    final byte index = (byte)candidate[2];
                                    final byte type = (byte)candidate[3];
                                    final byte transform = (byte)candidate[4];
                                    final byte endPoint = (byte)candidate[5];
                                    final PlantPart plantPart = PlantPart.instances[index];
                                    final byte[] candidateRef = plantPart.getPartIndex(type);
                                    final int elementType = plantPart.partData[candidateRef[0]][candidateRef[1]][4];
                                    boolean visible = false;
                                    for (int l = 0; l < this.visibleTypes.length; ++l) {
                                        if (this.visibleTypes[l] == elementType) {
                                            visible = true;
                                            break;
                                        }
                                    }
                                    boolean blocked = false;
                                    if (visible) {
                                        copyState(this, Plant.blankPlant);
                                        for (int k = 0; k < this.timers.size; ++k) {
                                            final long[] entry = (long[])this.timers.getObjectValues()[k];
                                            if (entry[0] == parent && entry[1] == point) {
                                                if (this.currentTime < entry[2]) {
                                                    blocked = true;
                                                    break;
                                                }
                                                this.timers.removeKey(this.timers.getIntKeys()[k]);
                                                --k;
                                            }
                                        }
                                    }
                                    if (!blocked) {
                                        final int child = this.findSlot(parent, point);
                                        final byte parentTransform = this.partTransform[parent];
                                        this.slotUsed[freeSlot] = true;
                                        this.partIndex[freeSlot] = index;
                                        this.partType[freeSlot] = type;
                                        this.partTransform[freeSlot] = Sprite.transformTable[parentTransform][transform];
                                        this.parentSlot[freeSlot] = parent;
                                        this.parentChild[freeSlot] = point;
                                        this.seedCounts[freeSlot] = 0;
                                        // The existing child is moved under the new middle part at
                                        // the middle's end point, which keeps the tree connected.
                                        this.parentSlot[child] = freeSlot;
                                        this.parentChild[child] = endPoint;
                                        timer = new long[] { this.parentSlot[freeSlot], this.parentChild[freeSlot], this.currentTime + 86400000L };
                                        grown = true;
                                    }
                                }
                            }
                            else {
                                // A template copy always takes a snapshot first, because any
                                // copied part may push the plant out of bounds.
                                copyState(this, Plant.blankPlant);
                                grown = this.syncFromSource();
                            }
                            if (grown) {
                                // Offsets are recomputed right away because needsRepositioning()
                                // reads them.
                                this.layoutParts();
                                // Undo the step when the plant would leave the view
                                if (this.needsRepositioning()) {
                                    // The undo restores the slot arrays only. timers are untouched
                                    // apart from the new block, so earlier expired entries stay
                                    // removed.
                                    copyState(Plant.blankPlant, this);
                                    if (timer != null) {
                                        this.timers.put(this.timers.getFreeKey(), timer);
                                    }
                                    grown = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Forces draw() to lay the tree out again even though layoutParts() may have just run.
        if (grown) {
            this.layoutValid = false;
        }
        return grown;
    }
    
    /**
     * Replaces this plant's genes with a shuffle of both plants' distinct types when exactly four
     * values result. Returns false and keeps the genes when there are more than four.
     */
    public final boolean crossBreed(final Plant plant) {
        boolean crossed = false;
        byte[] ownTypes = this.getPartTypes();
        byte[] otherTypes = plant.getPartTypes();
        // Single-type lists are doubled until four values exist. Example: own {2} and other {5}
        // become {2, 2}, then other becomes {5, 5}, giving pool {2, 2, 5, 5}. Own {2} and other
        // {5, 6} give {2, 2, 5, 6}.
        while (ownTypes.length + otherTypes.length < 4) {
            if (ownTypes.length == 1) {
                ownTypes = new byte[] { ownTypes[0], ownTypes[0] };
            }
            else {
                if (otherTypes.length != 1) {
                    throw new RuntimeException("Cross logic fatal error (<4).");
                }
                otherTypes = new byte[] { otherTypes[0], otherTypes[0] };
            }
        }
        final byte[] pool = new byte[ownTypes.length + otherTypes.length];
        for (int i = 0; i < pool.length; ++i) {
            pool[i] = ((i < ownTypes.length) ? ownTypes[i] : otherTypes[i - ownTypes.length]);
        }
        if (pool.length == 4) {
            final byte[] shuffled = new byte[4];
            final boolean[] taken = new boolean[4];
            for (byte b = 0; b < 4; ++b) {
                taken[b] = false;
            }
            byte count = 0;
            // Rejection sampling: indices already taken are redrawn, so the result is a uniformly
            // random permutation of the pool.
            while (count < 4) {
                int pick;
                do {
                    pick = (GamePlay.random.nextInt() >>> 1) % 4;
                } while (taken[pick]);
                taken[pick] = true;
                shuffled[count++] = pool[pick];
            }
            for (byte b = 0; b < 4; ++b) {
                this.genes[b] = shuffled[b];
            }
            crossed = true;
        }
        return crossed;
    }
    
    /**
     * Returns the distinct gene values in ascending order. Example: genes {3, 1, 3, 7} give {1, 3,
     * 7}. Genes must be 0..8, because -1 throws and larger values overflow the nine-entry flag
     * array.
     */
    public final byte[] getPartTypes() {
        final boolean[] present = new boolean[9];
        for (byte b = 0; b < present.length; ++b) {
            present[b] = false;
        }
        for (byte b = 0; b < 4; ++b) {
            if (this.genes[b] == -1) {
                throw new RuntimeException("Invalid plant attributes.");
            }
            present[this.genes[b]] = true;
        }
        byte count = 0;
        for (byte b = 0; b < present.length; ++b) {
            if (present[b]) {
                ++count;
            }
        }
        final byte[] types = new byte[count];
        byte position = 0;
        for (byte b = 0; b < present.length; ++b) {
            if (present[b]) {
                types[position++] = b;
            }
        }
        return types;
    }
    
    /**
     * Integer average of GameData.mapIds over the distinct types. Example: values 10 and 15 give
     * 12.
     */
    public final long getBaseValue() {
        final byte[] partTypes = this.getPartTypes();
        long sum = 0L;
        for (int i = 0; i < partTypes.length; ++i) {
            sum += GameData.mapIds.getValueInt(partTypes[i]);
        }
        return sum / partTypes.length;
    }
    
    /**
     * wiltedSince is 0 unless the plant has wilted.
     */
    public final boolean hasWiltedFlag() {
        return this.wiltedSince != 0L;
    }
    
    /**
     * Subtracts delta from every stored time of each mounted plant and from all 200 basket times.
     * updateAll then sees delta more elapsed time.
     */
    public static void advanceAll(final long delta) {
        for (byte b = 0; b < GamePlay.garden.units.length; ++b) {
            final Plant mount = GamePlay.garden.units[b].getMount();
            if (mount != null) {
                mount.shiftTimes(delta);
            }
        }
        for (int i = 0; i < 200; ++i) {
            GamePlay.basketTime[i] -= delta;
        }
    }
    
    /**
     * Durations such as nextEventTime are not shifted; only timestamps are.
     */
    public final void shiftTimes(final long delta) {
        this.plantedTime -= delta;
        this.currentTime -= delta;
        this.phaseStart -= delta;
        this.growthClock -= delta;
        this.stageStart -= delta;
        this.stageClock -= delta;
        // A wiltedSince of 0 means not wilted, so it is left as 0 rather than shifted to a
        // negative time.
        if (this.wiltedSince != 0L) {
            this.wiltedSince -= delta;
        }
        this.healthTick -= delta;
        this.energyTick -= delta;
        this.lastEventTime -= delta;
        for (int i = 0; i < this.parts.size; ++i) {
            final byte key = this.parts.getByteKeys()[i];
            final Item item = (Item)this.parts.getValueObject(key);
            // Part items of itemType 6 with a zero value are left at zero.
            if (item.itemType == 6 && item.value != 0L) {
                item.value -= delta;
            }
        }
        for (int j = 0; j < this.timers.size; ++j) {
            final long[] entry = (long[])this.timers.getObjectValues()[j];
            entry[2] -= delta;
        }
    }
    
    /**
     * Maps the nutrient percent to a text sprite: 0 gets its own entry, then one entry per
     * 20-point band. A value outside 0..100 returns null.
     */
    public final FontText getHealthLabel() {
        FontText textLine = null;
        final short nutrientPercent = this.getNutrientPercent();
        if (nutrientPercent == 0) {
            textLine = GameController.getSprite(402);
        }
        else if (nutrientPercent <= 20 && nutrientPercent > 0) {
            textLine = GameController.getSprite(80);
        }
        else if (nutrientPercent <= 40 && nutrientPercent > 20) {
            textLine = GameController.getSprite(81);
        }
        else if (nutrientPercent <= 60 && nutrientPercent > 40) {
            textLine = GameController.getSprite(82);
        }
        else if (nutrientPercent <= 80 && nutrientPercent > 60) {
            textLine = GameController.getSprite(83);
        }
        else if (nutrientPercent <= 100 && nutrientPercent > 80) {
            textLine = GameController.getSprite(84);
        }
        return textLine;
    }
    
    /**
     * Scales health by computeHealth(). Example: health 80 and score 50 give 40. Integer division
     * can give 0 for a live plant, so any positive health reports at least 1.
     */
    public final short getNutrientPercent() {
        short percent = (short)(this.health * this.computeHealth() / 100);
        if (percent <= 0 && this.health > 0) {
            percent = 1;
        }
        return percent;
    }
    
    /**
     * Weighted score out of 100. The mood and fertilizer parts carry weight 50 each, and the
     * variant, pest and disease parts weight 1 each. With every part at 100 the numerator is
     * 1030000, and dividing by 10300 gives 100.
     */
    private int computeHealth() {
        final short moodPercent = this.getMoodPercent();
        int variantScore = 0;
        // Peaks at mood 50 and falls off on both sides. Example: mood 50 gives 100, mood 25 gives
        // 50, mood 80 gives (100 - 80) * 2 = 40.
        final int moodScore = (moodPercent >= 50) ? (100 - moodPercent << 1) : (moodPercent << 1);
        if (GamePlay.garden.findSelectedFor(this).getParent().variant == this.getPrimaryType()) {
            variantScore = 100;
        }
        int fertilizerScore = 0;
        if (GamePlay.garden.findSelectedFor(this).getParent().bonusB > 0) {
            fertilizerScore = 100;
        }
        int pestScore = 0;
        if (!this.hasPestAttribute() || (this.hasPestAttribute() && EmptyItem.hasStock13())) {
            pestScore = 100;
        }
        int diseaseScore = 0;
        if (!this.hasDiseaseAttribute() || (this.hasDiseaseAttribute() && EmptyItem.hasStock12())) {
            diseaseScore = 100;
        }
        return 100 * (50 * moodScore + variantScore + 50 * fertilizerScore + pestScore + diseaseScore) / 10300;
    }
    
    /**
     * True when any gene has a nonzero plantFirstFlags entry.
     */
    private boolean hasPestAttribute() {
        boolean found = false;
        for (byte b = 0; b < 4; ++b) {
            found |= (GameData.plantFirstFlags.getValueByte(this.genes[b]) != 0);
        }
        return found;
    }
    
    /**
     * True when any gene has a nonzero plantSecondFlags entry.
     */
    private boolean hasDiseaseAttribute() {
        boolean found = false;
        for (byte b = 0; b < 4; ++b) {
            found |= (GameData.plantSecondFlags.getValueByte(this.genes[b]) != 0);
        }
        return found;
    }
    
    /**
     * Piecewise linear in the selected item's damage percent, reaching 50 at the average
     * tolerance. Example: tolerance 40 and damage 20 give 50 * 20 / 40 = 25. Damage 70 gives 100 -
     * 30 * 50 / 60 = 75.
     */
    public final short getMoodPercent() {
        final Item item = GamePlay.garden.findSelectedFor(this);
        short mood;
        if (item.getDamagePercent() < this.getAverageTolerance()) {
            mood = (short)(50 * item.getDamagePercent() / this.getAverageTolerance());
        }
        else {
            mood = (short)(100 - (100 - item.getDamagePercent()) * 50 / (100 - this.getAverageTolerance()));
        }
        return mood;
    }
    
    /**
     * Averages over all four genes, duplicates included, unlike getAverageDifficulty(), which
     * averages distinct types.
     */
    public final short getAverageTolerance() {
        short sum = 0;
        for (byte b = 0; b < 4; ++b) {
            sum += GameData.plantRates.getValueByte(this.genes[b]);
        }
        return (short)(sum / 4);
    }
    
    /**
     * A single-type plant takes its plantThirdFlags entry; a mixed plant reports 2.
     */
    private byte getPrimaryType() {
        final byte[] partTypes = this.getPartTypes();
        byte primary;
        if (partTypes.length == 1) {
            primary = GameData.plantThirdFlags.getValueByte(partTypes[0]);
        }
        else {
            primary = 2;
        }
        return primary;
    }
    
    /**
     * Ten yield points map to 100 percent, and the value is capped there. Example: yield 7 gives
     * 70.
     */
    public final short getQualityPercent() {
        short percent = (short)(this.getYield() * 100 / 10);
        if (percent > 100) {
            percent = 100;
        }
        return percent;
    }
    
    /**
     * Water stored in the parent item divided by a day's worth of water need.
     */
    public final short getYield() {
        return (short)(GamePlay.garden.findSelectedFor(this).getParent().bonusB / (24L * this.getWaterNeed()));
    }
    
    /**
     * Starts at three points and loses one each for untreated pest, untreated disease and a
     * variant mismatch. Example: untreated pest plus a mismatch leaves 1, which returns 33.
     */
    public final short getScore() {
        short score = 3;
        if (this.hasPestAttribute() && !EmptyItem.hasStock13()) {
            score = 2;
        }
        if (this.hasDiseaseAttribute() && !EmptyItem.hasStock12()) {
            --score;
        }
        final Item item = GamePlay.garden.findSelectedFor(this);
        if (item != null && this.getPrimaryType() != item.getParent().variant) {
            --score;
        }
        return (short)(score * 100 / 3);
    }
    
    /**
     * Returns false only when the pest attribute is present and EmptyItem.hasStock13() is false.
     */
    private boolean isNotWetEnough() {
        boolean result = true;
        if (this.hasPestAttribute() && !EmptyItem.hasStock13()) {
            result = false;
        }
        return result;
    }
    
    /**
     * True when no item is selected for the plant or its parent's variant equals getPrimaryType().
     */
    public final boolean matchesPrimaryType() {
        boolean matches = true;
        final Item item = GamePlay.garden.findSelectedFor(this);
        if (item != null && this.getPrimaryType() != item.getParent().variant) {
            matches = false;
        }
        return matches;
    }
    
    /**
     * Example: factor 10, gene average 8 and 20 used slots give 10 * 8 * 11500 / 100000 = 9.
     * Attribute 1 halves that. Each extra slot adds 0.75 percent to the base.
     */
    public final short getWaterNeed() {
        final byte factor = Plant.waterFactors[this.lifeStage];
        int sum = 0;
        for (byte b = 0; b < 4; ++b) {
            sum += GameData.plantSmallCounts.getValueByte(this.genes[b]);
        }
        short need = (short)(factor * (sum / 4) * (75 * this.countUsedSlots() + 10000) / 100000);
        if (this.hasAttribute((byte)1)) {
            need /= 2;
        }
        return need;
    }
    
    /**
     * Same shape as getWaterNeed(), but based on the average difficulty of distinct types, and
     * halved by attribute 0.
     */
    private short getConsumptionWater() {
        short consumption = (short)(Plant.waterFactors[this.lifeStage] * this.getAverageDifficulty() * (75 * this.countUsedSlots() + 10000) / 100000);
        if (this.hasAttribute((byte)0)) {
            consumption >>= 1;
        }
        System.out.println("getConsumptionWater = " + consumption);
        return consumption;
    }
    
    /**
     * Whole days since planting, truncated. Example: 36 hours gives 1.
     */
    public final int getAgeDays() {
        return (int)((Midlet.lastFrameTime - this.plantedTime) / 86400000L);
    }
    
    /**
     * Rebuilt only when the day count changes, so repeated calls within a day return the same
     * object.
     */
    public final FontText getAgeLabel() {
        if (this.ageLabel == null || this.getAgeDays() != this.cachedAge) {
            this.cachedAge = this.getAgeDays();
            this.ageLabel = new FontText("");
            this.ageLabel.append(GameController.getSprite(431));
            this.ageLabel.append(new FontText(": " + this.cachedAge + " "));
            this.ageLabel.append(GameController.getSprite(40));
        }
        return this.ageLabel;
    }
    
    /**
     * Builds the description text and hands it to Item.setIcon(). A mixed plant also lists each
     * type's name. Difficulty and tolerance are shown as banded labels, and the total growth time
     * in days.
     */
    public final void buildInfoText() {
        FontText text = new FontText("");
        if (this.isUpgraded()) {
            text.append(GameController.getSprite(212));
            text.append(new FontText(" ^"));
            text.append(this.getLabel());
            text.append(new FontText(": "));
            text.append(this.getLabel());
        }
        else {
            text.append(GameController.getSprite(211));
            text.append(new FontText(" ^"));
            text.append(this.getLabel());
        }
        if (this.isUpgraded()) {
            text.append(new FontText(" ^^"));
            text.append(GameController.getSprite(213));
            text.append(new FontText(": " + this.getAgeDays() + " "));
            text.append(GameController.getSprite(40));
        }
        final byte[] partTypes = this.getPartTypes();
        if (this.getPartTypes().length > 1) {
            if (this.isUpgraded()) {
                text.append(new FontText(" ^^"));
                text.append(GameController.getSprite(316));
                text.append(new FontText(":"));
                for (byte b = 0; b < partTypes.length; ++b) {
                    text.append(new FontText(" ^-"));
                    text.append(GameController.getSprite(GameData.treeStages.getValueInt(partTypes[b])));
                }
            }
            else {
                text.append(new FontText(" ^^"));
                text.append(GameController.getSprite(317));
                text.append(new FontText(":"));
                for (byte b = 0; b < partTypes.length; ++b) {
                    text.append(new FontText(" ^-"));
                    text.append(GameController.getSprite(GameData.treeStages.getValueInt(partTypes[b])));
                }
            }
        }
        text.append(new FontText(" ^^"));
        text.append(GameController.getSprite(214));
        text.append(new FontText(":"));
        text.append(new FontText(" ^"));
        text.append(GameController.getSprite(215));
        text.append(new FontText(": "));
        final short averageDifficulty = this.getAverageDifficulty();
        // Difficulty bands are 2-3, 4-5, 6-7 and 8; any other value appends no label.
        if (averageDifficulty >= 2 && averageDifficulty <= 3) {
            text.append(GameController.getSprite(300));
        }
        else if (averageDifficulty >= 4 && averageDifficulty <= 5) {
            text.append(GameController.getSprite(301));
        }
        else if (averageDifficulty >= 6 && averageDifficulty <= 7) {
            text.append(GameController.getSprite(302));
        }
        else if (averageDifficulty == 8) {
            text.append(GameController.getSprite(303));
        }
        text.append(new FontText(", "));
        text.append(GameController.getSprite(217));
        text.append(new FontText(": "));
        final short averageTolerance = this.getAverageTolerance();
        // Tolerance bands split 0..100. Values outside that range append no label.
        if (averageTolerance >= 0 && averageTolerance <= 30) {
            text.append(GameController.getSprite(304));
        }
        else if (averageTolerance >= 31 && averageTolerance <= 40) {
            text.append(GameController.getSprite(305));
        }
        else if (averageTolerance >= 41 && averageTolerance <= 60) {
            text.append(GameController.getSprite(306));
        }
        else if (averageTolerance >= 61 && averageTolerance <= 70) {
            text.append(GameController.getSprite(307));
        }
        else if (averageTolerance >= 71 && averageTolerance <= 100) {
            text.append(GameController.getSprite(308));
        }
        text.append(new FontText("."));
        text.append(new FontText(" ^^"));
        text.append(GameController.getSprite(219));
        text.append(new FontText(" "));
        text.append(GameController.getSprite(GameData.leafStages.getValueInt(this.getPrimaryType())));
        text.append(new FontText("."));
        text.append(new FontText(" ^^"));
        text.append(GameController.getSprite(310));
        text.append(new FontText(": "));
        text.append(GameController.getSprite(314));
        text.append(new FontText("."));
        text.append(new FontText(" ^^"));
        text.append(GameController.getSprite(311));
        text.append(new FontText(": "));
        if (this.hasPestAttribute()) {
            text.append(GameController.getSprite(314));
        }
        else {
            text.append(GameController.getSprite(313));
        }
        text.append(new FontText("."));
        text.append(new FontText(" ^^"));
        text.append(GameController.getSprite(312));
        text.append(new FontText(": "));
        if (this.hasDiseaseAttribute()) {
            text.append(GameController.getSprite(314));
        }
        else {
            text.append(GameController.getSprite(313));
        }
        text.append(new FontText("."));
        text.append(new FontText(" ^^"));
        text.append(GameController.getSprite(315));
        text.append(new FontText(" " + this.getTotalDays() + " "));
        text.append(GameController.getSprite(40));
        super.setIcon(text);
    }
    
    /**
     * Stages 1 to 3 summed in milliseconds, then converted to whole days. Example: 24, 48 and 96
     * hours give 168 hours, which is 7.
     */
    private long getTotalDays() {
        return (this.getStageDuration((short)1) + this.getStageDuration((short)2) + this.getStageDuration((short)3)) / 3600000L / 24L;
    }
    
    /**
     * Integer average of plantLargeCounts over the distinct types.
     */
    private short getAverageDifficulty() {
        final byte[] partTypes = this.getPartTypes();
        short sum = 0;
        for (byte b = 0; b < partTypes.length; ++b) {
            sum += GameData.plantLargeCounts.getValueByte(partTypes[b]);
        }
        return (short)(sum / partTypes.length);
    }
    
    /**
     * Averages the stage's hour value from plantStats over the distinct types, applies modifiers
     * when an item is selected, and returns milliseconds.
     */
    private long getStageDuration(final short stage) {
        final byte[] partTypes = this.getPartTypes();
        long sum = 0L;
        for (byte b = 0; b < partTypes.length; ++b) {
            sum += ((long[])GameData.plantStats.getValueObject(partTypes[b]))[stage];
        }
        long duration = sum / partTypes.length;
        final Item item = GamePlay.garden.findSelectedFor(this);
        if (item != null) {
            final short damagePercent = item.getDamagePercent();
            final short averageTolerance = this.getAverageTolerance();
            // Each penalty stretches the duration by 4/3. Example: 30 hours with untreated pest
            // becomes 40, and untreated disease on top makes it 53.
            if (!this.isNotWetEnough()) {
                duration = (duration << 2) / 3L;
            }
            int diseaseOk = 1;
            if (this.hasDiseaseAttribute() && !EmptyItem.hasStock12()) {
                diseaseOk = 0;
            }
            if (diseaseOk == 0) {
                duration = (duration << 2) / 3L;
            }
            if (!this.matchesPrimaryType()) {
                duration = (duration << 2) / 3L;
            }
            // For stages 3 and 5, damage in (1.1T, 1.2T] shortens the duration by 10/11 and damage
            // in [0.8T, 0.9T) lengthens it by 10/9. Example: with T = 50, damage 58 shortens and
            // damage 42 lengthens.
            if (stage == 3 || stage == 5) {
                if (damagePercent > averageTolerance * 11 / 10 && damagePercent <= averageTolerance * 12 / 10) {
                    duration = duration * 10L / 11L;
                }
                if (damagePercent >= averageTolerance * 8 / 10 && damagePercent < averageTolerance * 9 / 10) {
                    duration = duration * 10L / 9L;
                }
            }
            if (stage == 3 && this.hasAttributeFlag((byte)0)) {
                duration = duration * 3L / 4L;
            }
            if (stage == 5 && this.hasAttributeFlag((byte)1)) {
                duration = duration * 3L / 2L;
            }
        }
        return duration * 3600000L;
    }
    
    /**
     * Field order here must match readFrom() exactly, since the stream carries no tags.
     */
    public final void writeTo(final DataOutputStream dataOutputStream) throws IOException {
        super.writeTo(dataOutputStream);
        dataOutputStream.writeByte(this.growStatus);
        dataOutputStream.writeByte(this.lifeStage);
        dataOutputStream.writeLong(this.plantedTime);
        dataOutputStream.writeLong(this.wiltedSince);
        dataOutputStream.writeLong(this.currentTime);
        dataOutputStream.writeLong(this.stageStart);
        dataOutputStream.writeLong(this.stageClock);
        dataOutputStream.writeLong(this.phaseStart);
        dataOutputStream.writeLong(this.growthClock);
        dataOutputStream.writeShort(this.health);
        dataOutputStream.writeLong(this.healthTick);
        dataOutputStream.writeShort(this.energy);
        dataOutputStream.writeLong(this.energyTick);
        Inventory.save(dataOutputStream, this.parts);
        dataOutputStream.writeByte(this.phraseSet);
        dataOutputStream.writeByte(this.stageCounter);
        dataOutputStream.writeLong(this.totalEnergy);
        dataOutputStream.writeLong(this.lastCheck);
        dataOutputStream.writeBoolean(this.warned60);
        dataOutputStream.writeBoolean(this.warned40);
        dataOutputStream.writeBoolean(this.warned20);
        dataOutputStream.writeLong(this.nextEventTime);
        dataOutputStream.writeLong(this.lastEventTime);
        dataOutputStream.writeBoolean(this.deadFlag);
        dataOutputStream.writeBoolean(this.diseased);
        // -1 is written when there are no slot arrays, so the reader's loop runs zero times.
        final int slotCount = (this.slotUsed == null) ? -1 : this.slotUsed.length;
        dataOutputStream.writeInt(slotCount);
        for (int i = 0; i < slotCount; ++i) {
            dataOutputStream.writeBoolean(this.slotUsed[i]);
            dataOutputStream.writeByte(this.partIndex[i]);
            dataOutputStream.writeByte(this.partType[i]);
            dataOutputStream.writeByte(this.partTransform[i]);
            dataOutputStream.writeInt(this.parentSlot[i]);
            dataOutputStream.writeInt(this.parentChild[i]);
            dataOutputStream.writeByte(this.seedCounts[i]);
            dataOutputStream.writeBoolean(this.fruitSet[i]);
            dataOutputStream.writeInt(this.fruitSlots[i]);
        }
        dataOutputStream.writeInt(this.timers.size);
        for (int j = 0; j < this.timers.size; ++j) {
            final long[] entry = (long[])this.timers.getObjectValues()[j];
            dataOutputStream.writeLong(entry[0]);
            dataOutputStream.writeLong(entry[1]);
            dataOutputStream.writeLong(entry[2]);
        }
        Actions.writeString(dataOutputStream, this.figureName);
    }
    
    public final void readFrom(final DataInputStream dataInputStream) throws IOException {
        super.readFrom(dataInputStream);
        this.growStatus = dataInputStream.readByte();
        // Slot arrays are allocated only when the saved status is 3.
        if (this.growStatus == 3) {
            this.resetSlots();
        }
        this.lifeStage = dataInputStream.readByte();
        this.plantedTime = dataInputStream.readLong();
        this.wiltedSince = dataInputStream.readLong();
        this.currentTime = dataInputStream.readLong();
        this.stageStart = dataInputStream.readLong();
        this.stageClock = dataInputStream.readLong();
        this.phaseStart = dataInputStream.readLong();
        this.growthClock = dataInputStream.readLong();
        this.health = dataInputStream.readShort();
        this.healthTick = dataInputStream.readLong();
        this.energy = dataInputStream.readShort();
        this.energyTick = dataInputStream.readLong();
        this.parts = Inventory.readItems(dataInputStream);
        this.phraseSet = dataInputStream.readByte();
        this.stageCounter = dataInputStream.readByte();
        this.totalEnergy = dataInputStream.readLong();
        this.lastCheck = dataInputStream.readLong();
        this.warned60 = dataInputStream.readBoolean();
        this.warned40 = dataInputStream.readBoolean();
        this.warned20 = dataInputStream.readBoolean();
        this.nextEventTime = dataInputStream.readLong();
        this.lastEventTime = dataInputStream.readLong();
        this.deadFlag = dataInputStream.readBoolean();
        this.diseased = dataInputStream.readBoolean();
        final int slotCount = dataInputStream.readInt();
        for (int i = 0; i < slotCount; ++i) {
            this.slotUsed[i] = dataInputStream.readBoolean();
            this.partIndex[i] = dataInputStream.readByte();
            this.partType[i] = dataInputStream.readByte();
            this.partTransform[i] = dataInputStream.readByte();
            this.parentSlot[i] = dataInputStream.readInt();
            this.parentChild[i] = dataInputStream.readInt();
            this.seedCounts[i] = dataInputStream.readByte();
            this.fruitSet[i] = dataInputStream.readBoolean();
            this.fruitSlots[i] = dataInputStream.readInt();
        }
        final int timerCount = dataInputStream.readInt();
        // Clearing size drops any existing timers before the saved ones are added.
        this.timers.size = 0;
        for (int i = 0; i < timerCount; ++i) {
            final long[] entry = { dataInputStream.readLong(), dataInputStream.readLong(), dataInputStream.readLong() };
            this.timers.put(this.timers.getFreeKey(), entry);
        }
        this.figureName = Actions.readString(dataInputStream);
    }
    
    /**
     * Counts live entries in the fruit list.
     */
    public final int countFruitSlots() {
        int count = 0;
        for (int i = 0; i < this.fruitSet.length; ++i) {
            if (this.fruitSet[i]) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Counts fruit-list slots whose part has the given element type, in any state.
     */
    private int countFruitOfType(final byte elementType) {
        int count = 0;
        for (int i = 0; i < this.fruitSet.length; ++i) {
            if (this.fruitSet[i]) {
                final int slot = this.fruitSlots[i];
                final byte index = this.partIndex[slot];
                final PlantPart plantPart = PlantPart.instances[index];
                final byte[] ref = plantPart.getPartIndex(this.partType[slot]);
                if ((byte)plantPart.partData[ref[0]][ref[1]][4] == elementType) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    // Removes a part with all its descendants and blocks its attachment point for a week
    public final void removeSlot(final int slot) {
        final int parent = this.parentSlot[slot];
        final int point = this.parentChild[slot];
        this.queueLength = 0;
        this.queue[this.queueLength++] = slot;
        for (int i = 0; i < this.queueLength; ++i) {
            final int current = this.queue[i];
            for (int j = 0; j < 200; ++j) {
                if (this.slotUsed[j] && this.parentSlot[j] == current) {
                    this.queue[this.queueLength++] = j;
                }
            }
        }
        for (int k = 0; k < this.queueLength; ++k) {
            final int removed = this.queue[k];
            this.slotUsed[removed] = false;
            this.seedCounts[removed] = 0;
            for (int l = 0; l < this.fruitSlots.length; ++l) {
                if (this.fruitSet[l] && this.fruitSlots[l] == removed) {
                    this.fruitSet[l] = false;
                    break;
                }
            }
        }
        for (int t = 0; t < this.timers.size; ++t) {
            final long[] entry = (long[])this.timers.getObjectValues()[t];
            // A timer whose parent slot was just cleared can never apply again.
            if (!this.slotUsed[(int)entry[0]]) {
                this.timers.removeKey(this.timers.getIntKeys()[t]);
                --t;
            }
            else if (parent == entry[0] && point == entry[1]) {
                this.timers.removeKey(this.timers.getIntKeys()[t]);
                --t;
            }
        }
        if (parent != -1) {
            this.timers.put(this.timers.getFreeKey(), new long[] { parent, point, this.currentTime + 604800000L });
        }
    }
    
    /**
     * Removes a random part of the element type, preferring parts in state 0 over state 1. Returns
     * whether anything was removed.
     */
    private boolean applyEvent(final byte elementType) {
        boolean applied = false;
        final int[] slotsOfType = this.findSlotsOfType(elementType, (byte)0);
        if (slotsOfType.length > 0) {
            this.removeSlot(slotsOfType[(GamePlay.random.nextInt() >>> 1) % slotsOfType.length]);
            applied = true;
        }
        else {
            final int[] otherSlots = this.findSlotsOfType(elementType, (byte)1);
            if (otherSlots.length > 0) {
                this.removeSlot(otherSlots[(GamePlay.random.nextInt() >>> 1) % otherSlots.length]);
                applied = true;
            }
        }
        return applied;
    }
    
    /**
     * The four trigger methods map to element types 4, 5, 6 and 7 for applyEvent().
     */
    private void triggerPest() {
        this.applyEvent((byte)4);
    }
    
    private void triggerBlightA() {
        this.applyEvent((byte)5);
    }
    
    private void triggerBlightB() {
        this.applyEvent((byte)6);
    }
    
    private void triggerBlightC() {
        this.applyEvent((byte)7);
    }
    
    /**
     * Picks a random fruit slot until one holds element type 6. The caller must ensure at least
     * one exists, which updateAll does before calling. The part is then replaced by a random
     * gene-3 part of element type 7 in state 1.
     */
    private void mutatePart() {
        int slot = -1;
        byte type = -1;
        do {
            final int pick = (GamePlay.random.nextInt() >>> 1) % this.fruitSet.length;
            if (this.fruitSet[pick]) {
                slot = this.fruitSlots[pick];
                final byte index = this.partIndex[slot];
                final PlantPart plantPart = PlantPart.instances[index];
                final byte[] ref = plantPart.getPartIndex(this.partType[slot]);
                type = (byte)plantPart.partData[ref[0]][ref[1]][4];
            }
        } while (type != 6);
        final byte gene = this.genes[3];
        final PlantPart genePart = PlantPart.instances[gene];
        final byte[] refs = genePart.findPartsByType((byte)7, (byte)1);
        final byte newType = refs[(GamePlay.random.nextInt() >>> 1) % refs.length];
        this.layoutValid = false;
        this.partIndex[slot] = gene;
        this.partType[slot] = newType;
        GameController.needsRedraw = true;
    }
    
    /**
     * Picks a random state-1 part of the type and swaps it for a random state-0 variant from the
     * same PlantPart. Throws when that PlantPart has no such variant.
     */
    private boolean applyDamageOfType(final byte elementType) {
        boolean applied = false;
        final int[] slotsOfType = this.findSlotsOfType(elementType, (byte)1);
        if (slotsOfType.length > 0) {
            final int slot = slotsOfType[(GamePlay.random.nextInt() >>> 1) % slotsOfType.length];
            final byte index = this.partIndex[slot];
            final PlantPart plantPart = PlantPart.instances[index];
            final byte[] refs = plantPart.findPartsByType(elementType, (byte)0);
            if (refs.length <= 0) {
                throw new RuntimeException("Not found sick elements. partPlantIndex = " + index + ", elementType = " + elementType + ", " + GameData.plantNames[index]);
            }
            final byte sickType = refs[(GamePlay.random.nextInt() >>> 1) % refs.length];
            this.layoutValid = false;
            this.partType[slot] = sickType;
            applied = true;
        }
        return applied;
    }
    
    /**
     * Same as the other disease triggers but also marks the plant diseased.
     */
    private void triggerDiseaseA() {
        this.applyDamageOfType((byte)4);
        this.diseased = true;
    }
    
    private void triggerDiseaseB() {
        this.applyDamageOfType((byte)5);
    }
    
    private void triggerDiseaseC() {
        this.applyDamageOfType((byte)6);
    }
    
    private void triggerDiseaseD() {
        this.applyDamageOfType((byte)7);
    }
    
    /**
     * Returns matching slots in ascending order; a state of -1 matches any state.
     */
    private int[] findSlotsOfType(final byte elementType, final byte state) {
        final int[] matches = new int[200];
        int count = 0;
        for (int i = 0; i < 200; ++i) {
            matches[i] = -1;
            if (this.slotUsed != null) {
                if (this.slotUsed[i]) {
                    final byte index = this.partIndex[i];
                    final byte type = this.partType[i];
                    final PlantPart plantPart = PlantPart.instances[index];
                    final byte[] ref = plantPart.getPartIndex(type);
                    final byte sprite = ref[0];
                    final byte frame = ref[1];
                    final byte partElement = (byte)plantPart.partData[sprite][frame][4];
                    final byte partState = (byte)plantPart.partData[sprite][frame][5];
                    if (partElement == elementType && (state == -1 || state == partState)) {
                        matches[i] = i;
                        ++count;
                    }
                }
            }
        }
        final int[] result = new int[count];
        int position = 0;
        for (int j = 0; j < 200; ++j) {
            if (matches[j] != -1) {
                result[position++] = matches[j];
            }
        }
        return result;
    }
    
    /**
     * Counts any state, and needs slotUsed to be non-null.
     */
    public final int countPartsOfType(final byte elementType) {
        int count = 0;
        for (int i = 0; i < 200; ++i) {
            if (this.slotUsed[i]) {
                final byte index = this.partIndex[i];
                final byte type = this.partType[i];
                final PlantPart plantPart = PlantPart.instances[index];
                final byte[] ref = plantPart.getPartIndex(type);
                if ((byte)plantPart.partData[ref[0]][ref[1]][4] == elementType) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    /**
     * Null-safe variant of findSlotsOfType's test that returns only the count.
     */
    public final int countSlotsOfType(final byte elementType, final byte state) {
        int count = 0;
        if (this.slotUsed != null && PlantPart.instances != null) {
            for (int i = 0; i < 200; ++i) {
                if (this.slotUsed[i]) {
                    final byte index = this.partIndex[i];
                    final byte type = this.partType[i];
                    final PlantPart plantPart = PlantPart.instances[index];
                    final byte[] ref = plantPart.getPartIndex(type);
                    final byte sprite = ref[0];
                    final byte frame = ref[1];
                    final byte partElement = (byte)plantPart.partData[sprite][frame][4];
                    final byte partState = (byte)plantPart.partData[sprite][frame][5];
                    if (partElement == elementType && (state == -1 || state == partState)) {
                        ++count;
                    }
                }
            }
        }
        else {
            count = 0;
        }
        return count;
    }
    
    /**
     * 0 when there are no slot arrays.
     */
    public final int countUsedSlots() {
        int count = 0;
        if (this.slotUsed != null) {
            for (int i = 0; i < 200; ++i) {
                if (this.slotUsed[i]) {
                    ++count;
                }
            }
        }
        return count;
    }
    
    /**
     * Element type of the part in a used slot.
     */
    public final byte getPartTypeAt(final int slot) {
        final byte index = this.partIndex[slot];
        final byte type = this.partType[slot];
        final PlantPart plantPart = PlantPart.instances[index];
        final byte[] ref = plantPart.getPartIndex(type);
        return (byte)plantPart.partData[ref[0]][ref[1]][4];
    }
    
    // Advances every planted bed hour by hour until it has caught up with the current time
    public static void updateAll() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int screen = 0; screen < GamePlay.garden.units.length; ++screen) {
                final Item selected = GamePlay.garden.units[screen].getSelected();
                final Plant mount = GamePlay.garden.units[screen].getMount();
                if (mount != null) {
                    // Catches up one hour per pass while more than an hour separates currentTime
                    // from the frame time. Example: 2.5 hours behind takes two steps and leaves
                    // 0.5.
                    while (Midlet.lastFrameTime - mount.currentTime > 3600000L) {
                        mount.currentTime += 3600000L;
                        final Item parent = selected.getParent();
                        final Plant plant = selected.getMount();
                        boolean stepped = false;
                        boolean updated;
                        // A wilted plant is skipped, but its hours are still consumed.
                        if (plant.hasWiltedFlag()) {
                            updated = false;
                        }
                        else {
                            final Item bed = GamePlay.garden.findSelectedFor(plant);
                            plant.growthLimited = false;
                            if (!bed.hasValue()) {
                                plant.growthLimited = true;
                            }
                            if (!plant.matchesPrimaryType()) {
                                plant.growthLimited = true;
                            }
                            boolean enoughFertilizer = true;
                            if (GamePlay.garden.findSelectedFor(plant).getParent().bonusB < plant.getWaterNeed()) {
                                enoughFertilizer = false;
                            }
                            if (!enoughFertilizer) {
                                plant.growthLimited = true;
                            }
                            if (!plant.isNotWetEnough()) {
                                plant.growthLimited = true;
                            }
                            // Warnings only latch here; they are cleared when the next bloom
                            // starts.
                            if (plant.getNutrientPercent() < 60) {
                                plant.warned60 = true;
                            }
                            if (plant.getNutrientPercent() < 40) {
                                plant.warned40 = true;
                            }
                            if (plant.getNutrientPercent() < 20) {
                                plant.warned20 = true;
                            }
                            for (int k = 0; k < plant.parts.size; ++k) {
                                final byte key = plant.parts.getByteKeys()[k];
                                plant.parts.getValueObject(key);
                            }
                            // Removal shifts later entries down, so k is stepped back to recheck
                            // the same index.
                            for (int k = 0; k < plant.timers.size; ++k) {
                                final long[] entry = (long[])plant.timers.getObjectValues()[k];
                                if (plant.currentTime > entry[2]) {
                                    plant.timers.removeKey(plant.timers.getIntKeys()[k]);
                                    --k;
                                }
                            }
                            if (plant.growStatus == 1) {
                                final long duration = plant.getStageDuration((short)1);
                                // Stage 1 needs one full stage-1 duration before the first grow().
                                if (plant.currentTime - plant.stageClock >= duration) {
                                    stepped = true;
                                    plant.grow();
                                    plant.stageClock += duration;
                                    plant.stageStart = plant.stageClock;
                                }
                            }
                            else if (plant.growStatus == 2) {
                                // Each sprout step waits a third of the stage-2 duration.
                                // stageStart only moves when the status has left 2.
                                final long interval = plant.getStageDuration((short)2) / 3L;
                                if (plant.currentTime - plant.stageClock >= interval) {
                                    stepped = true;
                                    plant.grow();
                                    plant.stageClock += interval;
                                    if (plant.growStatus != 2) {
                                        plant.stageStart = plant.stageClock;
                                    }
                                }
                            }
                            else if (plant.growStatus == 3) {
                                final int tableSteps = GameData.plantBaseValues.getValueInt(plant.variant);
                                // A table value of 0 is treated as one step, which also avoids
                                // dividing by zero.
                                final int steps = tableSteps == 0 ? 1 : tableSteps;
                                final long interval = plant.getStageDuration((short)3) / steps;
                                if (plant.currentTime - plant.stageClock >= interval) {
                                    stepped = true;
                                    boolean comfortable = false;
                                    final short damagePercent = selected.getDamagePercent();
                                    final short averageTolerance = plant.getAverageTolerance();
                                    // Growth only happens while damage is within 80 to 120 percent
                                    // of the average tolerance. Example: T = 50 allows 40 to 60.
                                    // The interval still elapses when damage is outside the band.
                                    if (damagePercent >= (averageTolerance << 3) / 10 && damagePercent <= averageTolerance * 12 / 10) {
                                        comfortable = true;
                                    }
                                    if (comfortable) {
                                        plant.grow();
                                    }
                                    plant.stageClock += interval;
                                    // Bit 5 makes this alert appear once: for the first plant
                                    // whose age reaches its total growing days with no 20-percent
                                    // warning.
                                    if (!GameController2.isBitSet(5) && plant != null && plant.getAgeDays() >= plant.getTotalDays() && !plant.warned20) {
                                        GameController2.setBit(5, true);
                                        Alert.enqueue(new Alert(Alert.itemKind23));
                                    }
                                }
                            }
                            final long fertilizeDelay = plant.getStageDuration((short)4);
                            // The life cycle only starts once the stage-4 duration has passed
                            // since planting.
                            if (plant.currentTime - plant.plantedTime >= fertilizeDelay) {
                                if (plant.lifeStage == 10) {
                                    final long wiltDuration = plant.getStageDuration((short)10);
                                    if (plant.currentTime - plant.phaseStart >= wiltDuration) {
                                        stepped = true;
                                        boolean canBloom = true;
                                        if (parent.bonusB < plant.getWaterNeed()) {
                                            canBloom = false;
                                        }
                                        if (!plant.matchesPrimaryType()) {
                                            canBloom = false;
                                        }
                                        if (canBloom) {
                                            plant.warned20 = false;
                                            plant.warned40 = false;
                                            plant.warned60 = false;
                                            // A bloom keeps the gene-averaged plantWeights
                                            // percentage of the healthy type-4 parts. Example: 10
                                            // parts at 35 percent keep 3, and the other 7 are
                                            // dropped at random. With no such parts the plant
                                            // stays in stage 10 and is checked again next hour.
                                            final int[] leaves = plant.findSlotsOfType((byte)4, (byte)1);
                                            int length = leaves.length;
                                            if (length > 0) {
                                                final int total = length;
                                                int sum = 0;
                                                for (byte g = 0; g < 4; ++g) {
                                                    sum += GameData.plantWeights.getValueInt(plant.genes[g]);
                                                }
                                                final int percent = sum / 4;
                                                final int keep = total * percent / 100;
                                                // drop random leaves until only the kept share is left
                                                for (; length > keep; --length) {
                                                    // Removes one random entry by shifting the rest
                                                    // down; the last live entry is never moved off the
                                                    // end.
                                                    for (int m = (GamePlay.random.nextInt() >>> 1) % length; m < length - 1; ++m) {
                                                        leaves[m] = leaves[m + 1];
                                                    }
                                                }
                                                // The kept parts become the fruit list and every
                                                // other entry is cleared.
                                                for (int m = 0; m < plant.fruitSlots.length; ++m) {
                                                    if (m < length) {
                                                        plant.fruitSet[m] = true;
                                                        plant.fruitSlots[m] = leaves[m];
                                                    }
                                                    else {
                                                        plant.fruitSet[m] = false;
                                                    }
                                                }
                                                plant.lifeStage = 5;
                                            }
                                            if (plant.lifeStage == 5) {
                                                plant.phaseStart = plant.currentTime;
                                                plant.growthClock = plant.currentTime;
                                            }
                                        }
                                        else {
                                            // Without enough water or with a type mismatch the
                                            // wait in stage 10 starts over.
                                            plant.lifeStage = 10;
                                            plant.phaseStart = plant.currentTime;
                                            plant.growthClock = plant.currentTime;
                                        }
                                    }
                                }
                                else if (plant.lifeStage == 5) {
                                    final long bloomDuration = plant.getStageDuration((short)5);
                                    // Each type-4 slot needs two steps (to 5, then to 6) and each
                                    // type-5 slot one, so this counts the steps left.
                                    final int steps = (plant.countFruitOfType((byte)4) << 1) + plant.countFruitOfType((byte)5);
                                    if (steps > 0) {
                                        // Spreads the remaining time evenly over the remaining
                                        // steps. Example: 100 hours total, 40 used and 6 steps
                                        // give 10-hour intervals.
                                        final long interval = (bloomDuration - (plant.growthClock - plant.phaseStart)) / steps;
                                        if (plant.currentTime - plant.growthClock >= interval) {
                                            stepped = true;
                                            if (plant.lifeStage != 10) {
                                                final int fruitCount = plant.countFruitSlots();
                                                final int leafCount = plant.countFruitOfType((byte)4);
                                                final int budCount = plant.countFruitOfType((byte)5);
                                                final int flowerCount = plant.countFruitOfType((byte)6);
                                                int nextType = -1;
                                                // Type-5 slots also become eligible once no type-4
                                                // slots remain, or once types 5 or 6 make up a third
                                                // of the list. Example: 9 slots with 3 of type 5
                                                // allow both 4 and 5.
                                                if (leafCount == 0 || budCount >= fruitCount / 3 || flowerCount >= fruitCount / 3) {
                                                    nextType = 5;
                                                }
                                                int candidates = 0;
                                                for (int m = 0; m < plant.fruitSet.length; ++m) {
                                                    if (plant.fruitSet[m]) {
                                                        final int slot = plant.fruitSlots[m];
                                                        final PlantPart part = PlantPart.instances[plant.partIndex[slot]];
                                                        final byte[] ref = part.getPartIndex(plant.partType[slot]);
                                                        final byte type = (byte)part.partData[ref[0]][ref[1]][4];
                                                        if (type == 4 || type == nextType) {
                                                            ++candidates;
                                                        }
                                                    }
                                                }
                                                if (candidates > 0) {
                                                    int slot = -1;
                                                    byte type = -2;
                                                    do {
                                                        final int pick = (GamePlay.random.nextInt() >>> 1) % plant.fruitSet.length;
                                                        if (plant.fruitSet[pick]) {
                                                            slot = plant.fruitSlots[pick];
                                                            final PlantPart part = PlantPart.instances[plant.partIndex[slot]];
                                                            final byte[] ref = part.getPartIndex(plant.partType[slot]);
                                                            type = (byte)part.partData[ref[0]][ref[1]][4];
                                                        }
                                                    } while (type != 4 && type != nextType);
                                                    int newType;
                                                    // A type-4 slot becomes a gene-2 part of type 5, and
                                                    // a type-5 slot becomes one of type 6.
                                                    if (type == 4) {
                                                        newType = 5;
                                                    }
                                                    else {
                                                        newType = 6;
                                                    }
                                                    final byte gene = plant.genes[2];
                                                    final byte[] refs = PlantPart.instances[gene].findPartsByType((byte)newType, (byte)1);
                                                    final byte newPartType = refs[(GamePlay.random.nextInt() >>> 1) % refs.length];
                                                    plant.layoutValid = false;
                                                    plant.partIndex[slot] = gene;
                                                    plant.partType[slot] = newPartType;
                                                }
                                                GameController.needsRedraw = true;
                                            }
                                            plant.growthClock += interval;
                                        }
                                    }
                                    else if (plant.currentTime - plant.phaseStart > bloomDuration) {
                                        final int leafCount = plant.countFruitOfType((byte)4);
                                        final int budCount = plant.countFruitOfType((byte)5);
                                        final int flowerCount = plant.countFruitOfType((byte)6);
                                        final int fruitCount = plant.countFruitSlots();
                                        if (leafCount != 0 || budCount != 0 || flowerCount != fruitCount) {
                                            throw new RuntimeException("Bloom leaf to flower bug.");
                                        }
                                        plant.lifeStage = 6;
                                        plant.phaseStart = plant.currentTime;
                                        plant.growthClock = plant.currentTime;
                                    }
                                }
                                else if (plant.lifeStage == 6) {
                                    final int flowerCount = plant.countFruitOfType((byte)6);
                                    final long flowerDuration = plant.getStageDuration((short)6);
                                    if (flowerCount > 0) {
                                        // Example: 60 hours left and 4 type-6 slots give one
                                        // change every 15 hours.
                                        final long interval = (flowerDuration - (plant.growthClock - plant.phaseStart)) / flowerCount;
                                        if (plant.currentTime - plant.growthClock >= interval) {
                                            stepped = true;
                                            plant.mutatePart();
                                            plant.growthClock += interval;
                                        }
                                    }
                                    else if (plant.currentTime - plant.phaseStart > flowerDuration) {
                                        final int leafCount = plant.countFruitOfType((byte)4);
                                        final int budCount = plant.countFruitOfType((byte)5);
                                        final int remainingFlowers = plant.countFruitOfType((byte)6);
                                        final int ripeCount = plant.countFruitOfType((byte)7);
                                        if (leafCount > 0 || budCount > 0 || remainingFlowers > 0 || ripeCount != plant.countFruitSlots()) {
                                            throw new RuntimeException("Bloom flower to fruit bug.");
                                        }
                                        plant.distributeFruit();
                                        plant.lifeStage = 7;
                                        plant.phaseStart = plant.currentTime;
                                        plant.growthClock = plant.currentTime;
                                    }
                                }
                                else if (plant.lifeStage == 7) {
                                    final long fruitDuration = plant.getStageDuration((short)7);
                                    if (plant.currentTime - plant.phaseStart > fruitDuration) {
                                        stepped = true;
                                        plant.lifeStage = 8;
                                        plant.phaseStart = plant.currentTime;
                                        plant.growthClock = plant.currentTime;
                                    }
                                }
                                else if (plant.lifeStage == 8) {
                                    // Each state-1 type-7 part is switched to state 0, one per
                                    // interval.
                                    final long ripenDuration = plant.getStageDuration((short)8);
                                    final int ripeCount = plant.countSlotsOfType((byte)7, (byte)1);
                                    if (ripeCount > 0) {
                                        final long interval = (ripenDuration - (plant.growthClock - plant.phaseStart)) / ripeCount;
                                        if (plant.currentTime - plant.growthClock >= interval) {
                                            stepped = true;
                                            plant.applyDamageOfType((byte)7);
                                            plant.growthClock += interval;
                                        }
                                    }
                                    else if (plant.currentTime - plant.phaseStart > ripenDuration) {
                                        stepped = true;
                                        plant.lifeStage = 9;
                                        plant.phaseStart = plant.currentTime;
                                        plant.growthClock = plant.currentTime;
                                    }
                                }
                                else if (plant.lifeStage == 9) {
                                    // Type-7 parts are removed one per interval, state 0 first.
                                    // When none are left and the phase has run out, the cycle
                                    // returns to stage 10.
                                    final long agedDuration = plant.getStageDuration((short)9);
                                    final int fruitLeft = plant.countSlotsOfType((byte)7, (byte)(-1));
                                    if (fruitLeft > 0) {
                                        final long interval = (agedDuration - (plant.growthClock - plant.phaseStart)) / fruitLeft;
                                        if (plant.currentTime - plant.growthClock >= interval) {
                                            stepped = true;
                                            plant.triggerBlightC();
                                            plant.growthClock += interval;
                                        }
                                    }
                                    else if (plant.currentTime - plant.phaseStart > agedDuration) {
                                        stepped = true;
                                        plant.lifeStage = 10;
                                        plant.phaseStart = plant.currentTime;
                                        plant.growthClock = plant.currentTime;
                                    }
                                }
                            }
                            // Consumption drains bonusA, floored at 0. The need drains bonusB but
                            // never below what is available, and that amount is added to
                            // totalEnergy.
                            parent.bonusA -= plant.getConsumptionWater();
                            if (parent.bonusA < 0) {
                                parent.bonusA = 0;
                            }
                            short waterNeed = plant.getWaterNeed();
                            if (waterNeed > parent.bonusB) {
                                waterNeed = parent.bonusB;
                            }
                            parent.bonusB -= waterNeed;
                            plant.totalEnergy += waterNeed;
                            if (plant.health < 100) {
                                if (plant.health > 0) {
                                    // Every five hours health drops by 1, plus 2 more if mood or
                                    // quality is 0, floored at 0. A plant already at 0 is not
                                    // changed here.
                                    while (plant.currentTime - plant.healthTick >= 18000000L) {
                                        if (plant.health - 1 >= 0) {
                                            plant.health--;
                                            if (plant.getMoodPercent() == 0) {
                                                plant.health -= 2;
                                            }
                                            if (plant.getQualityPercent() == 0) {
                                                plant.health -= 2;
                                            }
                                            if (plant.health < 0) {
                                                plant.health = 0;
                                            }
                                            plant.healthTick += 18000000L;
                                        }
                                    }
                                }
                            }
                            else {
                                // At full health a score below 60 drops health to 99; otherwise it
                                // stays at 100.
                                plant.health = (short)(plant.computeHealth() < 60 ? plant.health - 1 : 100);
                                plant.healthTick = plant.currentTime;
                                if (plant.health < 100 && plant.growStatus == 3) {
                                    // The event interval is 172800000 ms divided by twice the
                                    // healthy type-4 count plus one. Example: 5 parts give
                                    // 15709090 ms. lastEventTime is set one interval back, and the
                                    // strict test below fires on a later hour.
                                    plant.nextEventTime = 172800000L / (plant.countSlotsOfType((byte)4, (byte)1) * 2 + 1);
                                    plant.lastEventTime = plant.currentTime - plant.nextEventTime;
                                }
                            }
                            if (plant.growStatus == 3) {
                                if (plant.health >= 50 && plant.health < 100) {
                                    final byte[] elementTypes = { 4, 5, 6, 7 };
                                    for (int k = 0; k < elementTypes.length; ++k) {
                                        final byte elementType = elementTypes[k];
                                        final int[] healthy = plant.findSlotsOfType(elementType, (byte)1);
                                        int[] sick = plant.findSlotsOfType(elementType, (byte)0);
                                        // The sick share targets (100 - health) / 50 of the parts.
                                        // Example: health 80 with 10 parts aims for 4 sick ones.
                                        // Attempts are capped at 100 per type.
                                        int target = (healthy.length + sick.length) * (100 - plant.health) / 50;
                                        int attempts = 0;
                                        while (sick.length < target && attempts < 100) {
                                            plant.applyDamageOfType(elementType);
                                            sick = plant.findSlotsOfType(elementType, (byte)0);
                                            target = (healthy.length + sick.length) * (100 - plant.health) / 50;
                                            ++attempts;
                                        }
                                    }
                                }
                                else if (plant.health < 50) {
                                    final int[] leaves = plant.findSlotsOfType((byte)4, (byte)1);
                                    for (int k = 0; k < leaves.length; ++k) {
                                        plant.triggerDiseaseA();
                                        plant.triggerDiseaseB();
                                        plant.triggerDiseaseC();
                                        plant.triggerDiseaseD();
                                    }
                                    if (plant.currentTime - plant.lastEventTime > plant.nextEventTime) {
                                        plant.triggerPest();
                                        plant.triggerBlightA();
                                        plant.triggerBlightB();
                                        plant.triggerBlightC();
                                        plant.lastEventTime += plant.nextEventTime;
                                    }
                                }
                            }
                            // At full energy the clock is pinned to currentTime, so recovery
                            // starts counting only once energy drops.
                            if (plant.energy < 15) {
                                if (plant.currentTime - plant.energyTick > 6000000L) {
                                    plant.energy++;
                                    plant.energyTick += 6000000L;
                                }
                            }
                            else {
                                plant.energyTick = plant.currentTime;
                            }
                            // A zero nutrient percent wilts the plant. It strips parts of types 4
                            // to 7, sets health to 0 and removes a type-8 part. wiltedSince is
                            // set, so later hours skip this plant.
                            if (plant.getNutrientPercent() == 0) {
                                plant.wiltedSince = plant.currentTime;
                                final int usedSlots = plant.countUsedSlots();
                                if (usedSlots > 0) {
                                    for (int k = 0; k < usedSlots; ++k) {
                                        plant.triggerPest();
                                        plant.triggerBlightA();
                                        plant.triggerBlightB();
                                        plant.triggerBlightC();
                                    }
                                }
                                plant.health = 0;
                                plant.applyEvent((byte)8);
                            }
                            updated = stepped;
                        }
                        if (updated) {
                            changed = true;
                        }
                    }
                }
            }
        }
        // Bit 6 makes this alert fire once, when every garden unit holds a plant in stage 5. An
        // empty unit prevents it.
        if (!GameController2.isBitSet(6)) {
            int blooming = 0;
            for (int screen = 0; screen < GamePlay.garden.units.length; ++screen) {
                final Plant plant = GamePlay.garden.units[screen].getMount();
                if (plant != null && plant.lifeStage == 5) {
                    ++blooming;
                }
            }
            if (blooming == GamePlay.garden.units.length) {
                GameController2.setBit(6, true);
                Alert.enqueue(new Alert(Alert.itemKind24));
            }
        }
        GamePlay.onPlantsUpdated();
    }
    
    /**
     * True when parts has an item of type 5 with this subtype.
     */
    public final boolean hasAttribute(final byte subtype) {
        boolean found = false;
        if (Inventory.findByTypeAndSubtype(this.parts, (byte)5, subtype) != null) {
            found = true;
        }
        return found;
    }
    
    /**
     * True when parts has an item of type 6 with this subtype.
     */
    private boolean hasAttributeFlag(final byte subtype) {
        boolean found = false;
        if (Inventory.findByTypeAndSubtype(this.parts, (byte)6, subtype) != null) {
            found = true;
        }
        return found;
    }
    
    /**
     * Draws a new phrase index and recomputes spriteIndex; the same index can come up again.
     */
    public final void pickPhrase() {
        final short phraseIndex = (short)((GamePlay.random.nextInt() >>> 1) % 15);
        if (phraseIndex != this.phraseIndex) {
            this.phraseIndex = phraseIndex;
        }
        this.spriteIndex = 538 + this.phraseSet * 15 + this.phraseIndex;
    }
    
    /**
     * Draws the phrase sprite in a framed box centered horizontally, whose bottom edge sits at a
     * fixed height. Widths come from Screen.screenHeight and the vertical position from
     * Screen.screenWidth. Always returns false.
     */
    public final boolean drawInfoPanel(final Graphics graphics) {
        final FontText textLine = GameController.sprites[this.spriteIndex];
        final short bottom = (short)(3 * Screen.screenWidth / 5 - GameController.guiImage.frameHeightOf(18));
        final short maxWidth = (short)(Screen.screenHeight - 64);
        final short centerX = (short)(Screen.screenHeight >> 1);
        final int offsetX = GameController.guiImage.frameWidthOf(19);
        final int offsetY = GameController.guiImage.frameHeightOf(19);
        graphics.setColor(15914601);
        final int available = maxWidth - (FontText.spaceWidth >> 1);
        final int width = textLine.getWidth();
        int boxHeight;
        int boxWidth;
        int textWidth;
        // Text that fits takes one line with a box two line heights tall. Otherwise it is laid out
        // at the available width, then again at the widest resulting line to get the line count
        // and the box width.
        if (width <= available) {
            boxHeight = FontText.lineHeight << 1;
            boxWidth = width + (FontText.spaceWidth << 1);
            textWidth = width;
        }
        else {
            textLine.layout(available, 0);
            final int lines = textLine.layout(textLine.maxLineWidth, 0);
            boxHeight = lines * FontText.lineHeight + FontText.lineHeight;
            boxWidth = textLine.maxLineWidth + (FontText.spaceWidth << 1);
            textWidth = textLine.maxLineWidth;
        }
        graphics.fillRect(centerX - (boxWidth >> 1), bottom - boxHeight, boxWidth, boxHeight);
        // The second rectangle is wider by the corner frame width on each side and shorter by its
        // height top and bottom, filling the area around the corner sprites.
        graphics.fillRect(centerX - (boxWidth >> 1) - offsetX, bottom - boxHeight + offsetY, boxWidth + (offsetX << 1) - 1, boxHeight - (offsetY << 1) + 1);
        graphics.setColor(14062865);
        graphics.drawLine(centerX - (boxWidth >> 1), bottom - boxHeight + 1, centerX + (boxWidth >> 1), bottom - boxHeight + 1);
        graphics.drawLine(centerX - (boxWidth >> 1), bottom - 1, centerX + (boxWidth >> 1), bottom - 1);
        graphics.drawLine(centerX - (boxWidth >> 1) - offsetX + 1, bottom - boxHeight + offsetY, centerX - (boxWidth >> 1) - offsetX + 1, bottom - offsetY);
        graphics.drawLine(centerX + (boxWidth >> 1) + offsetX - 2, bottom - boxHeight + offsetY, centerX + (boxWidth >> 1) + offsetX - 2, bottom - offsetY);
        graphics.setColor(0);
        graphics.drawLine(centerX - (boxWidth >> 1), bottom - boxHeight, centerX + (boxWidth >> 1), bottom - boxHeight);
        graphics.drawLine(centerX - (boxWidth >> 1), bottom, centerX + (boxWidth >> 1), bottom);
        graphics.drawLine(centerX - (boxWidth >> 1) - offsetX, bottom - boxHeight + offsetY, centerX - (boxWidth >> 1) - offsetX, bottom - offsetY);
        graphics.drawLine(centerX + (boxWidth >> 1) + offsetX - 1, bottom - boxHeight + offsetY, centerX + (boxWidth >> 1) + offsetX - 1, bottom - offsetY);
        GameController.guiImage.frame = 19;
        GameController.guiImage.offsetX = centerX - (boxWidth >> 1);
        GameController.guiImage.offsetY = bottom - boxHeight;
        GameController.guiImage.draw(graphics);
        GameController.guiImage.frame = 20;
        GameController.guiImage.offsetX = centerX - (boxWidth >> 1);
        GameController.guiImage.offsetY = bottom;
        GameController.guiImage.draw(graphics);
        // The right-hand corners reuse frames 19 and 20 mirrored. The transform is reset to 0
        // afterward because guiImage is shared.
        GameController.guiImage.transform = 2;
        GameController.guiImage.frame = 19;
        GameController.guiImage.offsetX = centerX + (boxWidth >> 1);
        GameController.guiImage.offsetY = bottom - boxHeight;
        GameController.guiImage.draw(graphics);
        GameController.guiImage.frame = 20;
        GameController.guiImage.offsetX = centerX + (boxWidth >> 1);
        GameController.guiImage.offsetY = bottom;
        GameController.guiImage.draw(graphics);
        GameController.guiImage.transform = 0;
        GameController.guiImage.frame = 18;
        GameController.guiImage.offsetX = centerX + (boxWidth >> 1);
        GameController.guiImage.offsetY = bottom;
        GameController.guiImage.draw(graphics);
        textLine.drawFrom(graphics, centerX - (boxWidth >> 1) + FontText.spaceWidth, bottom - boxHeight + (FontText.lineHeight >> 1), textWidth);
        return false;
    }
    
    // Spreads the harvest over random fruit slots
    private void distributeFruit() {
        if (this.countFruitSlots() == 0) {
            return;
        }
        for (int i = 0; i < this.seedCounts.length; ++i) {
            this.seedCounts[i] = 0;
        }
        // Three units, four with garden gene 5 on variant 1 or 7, less one per latched warning, so
        // 0 to 4 units are placed.
        int amount = 3;
        if (GamePlay.garden.hasGene((byte)5) && (super.variant == 1 || super.variant == 7)) {
            amount = 4;
        }
        if (this.warned60) {
            --amount;
        }
        if (this.warned40) {
            --amount;
        }
        if (this.warned20) {
            --amount;
        }
        for (int j = 0; j < amount; ++j) {
            // Picks the n-th live fruit entry. Example: live entries 2, 5 and 9 with pick 1 stop
            // at entry 5. The same slot may receive several units.
            final int pick = (GamePlay.random.nextInt() >>> 1) % this.countFruitSlots();
            int seen = 0;
            for (int k = 0; k < this.fruitSet.length; ++k) {
                if (this.fruitSet[k]) {
                    ++seen;
                }
                if (pick == seen - 1) {
                    ++this.seedCounts[this.fruitSlots[k]];
                    break;
                }
            }
        }
    }
    
    // Returns the slot of the topmost part under the given point, or -1
    public final int findPartAt(final Graphics graphics, final int originX, final int originY, final int pointX, final int pointY) {
        int found = -1;
        if (this.slotUsed == null) {
            return -1;
        }
        for (int layer = 4; layer >= 0; --layer) {
            for (int j = 0; j < this.slotUsed.length; ++j) {
                if (!this.slotUsed[j]) {
                    continue;
                }
                final byte index = this.partIndex[j];
                final byte type = this.partType[j];
                final byte transform = this.partTransform[j];
                final PlantPart plantPart = PlantPart.instances[index];
                final byte[] ref = plantPart.getPartIndex(type);
                final byte sprite = ref[0];
                final byte frame = ref[1];
                if (plantPart.partData[sprite][frame][6] != layer) {
                    continue;
                }
                // Layout is computed lazily the first time a used part in the tested layer is
                // reached.
                if (!this.layoutValid) {
                    this.layoutParts();
                }
                final int x = this.offsetX[j];
                final int y = this.offsetY[j];
                final int w = plantPart.partData[sprite][frame][2];
                final int h = plantPart.partData[sprite][frame][3];
                final short anchorX = plantPart.spriteIds[sprite][frame];
                final short anchorY = plantPart.spriteOffsets[sprite][frame];
                if (transform == 0) {
                    if (pointX >= originX + x - anchorX && pointX <= originX + x - anchorX + w - 1 && pointY >= originY + y - anchorY && pointY <= originY + y - anchorY + h - 1) {
                        found = j;
                    }
                }
                else if (transform == 2) {
                    if (pointX >= originX + x - (w - 1 - anchorX) && pointX <= originX + x - (w - 1 - anchorX) + w - 1 && pointY >= originY + y - anchorY && pointY <= originY + y - anchorY + h - 1) {
                        found = j;
                    }
                }
                else if (transform == 1) {
                    if (pointX >= originX + x - anchorX && pointX <= originX + x - anchorX + w - 1 && pointY >= originY + y - (h - 1 - anchorY) && pointY <= originY + y - (h - 1 - anchorY) + h - 1) {
                        found = j;
                    }
                }
                else if (transform == 3 && pointX >= originX + x - (w - 1 - anchorX) && pointX <= originX + x - (w - 1 - anchorX) + w - 1 && pointY >= originY + y - (h - 1 - anchorY) && pointY <= originY + y - (h - 1 - anchorY) + h - 1) {
                    found = j;
                }
                if (found != -1) {
                    return found;
                }
            }
        }
        return found;
    }
    
    /**
     * Copies the nine slot arrays over all 200 slots but not computed or offsets. resetSlots() on
     * the target clears its layoutValid so they are recomputed. A source without slot arrays makes
     * the target's arrays null and throws.
     */
    private static void copyState(final Plant from, final Plant to) {
        if (from.slotUsed == null) {
            to.slotUsed = null;
            to.partIndex = null;
            to.partType = null;
            to.partTransform = null;
            to.parentSlot = null;
            to.parentChild = null;
            to.seedCounts = null;
            to.fruitSet = null;
            to.fruitSlots = null;
            System.out.println("from.structureIndexUsed = null");
            throw new RuntimeException("from.structureIndexUsed = null");
        }
        to.resetSlots();
        for (int i = 0; i < 200; ++i) {
            to.slotUsed[i] = from.slotUsed[i];
            to.partIndex[i] = from.partIndex[i];
            to.partType[i] = from.partType[i];
            to.partTransform[i] = from.partTransform[i];
            to.parentSlot[i] = from.parentSlot[i];
            to.parentChild[i] = from.parentChild[i];
            to.seedCounts[i] = from.seedCounts[i];
            to.fruitSet[i] = from.fruitSet[i];
            to.fruitSlots[i] = from.fruitSlots[i];
        }
    }
    
    /**
     * Reads four gene bytes and a record count, then for each record a slot int, index, type and
     * transform bytes and parent and point ints. Unlisted slots stay unused. Any failure is
     * rethrown as a RuntimeException.
     */
    public static Plant loadPlant(final String path) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(Midlet.openResource(path));
            final Plant plant = new Plant(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
            plant.resetSlots();
            for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
                final int slot = dataInputStream.readInt();
                plant.slotUsed[slot] = true;
                plant.partIndex[slot] = dataInputStream.readByte();
                plant.partType[slot] = dataInputStream.readByte();
                plant.partTransform[slot] = dataInputStream.readByte();
                plant.parentSlot[slot] = dataInputStream.readInt();
                plant.parentChild[slot] = dataInputStream.readInt();
            }
            dataInputStream.close();
            return plant;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Plant figure not loaded: " + ex.toString());
        }
    }
    
    // Copies the next part missing from the template plant
    private boolean syncFromSource() {
        boolean copied = false;
        for (int i = 0; i < 200; ++i) {
            if (this.sourcePlant.slotUsed[i]) {
                System.out.println("structureIndexUsed = " + this.slotUsed);
                if (!this.slotUsed[i]) {
                    this.slotUsed[i] = true;
                    this.partIndex[i] = this.sourcePlant.partIndex[i];
                    this.partType[i] = this.sourcePlant.partType[i];
                    this.partTransform[i] = this.sourcePlant.partTransform[i];
                    this.parentSlot[i] = this.sourcePlant.parentSlot[i];
                    this.parentChild[i] = this.sourcePlant.parentChild[i];
                    copied = true;
                    break;
                }
            }
        }
        return copied;
    }
    
    /**
     * Number of template parts this plant still lacks, used as the size of the template pool in
     * grow().
     */
    private int countMissingSlots() {
        int count = 0;
        for (int i = 0; i < 200; ++i) {
            if (this.sourcePlant.slotUsed[i] && !this.slotUsed[i]) {
                ++count;
            }
        }
        return count;
    }
    
    static {
        Plant.sharedSprites = null;
        Plant.millisPerChar = 200L;
        Plant.viewBounds = null;
        Plant.waterFactors = new byte[] { 0, 10, 10, 10, 10, 12, 15, 10, 10, 10, 10 };
        blankPlant = new Plant((byte)(-1));
    }
}
