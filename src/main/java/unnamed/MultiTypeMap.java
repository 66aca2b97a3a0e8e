/*
 * Stores key/value pairs in two parallel arrays whose element types are chosen at construction by
 * code: 1 byte, 2 short, 3 int, 5 Object. Entries keep insertion order, and each lookup is a
 * linear scan over the first size slots. The array getters cast directly, and the other operations
 * throw RuntimeException when they do not fit the chosen codes. put overwrites or appends and
 * grows both arrays together, removeKey shifts later entries down, and getFreeKey and the
 * quicksorts work on sorted copies of the keys.
 */
package unnamed;

public final class MultiTypeMap {
    /**
     * Both codes are fixed by the constructor, which overwrites these initial values.
     */
    public byte keyType = 1;
    public byte valueType = 1;
    /**
     * Holds primitive or Object elements of the key type; slots at or beyond size hold defaults,
     * or -1/null after a removal.
     */
    Object keys;
    public Object values;
    /**
     * Length of both arrays; the constructor and grow keep it equal to them.
     */
    private int capacity;
    /**
     * Number of used slots at the front of both arrays.
     */
    public int size;

    /**
     * initialCapacity may be 0, and the first put then grows the arrays to length 1.
     */
    public MultiTypeMap(byte keyType, byte valueType, int initialCapacity) {
        this.keyType = keyType;
        this.valueType = valueType;
        this.capacity = initialCapacity;
        this.size = 0;
        // Key and value codes are chosen independently; code 5 for keys makes the int-key methods
        // throw, and put(int, Object) accepts only code 5 for values.
        if(keyType == 1) {
            this.keys = new byte[initialCapacity];
        } else if(keyType == 2) {
            this.keys = new short[initialCapacity];
        } else if(keyType == 3) {
            this.keys = new int[initialCapacity];
        } else {
            if(keyType != 5) {
                throw new RuntimeException("MapMultiType: key type error.");
            }

            this.keys = new Object[initialCapacity];
        }

        if(valueType == 1) {
            this.values = new byte[initialCapacity];
        } else if(valueType == 2) {
            this.values = new short[initialCapacity];
        } else if(valueType == 3) {
            this.values = new int[initialCapacity];
        } else {
            if(valueType != 5) {
                throw new RuntimeException("MapMultiType: value type error.");
            }

            this.values = new Object[initialCapacity];
        }

    }

    /**
     * These getters return the live arrays, whose length is capacity rather than size, so only the
     * first size elements are entries; a mismatched type throws ClassCastException.
     */
    public final byte[] getByteKeys() {
        return (byte[])this.keys;
    }

    public final short[] getShortKeys() {
        return (short[])this.keys;
    }

    public final int[] getIntKeys() {
        return (int[])this.keys;
    }

    public final int[] getIntValues() {
        return (int[])this.values;
    }

    public final Object[] getObjectValues() {
        return (Object[])this.values;
    }

