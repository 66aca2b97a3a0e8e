/*
 * Holds static game data: a byte-keyed map giving keys 5 and 20 three-int arrays, and five int
 * pairs.
 */
package unnamed;

public final class LevelTable {
    public static MultiTypeMap lookupTable = (new MultiTypeMap((byte)1, (byte)5, 2)).put(5, new int[]{0, 5, 240}).put(20, new int[]{0, 10, 240});
    public static int[][] positions = new int[][]{{17, 400}, {50, 430}, {150, 500}, {184, 400}, {223, 400}};

    public LevelTable() {
    }
}
