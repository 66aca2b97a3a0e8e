/*
 * Keeps the game's item collections in static MultiTypeMap fields and offers lookup, filtering,
 * stacking and stream I/O over them. init must run before the single-argument helpers, because
 * those read the shared cache map. insert, findExisting and the findBy methods all route through
 * findMatch, which compares type, variant and, for plants, four genes. A separate counters map
 * holds a nested map per type, keyed by subtype. load rebuilds these counters from a stream, while
 * save and readItems write and read item lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Inventory {
	/**
	 * Default inventory read by the overloads that take no map argument; init creates it only when
	 * it is still null, so existing contents survive repeated init calls.
	 */
	public static MultiTypeMap cache = null;
	/**
	 * Two-level tally: type byte maps to a MultiTypeMap of subtype to int, filled by addToCounter.
	 */
	public static MultiTypeMap counters = null;
	
	public static MultiTypeMap equipped;
	public static boolean loaded = false;
	
	/**
	 * Unlike cache and counters, equipped is rebuilt on every call with two fresh items under keys
	 * 0 and 1.
	 */
	public static void init() {
		if (cache == null) {
			cache = new MultiTypeMap((byte)1, (byte)5, 40);
		}
		
		if (counters == null) {
			counters = new MultiTypeMap((byte)1, (byte)5, 50);
		}
		
		equipped = new MultiTypeMap((byte)1, (byte)5, 2);
		equipped.size = 0;
		
		Item it = new Item((byte)11);
		Inventory.equipped.put(0, it);
		
		it = new Item((byte)8);
		Inventory.equipped.put(1, it);
	}
	
	/**
	 * Stacks the item onto an entry that findMatch finds in inv by calling absorb; with no match
	 * the item is stored under the key from getFreeKey.
	 */
	public static void insert(MultiTypeMap inv, Item item) {
		// Non-plant items keep these -1 values, which findMatch never reads because it checks
		// genes only for type 4.
		byte[] genes = new byte[] {-1, -1, -1, -1};
		
		if (item.itemType == 4) {
			Plant p = (Plant)item;
			genes[0] = p.genes[0];
			genes[1] = p.genes[1];
			genes[2] = p.genes[2];
			genes[3] = p.genes[3];
		}
		
			
		Item i = findMatch(inv, item.itemType, item.variant, genes[0], genes[1], genes[2], genes[3]);
		if (i != null) {
			i.absorb(item);
		}
		else {
			int freekey = inv.getFreeKey();
			inv.put((byte)freekey, item);
		}
	}
	
	
	public static Item findByType(byte type) {
		return findByType(cache, type);
	}
	
	public static Item findByType(MultiTypeMap inv, byte type) {
		return findMatch(inv, type, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
	}
	
	public static Item findByTypeAndSubtype(MultiTypeMap inv, byte type, byte subtype) {
		return findMatch(inv, type, subtype, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
	}
	
	public static Item findByTypeAndSubtype(byte type, byte subtype) {
		return findMatch(cache, type, subtype, (byte)-1, (byte)-1, (byte)-1, (byte)-1);
	}
	
	public static Item findExisting(MultiTypeMap target, Item item) {
		byte[] genes = new byte[] {-1, -1, -1, -1};
		
		if (item.itemType == 4) {
			Plant p = (Plant)item;
			genes[0] = p.genes[0];
			genes[1] = p.genes[1];
			genes[2] = p.genes[2];
			genes[3] = p.genes[3];
		}
		
			
		return findMatch(target, item.itemType, item.variant, genes[0], genes[1], genes[2], genes[3]);
	}
	
	/**
	 * Scans the first size values in order and returns the first item whose type and variant equal
	 * the arguments exactly, so -1 matches only items stored with -1. For type 4 the four genes
	 * must also match, otherwise null.
	 */
	private static Item findMatch(MultiTypeMap target,
								   byte type, byte subtype,
								   byte gene0, byte gene1, byte gene2, byte gene3) {
		int lsize = target.size;
		Object[] values = target.getObjectValues();
		Item t = null;
		Plant p;
		
		for (int i = 0; i < lsize; i++) {
			t = (Item)values[i];
			
			if (t.itemType == type &&
				t.variant == subtype) {
				if (type != 4) {
					return t;
				}
				else {
					p = (Plant)t;
					if (p.genes[0] == gene0 &&
						p.genes[1] == gene1 &&
						p.genes[2] == gene2 &&
						p.genes[3] == gene3) {
						return t;
					}
				}
			}
		}
		return null;
	}
	
	public static MultiTypeMap filterByType(byte type, boolean nonzeroOnly) {
		return filterByTypes(new byte[] {type}, nonzeroOnly);
	}
	
	public static MultiTypeMap filterByType(MultiTypeMap target, byte type, boolean nonzeroOnly) {
		return filterItems(target, new byte[] {type}, nonzeroOnly);
	}
	
	public static MultiTypeMap filterByTypes(byte[] types, boolean nonzeroOnly) {
		return filterItems(cache, types, nonzeroOnly);
	}
	
	/**
	 * Copies matching items into a new map under fresh free keys, so source keys are lost; a null
	 * types array accepts every type.
	 */
	public static MultiTypeMap filterItems(MultiTypeMap src, byte[] types, boolean nonzeroOnly) {
		MultiTypeMap dest = new MultiTypeMap((byte)1, (byte)5, src.size);
		Item t;
		boolean match;
		
		for (int i = 0; i < src.size; i++) {
			t = (Item)src.getObjectValues()[i];
			match = false;
			
			if (types != null) {
				for (int j = 0; j < types.length; j++) {
					if (t.itemType == types[j]) {
						match = true;
						break;
					}
				}
			}
			else {
				match = true;
			}
			
			// Runs after the type test, so a zero duration drops an item even when its type
			// matched.
			if (nonzeroOnly && t.getDuration() == 0) {
				match = false;
			}
			
			if (match) {
				dest.put(dest.getFreeKey(), t);
			}
		}
		
		return dest;
	}
	
	/**
	 * Unlike filterItems, matches keep their original cache keys, visited in sorted-key order.
	 */
	public static MultiTypeMap filterItemsByType(byte type, byte[] subtypes, boolean nonzeroOnly) {
		MultiTypeMap src = Inventory.cache;
		MultiTypeMap dest = new MultiTypeMap((byte)1, (byte)5, 10);
		boolean match;
		Item t;
		
		byte[] keys = src.getSortedKeysByte();
		for (int i = 0; i < src.size; i++) {
			t = (Item)src.getValueObject(keys[i]);
			match = false;
			
			if (t.itemType == type) {
				for (int j = 0; j < subtypes.length; j++) {
					if (t.variant == subtypes[j]) {
						match = true;
					}
				}
			}
		
			if (nonzeroOnly && t.getDuration() == 0) {
				match = false;
			}
			
			if (match) {
				dest.put(keys[i], t);
			}
		}
		
		return dest;
	}

	/**
	 * Creates counters and the per-type submap on demand, so it works before init.
	 */
	public static void addToCounter(byte type, byte subtype, short deltaval) {
		if (counters == null) {
			counters = new MultiTypeMap((byte)1, (byte)5, 50);
		}
		
		MultiTypeMap typeCounts = (MultiTypeMap)counters.getValueObject(type);
		if (typeCounts == null) {
			typeCounts = new MultiTypeMap((byte)1, (byte)3, 10);
			counters.put(type, typeCounts);
		}
		
		int val = typeCounts.getValueInt(subtype);
		// A value of -1 is read as no entry yet, and the delta becomes the starting value.
		if (val == -1) {
			val = deltaval;
		}
		else if (val < 30000) {
			val += deltaval;
		}
		
		typeCounts.put(subtype, val);
	}
	
	/**
	 * Reads an int record count, then byte type, byte subtype and short delta per record, each
	 * added to counters rather than replacing it.
	 */
	public static void load(DataInputStream file) throws IOException {
		int size = file.readInt();
		byte type, subtype;
		short deltaval;
		
		for (int i = 0; i < size; i++) {
			type = file.readByte();
			subtype = file.readByte();
			deltaval = file.readShort();
			
			addToCounter(type, subtype, deltaval);
		}
	}
	
	/**
	 * Writes a short count, then each item through writeTo in the order of getByteKeys.
	 */
	public static void save(DataOutputStream file, MultiTypeMap items) throws IOException {
		file.writeShort(items.size);
		Item item;
		for (int i = 0; i < items.size; i++) {
			item = (Item)items.getValueObject(items.getByteKeys()[i]);
			item.writeTo(file);
		}
	}
	
	/**
	 * Mirror of save: reads a short count, then that many items through Item.read, each stored
	 * under a fresh free key.
	 */
	public static MultiTypeMap readItems(DataInputStream dis) throws IOException {
		MultiTypeMap items = new MultiTypeMap((byte)1, (byte)5, 10);
		short count = dis.readShort();
		
		Item t;
		for (int i = 0; i < count; i++) {
			t = Item.read(dis);
			items.put(items.getFreeKey(), t);
		}
		
		return items;
	}
}