    /**
     * Each stored key is widened to int before comparing, so keys must fit the key type: put(200,
     * v) on byte keys stores -56, and findKeyIndex(200) does not find it. On an empty map the type
     * check is never reached and -1 is returned.
     */
    private int findKeyIndex(int key) {
        int index = -1;

        for(int i = 0; i < this.size; ++i) {
            if(this.keyType == 1) {
                if(((byte[])this.keys)[i] == key) {
                    index = i;
                    break;
                }
            } else if(this.keyType == 2) {
                if(((short[])this.keys)[i] == key) {
                    index = i;
                    break;
                }
            } else {
                if(this.keyType != 3) {
                    throw new RuntimeException("getKeyIndex(int): key type error.");
                }

                if(((int[])this.keys)[i] == key) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Calls equals on the stored key, so stored keys must be non-null while the argument may be
     * null; the type check sits inside the loop, so an empty map of any key type returns -1.
     */
    public final int findObjectKeyIndex(Object key) {
        int index = -1;

        for(int i = 0; i < this.size; ++i) {
            if(this.keyType != 5) {
                throw new RuntimeException("getKeyIndex(Object): key type error.");
            }

            if(((Object[])this.keys)[i].equals(key)) {
                index = i;
                break;
            }
        }

        return index;
    }

    public final boolean containsKey(int key) {
        return this.findKeyIndex(key) != -1;
    }

    public final boolean containsObjectKey(Object key) {
        return this.findObjectKeyIndex(key) != -1;
    }

    /**
     * Uses the same scan as findObjectKeyIndex but over values, matching with equals; Object
     * values are required only once size is above zero.
     */
    public final boolean containsValue(Object value) {
        int index = -1;

        for(int i = 0; i < this.size; ++i) {
            if(this.valueType != 5) {
                throw new RuntimeException("getValueIndex(Object): key type error.");
            }

            if(((Object[])this.values)[i].equals(value)) {
                index = i;
                break;
            }
        }

        return index != -1;
    }

    /**
     * Adds half the capacity, but at least 1, to both arrays, so capacities run 0, 1, 2, 3, 4, 6,
     * 9, 13.
     */
    private void grow() {
        int increment = this.capacity >> 1;
        if(increment <= 0) {
            increment = 1;
        }

        int i;
        if(this.keyType == 1) {
            byte[] newBytes = new byte[this.capacity + increment];

            // The copy stops at size, not capacity; grow runs only when size has reached capacity,
            // so every old slot is still copied.
            for(i = 0; i < this.size; ++i) {
                newBytes[i] = ((byte[])this.keys)[i];
            }

            this.keys = newBytes;
        } else if(this.keyType == 2) {
            short[] newShorts = new short[this.capacity + increment];

            for(i = 0; i < this.size; ++i) {
                newShorts[i] = ((short[])this.keys)[i];
            }

            this.keys = newShorts;
        } else if(this.keyType == 3) {
            int[] newInts = new int[this.capacity + increment];

            for(i = 0; i < this.size; ++i) {
                newInts[i] = ((int[])this.keys)[i];
            }

            this.keys = newInts;
        } else {
            if(this.keyType != 5) {
                throw new RuntimeException("incSize: key type error.");
            }

            Object[] newObjects = new Object[this.capacity + increment];

            for(i = 0; i < this.size; ++i) {
                newObjects[i] = ((Object[])this.keys)[i];
            }

            this.keys = newObjects;
        }

        if(this.valueType == 1) {
            byte[] newBytes = new byte[this.capacity + increment];

            for(i = 0; i < this.size; ++i) {
                newBytes[i] = ((byte[])this.values)[i];
            }

            this.values = newBytes;
        } else if(this.valueType == 2) {
            short[] newShorts = new short[this.capacity + increment];

            for(i = 0; i < this.size; ++i) {
                newShorts[i] = ((short[])this.values)[i];
            }

            this.values = newShorts;
        } else if(this.valueType == 3) {
            int[] newInts = new int[this.capacity + increment];

            for(i = 0; i < this.size; ++i) {
                newInts[i] = ((int[])this.values)[i];
            }

            this.values = newInts;
        } else {
            if(this.valueType != 5) {
                throw new RuntimeException("incSize: value type error.");
            }

            Object[] newObjects = new Object[this.capacity + increment];

            for(i = 0; i < this.size; ++i) {
                newObjects[i] = ((Object[])this.values)[i];
            }

            this.values = newObjects;
        }

        this.capacity += increment;
    }

    /**
     * Overwrites the value of an existing key or appends a new pair, and returns this so calls can
     * be chained. Values are narrowed to the value type, so put(k, 300) on byte values stores 44;
     * Object-keyed maps throw in findKeyIndex or at the key type check.
     */
    public final MultiTypeMap put(int key, int value) {
        int index = this.findKeyIndex(key);
        if(index != -1) {
            if(this.valueType == 1) {
                ((byte[])this.values)[index] = (byte)value;
            } else if(this.valueType == 2) {
                ((short[])this.values)[index] = (short)value;
            } else {
                if(this.valueType != 3) {
                    throw new RuntimeException("put: value type error.");
                }

                ((int[])this.values)[index] = value;
            }
        } else {
            // Grows before writing so that slot size exists in both arrays.
            if(this.size >= this.capacity) {
                this.grow();
            }

            if(this.keyType == 1) {
                ((byte[])this.keys)[this.size] = (byte)key;
            } else if(this.keyType == 2) {
                ((short[])this.keys)[this.size] = (short)key;
            } else {
                if(this.keyType != 3) {
                    throw new RuntimeException("put: key type error.");
                }

                ((int[])this.keys)[this.size] = key;
            }

            if(this.valueType == 1) {
                ((byte[])this.values)[this.size] = (byte)value;
            } else if(this.valueType == 2) {
                ((short[])this.values)[this.size] = (short)value;
            } else {
                if(this.valueType != 3) {
                    throw new RuntimeException("put: value type error.");
                }

                ((int[])this.values)[this.size] = value;
            }

            ++this.size;
        }

        return this;
    }

    /**
     * Takes an integer key with an Object value, as LevelTable uses for its int arrays; keys are
     * narrowed the same way as in put(int, int).
     */
    public final MultiTypeMap put(int key, Object value) {
        int index = this.findKeyIndex(key);
        if(index != -1) {
            if(this.valueType != 5) {
                throw new RuntimeException("put: value type error.");
            }

            ((Object[])this.values)[index] = value;
        } else {
            if(this.size >= this.capacity) {
                this.grow();
            }

            if(this.keyType == 1) {
                ((byte[])this.keys)[this.size] = (byte)key;
            } else if(this.keyType == 2) {
                ((short[])this.keys)[this.size] = (short)key;
            } else {
                if(this.keyType != 3) {
                    throw new RuntimeException("put: key type error.");
                }

                ((int[])this.keys)[this.size] = key;
            }

            // This check comes after the key write, so a failing call stores a key past size but
            // leaves size unchanged, and no entry becomes visible.
            if(this.valueType != 5) {
                throw new RuntimeException("put: value type error.");
            }

            ((Object[])this.values)[this.size] = value;
            ++this.size;
        }

        return this;
    }

    /**
     * Needs code 5 for both keys and values; keys are matched with equals through
     * findObjectKeyIndex.
     */
    public final MultiTypeMap put(Object key, Object value) {
        int index = this.findObjectKeyIndex(key);
        if(index != -1) {
            if(this.valueType != 5) {
                throw new RuntimeException("put: value type error.");
            }

            ((Object[])this.values)[index] = value;
        } else {
            if(this.size >= this.capacity) {
                this.grow();
            }

            if(this.keyType != 5) {
                throw new RuntimeException("put: key type error.");
            }

            ((Object[])this.keys)[this.size] = key;
            if(this.valueType != 5) {
                throw new RuntimeException("put: value type error.");
            }

            ((Object[])this.values)[this.size] = value;
            ++this.size;
        }

        return this;
    }

    /**
     * Returns null both for a missing key and for a stored null; the value type is checked only
     * when the key is found, so a miss on a primitive-valued map returns null instead of throwing.
     */
    public final Object getValueObject(int key) {
        int index = this.findKeyIndex(key);
        Object result = null;
        if(index != -1) {
            if(this.valueType != 5) {
                throw new RuntimeException("getValueObject: value type error.");
            }

            result = ((Object[])this.values)[index];
        }

        return result;
    }

    /**
     * Object-key counterpart of getValueObject, with the same null results.
     */
    public final Object getValueObjectByKey(Object key) {
        int index = this.findObjectKeyIndex(key);
        Object result = null;
        if(index != -1) {
            if(this.valueType != 5) {
                throw new RuntimeException("getValueObject: value type error.");
            }

            result = ((Object[])this.values)[index];
        }

        return result;
    }

    /**
     * Returns -1 for a missing key, which cannot be told apart from a stored -1; getValueInt
     * follows the same rule.
     */
    public final byte getValueByte(int key) {
        int index = this.findKeyIndex(key);
        byte result = -1;
        if(index != -1) {
            if(this.valueType != 1) {
                throw new RuntimeException("getValueByte: value type error.");
            }

            result = ((byte[])this.values)[index];
        }

        return result;
    }

    public final int getValueInt(int key) {
        int index = this.findKeyIndex(key);
        int result = -1;
        if(index != -1) {
            if(this.valueType != 3) {
                throw new RuntimeException("getValueInt: value type error.");
            }

            result = ((int[])this.values)[index];
        }

        return result;
    }

    // counts up from the smallest key while the sorted keys follow without a gap
    public final int getFreeKey() {
        int freeKey;
        if(this.keyType == 1) {
            byte[] sortedBytes = this.getSortedKeysByte();
            // For keys {7, 3, 5, 4} the sorted copy is {3, 4, 5, 7}: freeKey starts at 4, matches
            // 4 and 5 to reach 6, then 7 differs and 6 is returned. An empty map returns 0, and a
            // key below the smallest is never returned.
            freeKey = sortedBytes.length == 0?0:sortedBytes[0] + 1;

            for(int i = 0; i < sortedBytes.length; ++i) {
                if(i != sortedBytes.length - 1 && freeKey != sortedBytes[i + 1]) {
                    break;
                }

                ++freeKey;
            }
        } else if(this.keyType == 2) {
            short[] sortedShorts = this.getSortedKeysShort();
            freeKey = sortedShorts.length == 0?0:sortedShorts[0] + 1;

            for(int i = 0; i < sortedShorts.length; ++i) {
                if(i != sortedShorts.length - 1 && freeKey != sortedShorts[i + 1]) {
                    break;
                }

                ++freeKey;
            }
        } else {
            if(this.keyType != 3) {
                throw new RuntimeException("getFreeKey: key type error.");
            }

            int[] sortedInts = this.getSortedKeysInt();
            freeKey = sortedInts.length == 0?0:sortedInts[0] + 1;

            for(int i = 0; i < sortedInts.length; ++i) {
                if(i != sortedInts.length - 1 && freeKey != sortedInts[i + 1]) {
                    break;
                }

                ++freeKey;
            }
        }

        return freeKey;
    }

    /**
     * Sorts a copy so that the live key array keeps insertion order for index-based callers; with
     * size 0 the sort range is 0 to -1 and nothing is done.
     */
    public final byte[] getSortedKeysByte() {
        if(this.keyType != 1) {
            throw new RuntimeException("getSortedKeysByte: key type error.");
        } else {
            byte[] sorted = new byte[this.size];

            int i;
            for(i = 0; i < this.size; ++i) {
                sorted[i] = ((byte[])this.keys)[i];
            }

            quickSortBytes(sorted, 0, sorted.length - 1);
            return sorted;
        }
    }

    private short[] getSortedKeysShort() {
        if(this.keyType != 2) {
            throw new RuntimeException("getSortedKeysShort: key type error.");
        } else {
            short[] sorted = new short[this.size];

            int i;
            for(i = 0; i < this.size; ++i) {
                sorted[i] = ((short[])this.keys)[i];
            }

            quickSortShorts(sorted, 0, sorted.length - 1);
            return sorted;
        }
    }

    private int[] getSortedKeysInt() {
        if(this.keyType != 3) {
            throw new RuntimeException("getSortedKeysInt: key type error.");
        } else {
            int[] sorted = new int[this.size];

            int i;
            for(i = 0; i < this.size; ++i) {
                sorted[i] = ((int[])this.keys)[i];
            }

            quickSortInts(sorted, 0, sorted.length - 1);
            return sorted;
        }
    }

    /**
     * Matches by identity (==), not equals, and returns the first key in insertion order whose
     * value is that very object, or -1 if none is. Each step repeats getValueObject's linear
     * search, so the scan is quadratic in size.
     */
    public final byte getKeyByteByValue(Object value) {
        int foundIndex = -1;

        for(int i = 0; i < this.size; ++i) {
            if(this.keyType != 1) {
                throw new RuntimeException("getKeyByteByValue: key type error.");
            }

            if(this.valueType != 5) {
                throw new RuntimeException("getKeyByteByValue: value type error.");
            }

            if(value == this.getValueObject(((byte[])this.keys)[i])) {
                foundIndex = i;
                break;
            }
        }

        if(this.keyType == 1) {
            return foundIndex == -1?-1:((byte[])this.keys)[foundIndex];
        } else {
            throw new RuntimeException("getKeyByteByValue: key type error.");
        }
    }

    /**
     * Int-key counterpart of getKeyByteByValue, with the same identity match and the same -1
     * result.
     */
    private int getKeyIntByValue(Object value) {
        int foundIndex = -1;

        for(int i = 0; i < this.size; ++i) {
            if(this.keyType != 3) {
                throw new RuntimeException("getKeyIntByValue: key type error.");
            }

            if(this.valueType != 5) {
                throw new RuntimeException("getKeyIntByValue: value type error.");
            }

            if(value == this.getValueObject(((int[])this.keys)[i])) {
                foundIndex = i;
                break;
            }
        }

        if(this.keyType == 3) {
            return foundIndex == -1?-1:((int[])this.keys)[foundIndex];
        } else {
            throw new RuntimeException("getKeyIntByValue: key type error.");
        }
    }

    /**
     * Shifts each later pair down one place so insertion order is kept, and leaves capacity as it
     * was; a missing key changes nothing. Keys [4, 9, 2] lose 9 and become [4, 2, -1] with size 2.
     */
    public final void removeKey(int key) {
        int index = this.findKeyIndex(key);
        if(index != -1) {
            if(index + 1 < this.size) {
                for(int i = index + 1; i < this.size; ++i) {
                    if(this.keyType == 1) {
                        ((byte[])this.keys)[i - 1] = ((byte[])this.keys)[i];
                    } else if(this.keyType == 2) {
                        ((short[])this.keys)[i - 1] = ((short[])this.keys)[i];
                    } else {
                        if(this.keyType != 3) {
                            throw new RuntimeException("removeKey: key type error.");
                        }

                        ((int[])this.keys)[i - 1] = ((int[])this.keys)[i];
                    }

                    if(this.valueType == 1) {
                        ((byte[])this.values)[i - 1] = ((byte[])this.values)[i];
                    } else if(this.valueType == 2) {
                        ((short[])this.values)[i - 1] = ((short[])this.values)[i];
                    } else if(this.valueType == 3) {
                        ((int[])this.values)[i - 1] = ((int[])this.values)[i];
                    } else {
                        if(this.valueType != 5) {
                            throw new RuntimeException("removeKey: value type error.");
                        }

                        ((Object[])this.values)[i - 1] = ((Object[])this.values)[i];
                    }
                }
            }

            // size is decremented first, so it now indexes the slot the shift left behind; Object
            // values are reset to null so the reference is released.
            --this.size;
            if(this.keyType == 1) {
                ((byte[])this.keys)[this.size] = -1;
            } else if(this.keyType == 2) {
                ((short[])this.keys)[this.size] = -1;
            } else {
                if(this.keyType != 3) {
                    throw new RuntimeException("removeKey: key type error.");
                }

                ((int[])this.keys)[this.size] = -1;
            }

            if(this.valueType == 1) {
                ((byte[])this.values)[this.size] = -1;
            } else if(this.valueType == 2) {
                ((short[])this.values)[this.size] = -1;
            } else if(this.valueType == 3) {
                ((int[])this.values)[this.size] = -1;
            } else {
                if(this.valueType != 5) {
                    throw new RuntimeException("removeKey: value type error.");
                }

                ((Object[])this.values)[this.size] = null;
            }

        }
    }

    /**
     * containsValue first confirms a match with equals; the key is then found by identity and
     * removed through removeKey.
     */
    public final void removeValue(Object value) {
        if(!this.containsValue(value)) {
            return;
        }

        if(this.keyType == 1) {
            this.removeKey(this.getKeyByteByValue(value));
        } else {
            // Short keys have no separate lookup method, so the identity scan of getKeyByteByValue
            // is repeated here for short arrays.
            if(this.keyType == 2) {
                int foundIndex = -1;

                for(int i = 0; i < this.size; ++i) {
                    if(this.keyType != 2) {
                        throw new RuntimeException("getKeyShortByValue: key type error.");
                    }

                    if(this.valueType != 5) {
                        throw new RuntimeException("getKeyShortByValue: value type error.");
                    }

                    if(value == this.getValueObject(((short[])this.keys)[i])) {
                        foundIndex = i;
                        break;
                    }
                }

                if(this.keyType == 2) {
                    this.removeKey(foundIndex == -1?-1:((short[])this.keys)[foundIndex]);
                    return;
                }

                throw new RuntimeException("getKeyShortByValue: key type error.");
            }

            if(this.keyType == 3) {
                this.removeKey(this.getKeyIntByValue(value));
            } else if(this.keyType == 5) {
                // Object keys are rejected whether or not a matching value exists.
                throw new RuntimeException("removeValue: key type not implemented yet.");
            } else {
                throw new RuntimeException("removeValue: key type error.");
            }
        }
    }

    // partitions around the first element, recurses on the left part and loops on the right part
    private static void quickSortBytes(byte[] items, int leftIndex, int rightIndex) {
        int pivotIndex;
        // Ranges of length 0 or 1 end the loop at once; each pass moves leftIndex past the placed
        // pivot, so only left parts add stack depth.
        for(; leftIndex < rightIndex; leftIndex = pivotIndex + 1) {
            int high = rightIndex;
            int low = leftIndex;
            // Taking the first element as pivot means already sorted input splits into an empty
            // left part and a right part one shorter, so such input costs quadratic time.
            byte pivot = items[leftIndex];

            // Tracing [3, 5, 1]: pivot 3, low moves to index 1, 5 and 1 swap to give [3, 1, 5],
            // high steps back to 1 and low moves past it to 2, so the loop ends with low beyond
            // high.
            while(low < high) {
                if(items[high] > pivot) {
                    --high;
                } else if(items[low] <= pivot) {
                    ++low;
                } else {
                    swapBytes(items, low, high);
                }
            }

            // high ends on the last item not greater than the pivot, so swapping the pivot there
            // leaves smaller or equal items on its left and larger ones on its right: [3, 1, 5]
            // becomes [1, 3, 5] with pivotIndex 1.
            swapBytes(items, leftIndex, high);
            pivotIndex = high;
            // For the trace above this sorts range 0..0, and the loop then continues with range
            // 2..2.
            quickSortBytes(items, leftIndex, pivotIndex - 1);
        }

    }

    private static void swapBytes(byte[] arr, int leftIndex, int rightIndex) {
        byte temp = arr[leftIndex];
        arr[leftIndex] = arr[rightIndex];
        arr[rightIndex] = temp;
    }

    /**
     * Same algorithm as quickSortBytes, applied to short keys.
     */
    private static void quickSortShorts(short[] items, int leftIndex, int rightIndex) {
        int pivotIndex;
        for(; leftIndex < rightIndex; leftIndex = pivotIndex + 1) {
            int high = rightIndex;
            int low = leftIndex;
            short pivot = items[leftIndex];

            while(low < high) {
                if(items[high] > pivot) {
                    --high;
                } else if(items[low] <= pivot) {
                    ++low;
                } else {
                    swapShorts(items, low, high);
                }
            }

            swapShorts(items, leftIndex, high);
            pivotIndex = high;
            quickSortShorts(items, leftIndex, pivotIndex - 1);
        }

    }

    private static void swapShorts(short[] arr, int leftIndex, int rightIndex) {
        short temp = arr[leftIndex];
        arr[leftIndex] = arr[rightIndex];
        arr[rightIndex] = temp;
    }

    /**
     * Same algorithm as quickSortBytes, applied to int keys.
     */
    private static void quickSortInts(int[] items, int leftIndex, int rightIndex) {
        int pivotIndex;
        for(; leftIndex < rightIndex; leftIndex = pivotIndex + 1) {
            int high = rightIndex;
            int low = leftIndex;
            int pivot = items[leftIndex];

            while(low < high) {
                if(items[high] > pivot) {
                    --high;
                } else if(items[low] <= pivot) {
                    ++low;
                } else {
                    swapInts(items, low, high);
                }
            }

            swapInts(items, leftIndex, high);
            pivotIndex = high;
            quickSortInts(items, leftIndex, pivotIndex - 1);
        }

    }

    private static void swapInts(int[] arr, int leftIndex, int rightIndex) {
        int temp = arr[leftIndex];
        arr[leftIndex] = arr[rightIndex];
        arr[rightIndex] = temp;
    }
}
