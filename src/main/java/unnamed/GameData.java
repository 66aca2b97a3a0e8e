/*
 * Holds the game's lookup data as static fields: resource file names, tables that map small
 * integer codes to other integers, per-plant statistics and per-scene coordinate arrays, most
 * built by chaining put calls on MultiTypeMap. Java fills these fields in declaration order when
 * the class is initialized, and some later fields rely on earlier ones. updateAll builds a map of
 * item instances on its first call and pushes zero-duration copies of some of them into
 * Inventory.cache. Later calls return at once.
 */
package unnamed;

/**
 * Every member is static, so one copy of each table is shared by all readers. Fields not marked
 * final can be reassigned from any code in the program.
 */
final public class GameData
{
  public static String phonePrefix = "+7xxxxxxxxx";
  /**
   * Values run from largest to smallest, so a scan in array order meets 300 first.
   */
  public static final short[] thresholds = new short[]{300, 200, 100};
  /**
   * Keys start at 8 rather than 0, so lookups with 0 to 3 hit no entry here.
   */
  public static MultiTypeMap toolFiles = new MultiTypeMap((byte)1, (byte)5, 4)
    .put(8, "tool_watering.bin").put(9, "tool_fertilizer.bin").put(10, "tool_spray.bin")
    .put(11, "tool_scissors.bin");
  public static MultiTypeMap decorFiles = new MultiTypeMap((byte)1, (byte)5, 5)
    .put(0, "dec0.bin").put(1, "dec1.bin").put(2, "dec2.bin")
    .put(3, "dec3.bin").put(4, "dec4.bin");
  /**
   * Six keys share four names: keys 2 and 3 both give pot3.bin and keys 4 and 5 both give
   * pot4.bin, while key 0 gives pot1.bin.
   */
  public static MultiTypeMap potFiles = new MultiTypeMap((byte)1, (byte)5, 6)
    .put(0, "pot1.bin").put(1, "pot2.bin").put(2, "pot3.bin")
    .put(3, "pot3.bin").put(4, "pot4.bin").put(5, "pot4.bin");
  /**
   * Each name begins with its own array index and an underscore, from 0 to 8. This matches the
   * nine keys used by the per-plant tables further down.
   */
  public static final String[] plantNames = new String[]{
    "0_фиалка", "1_нектарин", "2_фуксия", "3_орхидея",
    "4_стрелиция", "5_роза", "6_вьюнок", "7_земляника", "8_денежное_дерево"
  };
  /**
   * Its last fifteen entries are read out of decorFiles, toolFiles and potFiles. Those maps must
   * stay declared above this field: static fields initialize in text order, so a reference to a
   * field declared lower down would still be null and getValueObject would throw
   * NullPointerException. The array has 31 entries, and pot3.bin and pot4.bin each appear twice
   * because potFiles repeats them.
   */
  public static String[] assetFiles = new String[]{
    "tileset.png",
    "medals.png",
    "cursors.bin",
    "menu.bin",
    "bg_shared.bin",
    "gui.bin",
    "settings.png",
    "alerts.png",
    "plant_status_icons.png",
    "action_menu.png",
    "item_icons_1.bin",
    "item_icons_2.bin",
    "greenhouse_static_items.bin",
    "greenhouse_click_items.bin",
    "greenhouse_scene_menu.bin",
    "transgenes_hormones.png",
    (String)decorFiles.getValueObject(0),
    (String)decorFiles.getValueObject(1),
    (String)decorFiles.getValueObject(2),
    (String)decorFiles.getValueObject(3),
    (String)decorFiles.getValueObject(4),
    (String)toolFiles.getValueObject(8),
    (String)toolFiles.getValueObject(9),
    (String)toolFiles.getValueObject(10),
    (String)toolFiles.getValueObject(11),
    (String)potFiles.getValueObject(0),
    (String)potFiles.getValueObject(1),
    (String)potFiles.getValueObject(2),
    (String)potFiles.getValueObject(3),
    (String)potFiles.getValueObject(4),
    (String)potFiles.getValueObject(5)
  };
  /**
   * action_menu.png also appears in assetFiles and memoryFiles.
   */
  public static final String[] snakeFiles = new String[]{
    "minigame_snake_map.png",
    "minigame_snake_genes.png",
    "minigame_snake_head.bin",
    "minigame_snake_star.png",
    "minigame_snake_statusbar.png",
    "action_menu.png",
    "minigame_snake_bonuses.bin"
  };
  /**
   * item_icons_1.bin and item_icons_2.bin are also listed in assetFiles.
   */
  public static final String[] memoryFiles = new String[]{
    "minigames_memory.bin", "action_menu.png", "item_icons_1.bin", "item_icons_2.bin"
  };
  public static final String[] butterflyFiles = new String[]{
    "minigames_butterfly_ts.png",
    "butterfly1.bin",
    "minigames_butterfly.bin",
    "spider.bin",
    "ladybug.bin",
    "butterfly3.bin"
  };
  /**
   * Each entry begins with an underscore and has no base name in front of it.
   */
  public static final String[] plantPartFiles = new String[]{
    "_skeleton.png", "_leaf.png", "_bloom.png", "_fruit.png"
  };

  /**
   * Keys 5 and 20 form the same key pair used by toolProperties, rewardTable, sizeCodes and the
   * three coordinate maps below. They are also the two values updateAll passes to initForPlayer,
   * so a new key of this kind needs an entry in each of these maps.
   */
  public static final MultiTypeMap fruitStages = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(5, 112).put(20, 114);
  public static final MultiTypeMap flowerStages = new MultiTypeMap((byte)1, (byte)3, 6)
    .put(0, 58).put(1, 59).put(2, 60).put(3, 61).put(4, 62).put(5, 63);
  public static final MultiTypeMap leafStages = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 65).put(1, 66).put(2, 67);
  /**
   * Keys run 0 to 8 and then jump to 100 to 102. emblems uses exactly the same key set.
   */
  public static final MultiTypeMap treeStages = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(0, 43).put(1, 44).put(2, 45).put(3, 46).put(4, 47).put(5, 48).put(6, 49).put(7, 50)
    .put(8, 51).put(100, 265).put(101, 266).put(102, 267);
  /**
   * The six keys 0 to 5 are put out of numeric order, with 5 first and 3 last.
   */
  public static final MultiTypeMap seedStages = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(5, 3).put(0, 16).put(1, 17).put(2, 18).put(4, 104).put(3, 19);
  /**
   * Keys come from ScreenManager command constants, COMMAND_0 through COMMAND_44 except
   * COMMAND_43. COMMAND_11 and COMMAND_44 both map to 36, and COMMAND_23 is put between COMMAND_18
   * and COMMAND_19.
   */
  public static final MultiTypeMap itemStates = new MultiTypeMap((byte)1, (byte)3, 26)
    .put(ScreenManager.COMMAND_0, 20).put(ScreenManager.COMMAND_1, 21).put(ScreenManager.COMMAND_2, 22).put(ScreenManager.COMMAND_3, 23)
    .put(ScreenManager.COMMAND_4, 24).put(ScreenManager.COMMAND_5, 2).put(ScreenManager.COMMAND_6, 26).put(ScreenManager.COMMAND_7, 25)
    .put(ScreenManager.COMMAND_8, 33).put(ScreenManager.COMMAND_9, 34).put(ScreenManager.COMMAND_10, 35).put(ScreenManager.COMMAND_11, 36)
    .put(ScreenManager.COMMAND_12, 182).put(ScreenManager.COMMAND_13, 183).put(ScreenManager.COMMAND_14, 37).put(ScreenManager.COMMAND_15, 97)
    .put(ScreenManager.COMMAND_16, 98).put(ScreenManager.COMMAND_17, 100).put(ScreenManager.COMMAND_18, 101).put(ScreenManager.COMMAND_23, 433)
    .put(ScreenManager.COMMAND_19, 102).put(ScreenManager.COMMAND_20, 103).put(ScreenManager.COMMAND_21, 105).put(ScreenManager.COMMAND_22, 107)
    .put(ScreenManager.COMMAND_24, 108).put(ScreenManager.COMMAND_25, 109).put(ScreenManager.COMMAND_26, 110).put(ScreenManager.COMMAND_44, 36)
    .put(ScreenManager.COMMAND_27, 331).put(ScreenManager.COMMAND_28, 332).put(ScreenManager.COMMAND_29, 333).put(ScreenManager.COMMAND_30, 173).put(ScreenManager.COMMAND_31, 260)
    .put(ScreenManager.COMMAND_32, 398).put(ScreenManager.COMMAND_33, 396).put(ScreenManager.COMMAND_34, 397).put(ScreenManager.COMMAND_35, 417)
    .put(ScreenManager.COMMAND_36, 390).put(ScreenManager.COMMAND_37, 391).put(ScreenManager.COMMAND_38, 392).put(ScreenManager.COMMAND_39, 393)
    .put(ScreenManager.COMMAND_40, 394).put(ScreenManager.COMMAND_41, 395).put(ScreenManager.COMMAND_42, 399);

  public static final MultiTypeMap waterStates = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 74).put(1, 73).put(2, 72).put(3, 71);
  public static final MultiTypeMap budStates = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 77).put(1, 78).put(2, 76);
  public static final MultiTypeMap soilStates = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 53).put(1, 54).put(2, 55).put(3, 56).put(4, 57);
  /**
   * Keys are 9, 10, 12, 13 and 14, skipping 11. bedProperties and mapTypes use the same set, and
   * uiTypes uses it plus 0 and 1.
   */
  public static final MultiTypeMap pestStates = new MultiTypeMap((byte)1, (byte)3, 7)
    .put(9, 64).put(10, 68).put(12, 14).put(13, 15).put(14, 70);
  /**
   * Keys 106 and 107 both map to 271, and key 3 maps to itself.
   */
  public static final MultiTypeMap diseaseStates = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(6, 260).put(1, 261).put(2, 5).put(7, 262).put(3, 3).put(9, 263)
    .put(8, 264).put(5, 4).put(4, 1).put(0, 437).put(106, 271).put(107, 271);
  public static final MultiTypeMap growthStates = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(0, 268).put(1, 269).put(2, 103).put(3, 102).put(4, 101).put(5, 433);
  /**
   * Keys 0 to 4 are followed by 100, which maps to 8.
   */
  public static final MultiTypeMap stemStates = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 139).put(1, 64).put(2, 68).put(3, 270).put(4, 333).put(100, 8);

  /**
   * There is one entry for each Alert kind from itemKind10 through itemKind41, which is 32 entries
   * in all. plantSpriteIds below is keyed by the same kinds.
   */
  public static final MultiTypeMap plantProperties = new MultiTypeMap((byte)1, (byte)3, 50)
    .put(Alert.itemKind10, 350).put(Alert.itemKind11, 351).put(Alert.itemKind12, 368).put(Alert.itemKind13, 352)
    .put(Alert.itemKind14, 353).put(Alert.itemKind15, 354).put(Alert.itemKind16, 355).put(Alert.itemKind17, 356)
    .put(Alert.itemKind18, 362).put(Alert.itemKind19, 359).put(Alert.itemKind20, 361).put(Alert.itemKind21, 360)
    .put(Alert.itemKind22, 369).put(Alert.itemKind23, 357).put(Alert.itemKind24, 358).put(Alert.itemKind25, 370)
    .put(Alert.itemKind26, 363).put(Alert.itemKind27, 364).put(Alert.itemKind28, 365).put(Alert.itemKind29, 371)
    .put(Alert.itemKind30, 372).put(Alert.itemKind31, 373).put(Alert.itemKind32, 374).put(Alert.itemKind33, 375)
    .put(Alert.itemKind34, 376).put(Alert.itemKind35, 377).put(Alert.itemKind36, 378).put(Alert.itemKind37, 379)
    .put(Alert.itemKind38, 380).put(Alert.itemKind39, 381).put(Alert.itemKind40, 382).put(Alert.itemKind41, 383);

  public static final MultiTypeMap fruitProperties = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 242).put(1, 241).put(2, 243).put(3, 239);
  public static final MultiTypeMap seedProperties = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 245).put(1, 246).put(2, 244);
  public static final MultiTypeMap flowerProperties = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 220).put(1, 221).put(2, 222).put(3, 223).put(4, 224);
  public static final MultiTypeMap leafProperties = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 232).put(1, 233).put(2, 234);
  public static final MultiTypeMap toolProperties = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(5, 249).put(20, 251);
  public static final MultiTypeMap potProperties = new MultiTypeMap((byte)1, (byte)3, 6)
    .put(0, 225).put(1, 226).put(2, 227).put(3, 228).put(4, 229).put(5, 230);
  public static final MultiTypeMap bedProperties = new MultiTypeMap((byte)1, (byte)3, 7)
    .put(9, 231).put(10, 235).put(12, 237).put(13, 238).put(14, 236);

  /**
   * Each of the 32 kinds maps to one of itemKind0 to itemKind9, and many share a target. For
   * example, itemKind18 through itemKind25 all map to itemKind5, and itemKind29 through itemKind41
   * all map to itemKind8.
   */
  public static final MultiTypeMap plantSpriteIds = new MultiTypeMap((byte)1, (byte)1, 50)
    .put(Alert.itemKind10, Alert.itemKind3).put(Alert.itemKind11, Alert.itemKind3).put(Alert.itemKind12, Alert.itemKind3).put(Alert.itemKind13, Alert.itemKind2)
    .put(Alert.itemKind14, Alert.itemKind2).put(Alert.itemKind15, Alert.itemKind7).put(Alert.itemKind16, Alert.itemKind6).put(Alert.itemKind17, Alert.itemKind0)
    .put(Alert.itemKind18, Alert.itemKind5).put(Alert.itemKind19, Alert.itemKind5).put(Alert.itemKind20, Alert.itemKind5).put(Alert.itemKind21, Alert.itemKind5)
    .put(Alert.itemKind22, Alert.itemKind5).put(Alert.itemKind23, Alert.itemKind5).put(Alert.itemKind24, Alert.itemKind5).put(Alert.itemKind25, Alert.itemKind5)
    .put(Alert.itemKind26, Alert.itemKind9).put(Alert.itemKind27, Alert.itemKind4).put(Alert.itemKind28, Alert.itemKind1).put(Alert.itemKind29, Alert.itemKind8)
    .put(Alert.itemKind30, Alert.itemKind8).put(Alert.itemKind31, Alert.itemKind8).put(Alert.itemKind32, Alert.itemKind8).put(Alert.itemKind33, Alert.itemKind8)
    .put(Alert.itemKind34, Alert.itemKind8).put(Alert.itemKind35, Alert.itemKind8).put(Alert.itemKind36, Alert.itemKind8).put(Alert.itemKind37, Alert.itemKind8)
    .put(Alert.itemKind38, Alert.itemKind8).put(Alert.itemKind39, Alert.itemKind8).put(Alert.itemKind40, Alert.itemKind8).put(Alert.itemKind41, Alert.itemKind8);

  /**
   * Keys 12, 13 and 14 map to the consecutive values 0, 1 and 2.
   */
  public static final MultiTypeMap smallSprites = new MultiTypeMap((byte)1, (byte)1, 3)
    .put(12, 0).put(13, 1).put(14, 2);
  public static final MultiTypeMap rootStates = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 3).put(1, 4).put(2, 5).put(3, 6);
  public static final MultiTypeMap rootIndexes = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 0).put(1, 1).put(2, 2);

  public static final MultiTypeMap tileTypes = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 212).put(1, 210).put(2, 213).put(3, 215);
  public static final MultiTypeMap cropTypes = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 204).put(1, 203).put(2, 202);
  public static final MultiTypeMap emblems = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(0, 209).put(1, 100).put(2, 118).put(3, 117).put(4, 107).put(5, 113)
    .put(6, 218).put(7, 114).put(8, 103).put(100, 104).put(101, 110).put(102, 111);
  public static final MultiTypeMap borderTypes = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 109).put(1, 217).put(2, 216).put(3, 112).put(4, 115);
  public static final MultiTypeMap bedTypes = new MultiTypeMap((byte)1, (byte)3, 6)
    .put(0, 208).put(1, 101).put(2, 207).put(3, 206).put(4, 106).put(5, 102);
  /**
   * Every value is 0 except those for keys 3 and 5, which are 1.
   */
  public static final MultiTypeMap bedIndexes = new MultiTypeMap((byte)1, (byte)3, 6)
    .put(0, 0).put(1, 0).put(2, 0).put(3, 1).put(4, 0).put(5, 1);
  public static final MultiTypeMap pestTypes = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 108).put(1, 211).put(2, 105);
  public static final MultiTypeMap uiTypes = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(0, 200).put(1, 201).put(9, 214).put(10, 116).put(12, 119)
    .put(13, 219).put(14, 205);

  /**
   * Each key maps to itself, from 0 to 9, although the entries are put in shuffled order.
   */
  public static final MultiTypeMap gridIds = new MultiTypeMap((byte)1, (byte)3, 10)
    .put(6, 6).put(1, 1).put(2, 2).put(7, 7).put(3, 3).put(8, 8)
    .put(5, 5).put(4, 4).put(0, 0).put(9, 9);
  public static final MultiTypeMap mapIds = new MultiTypeMap((byte)1, (byte)3, 8)
    .put(0, 29).put(1, 37).put(2, 39).put(3, 48).put(4, 51).put(5, 46)
    .put(6, 38).put(7, 32).put(8, 43);
  public static final MultiTypeMap mapTypes = new MultiTypeMap((byte)1, (byte)3, 7)
    .put(9, 16).put(10, 25).put(12, 45).put(13, 49).put(14, 66);
  /**
   * Keys 1 and 3 both map to 45.
   */
  public static final MultiTypeMap markerIds = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 35).put(1, 45).put(2, 29).put(3, 45).put(4, 33);

  public static final MultiTypeMap rewardTable = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(5, 0).put(20, 149);
  public static final MultiTypeMap penaltyTable = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 9).put(1, 12).put(2, 15);
  public static final MultiTypeMap tierValues = new MultiTypeMap((byte)1, (byte)3, 3)
    .put(0, 49).put(1, 44).put(2, 39);
  public static final MultiTypeMap stepValues = new MultiTypeMap((byte)1, (byte)3, 6)
    .put(0, 5).put(1, 4).put(2, 7).put(3, 5).put(4, 4).put(5, 8);
  public static final MultiTypeMap scoreLevels = new MultiTypeMap((byte)1, (byte)3, 5)
    .put(0, 42).put(1, 55).put(2, 64).put(3, 55);
  /**
   * Each of the two keys maps to itself.
   */
  public static final MultiTypeMap sizeCodes = new MultiTypeMap((byte)1, (byte)1, 3)
    .put(5, 5).put(20, 20);
  /**
   * A null value means updateAll has not yet built the map. Setting this back to null makes the
   * next updateAll call rebuild the map and insert into Inventory.cache again.
   */
  public static MultiTypeMap cachedItems = null;
  public static final MultiTypeMap levelXp = new MultiTypeMap((byte)1, (byte)1, 2)
    .put(0, 6).put(1, 12);
  /**
   * Every value is 0 or 1.
   */
  public static final MultiTypeMap levelBonus = new MultiTypeMap((byte)1, (byte)1, 6)
    .put(0, 1).put(1, 0).put(2, 1).put(3, 0).put(4, 0).put(5, 1);
  /**
   * Keys run 1 to 14, and the values grow with the key, starting from 0 at key 1. The steps are
   * uneven: key 1 to 2 adds 3000, key 7 to 8 adds 1000 (12000 to 13000), and key 11 to 12 adds
   * 2000. Keys 0 and 15 have no entry.
   */
  public static final MultiTypeMap xpTable = new MultiTypeMap((byte)1, (byte)3, 14)
    .put(1, 0).put(2, 3000).put(3, 5000).put(4, 7000).put(5, 9000)
    .put(6, 11000).put(7, 12000).put(8, 13000).put(9, 14000)
    .put(10, 15000).put(11, 16000).put(12, 18000).put(13, 19000)
    .put(14, 20000);

  /**
   * Values climb by 10 to 50 per key up to 550 at key 13, then jump to 1000 at key 14.
   */
  public static final MultiTypeMap coinTable = new MultiTypeMap((byte)1, (byte)3, 14)
    .put(1, 90).put(2, 100).put(3, 120).put(4, 140).put(5, 160)
    .put(6, 200).put(7, 250).put(8, 300).put(9, 350).put(10, 400)
    .put(11, 450).put(12, 500).put(13, 550).put(14, 1000);
  public static final MultiTypeMap modeCodes = new MultiTypeMap((byte)1, (byte)1, 2)
    .put(0, 1).put(1, 2);
  /**
   * Holds the same two entries as modeCodes.
   */
  public static final MultiTypeMap secondaryModeCodes = new MultiTypeMap((byte)1, (byte)1, 2)
    .put(0, 1).put(1, 2);
  /**
   * All nine plants get the same value, 100.
   */
  public static final MultiTypeMap plantBaseValues = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(0, 100).put(1, 100).put(2, 100).put(3, 100).put(4, 100)
    .put(5, 100).put(6, 100).put(7, 100).put(8, 100);
  /**
   * Each plant maps to an array of eleven longs. Columns 0, 4 and 7 hold the same value for every
   * plant (0, 300 and 48), and columns 8 and 9 are equal within each row. Plant 8 alone has 4 and
   * 36 in columns 1 and 2, where the other plants have 3 and 18.
   */
  public static final MultiTypeMap plantStats = new MultiTypeMap((byte)1, (byte)5, 9)
    .put(0, new long[]{0, 3, 18, 960, 300, 216, 100, 48, 34, 34, 144})
    .put(1, new long[]{0, 3, 18, 800, 300, 144, 58, 48, 19, 19, 96})
    .put(2, new long[]{0, 3, 18, 1200, 300, 120, 44, 48, 14, 14, 192})
    .put(3, new long[]{0, 3, 18, 720, 300, 120, 28, 48, 10, 10, 48})
    .put(4, new long[]{0, 3, 18, 1560, 300, 168, 86, 48, 29, 29, 168})
    .put(5, new long[]{0, 3, 18, 1200, 300, 120, 28, 48, 10, 10, 48})
    .put(6, new long[]{0, 3, 18, 840, 300, 216, 72, 48, 24, 24, 144})
    .put(7, new long[]{0, 3, 18, 720, 300, 144, 58, 48, 19, 19, 96})
    .put(8, new long[]{0, 4, 36, 720, 300, 120, 48, 48, 10, 10, 96});
  public static final MultiTypeMap plantLargeCounts = new MultiTypeMap((byte)1, (byte)1, 9)
    .put(0, 4).put(1, 8).put(2, 2).put(3, 8).put(4, 4)
    .put(5, 6).put(6, 4).put(7, 6).put(8, 6);
  public static final MultiTypeMap plantSmallCounts = new MultiTypeMap((byte)1, (byte)1, 9)
    .put(0, 4).put(1, 4).put(2, 2).put(3, 4).put(4, 4)
    .put(5, 2).put(6, 4).put(7, 2).put(8, 2);
  public static final MultiTypeMap plantRates = new MultiTypeMap((byte)1, (byte)1, 9)
    .put(0, 40).put(1, 60).put(2, 40).put(3, 60).put(4, 50)
    .put(5, 60).put(6, 60).put(7, 50).put(8, 70);
  /**
   * This and the next two maps hold 0 or 1 per plant. The three columns differ only for plants 2,
   * 4 and 5.
   */
  public static final MultiTypeMap plantFirstFlags = new MultiTypeMap((byte)1, (byte)1, 9)
    .put(0, 0).put(1, 1).put(2, 0).put(3, 1).put(4, 0)
    .put(5, 1).put(6, 1).put(7, 0).put(8, 1);
  public static final MultiTypeMap plantSecondFlags = new MultiTypeMap((byte)1, (byte)1, 9)
    .put(0, 0).put(1, 1).put(2, 0).put(3, 1).put(4, 1)
    .put(5, 0).put(6, 0).put(7, 0).put(8, 1);
  public static final MultiTypeMap plantThirdFlags = new MultiTypeMap((byte)1, (byte)1, 9)
    .put(0, 0).put(1, 1).put(2, 1).put(3, 1).put(4, 1)
    .put(5, 0).put(6, 0).put(7, 0).put(8, 1);
  /**
   * The nine values add up to 290, with plant 6 largest at 90 and plant 8 smallest at 10.
   */
  public static final MultiTypeMap plantWeights = new MultiTypeMap((byte)1, (byte)3, 9)
    .put(0, 50).put(1, 30).put(2, 30).put(3, 20).put(4, 20)
    .put(5, 20).put(6, 90).put(7, 20).put(8, 10);

  static {
    // English plant names; the map is built but not kept
    new MultiTypeMap((byte)1, (byte)5, 9).put(0, "violet").put(1, "nectarine").put(2, "fuchsia").put(3, "orchid")
      .put(4, "strelitzia").put(5, "rose").put(6, "convolvulus").put(7, "strawberry").put(8, "money tree");
  }

  /**
   * Plants with no figure file get an empty array rather than null, so a loop over the array runs
   * zero times.
   */
  public static final MultiTypeMap figureFiles = new MultiTypeMap((byte)1, (byte)5, 9)
    .put(0, new String[]{}).put(1, new String[]{"figure_nectarine.fgr"})
    .put(2, new String[]{"figure_fuchsia.fgr"}).put(3, new String[]{})
    .put(4, new String[]{}).put(5, new String[]{"figure_rose.fgr"})
    .put(6, new String[]{}).put(7, new String[]{"figure_strawberry.fgr"})
    .put(8, new String[]{"figure_money_tree.fgr"});

  /**
   * Each key has nine rows of three shorts. The first column of each row counts from 0 to 8, the
   * same range as the per-plant keys.
   */
  public static MultiTypeMap plantCoordinates = new MultiTypeMap((byte)1, (byte)5, 2)
    .put(5, new short[][]{
      {0, 25, 42}, {1, 8, 338}, {2, 381, 188},
      {3, 36, 201}, {4, 392, 39}, {5, 65, 293},
      {6, 198, 362}, {7, 398, 348}, {8, 365, 277}
    })
    .put(20, new short[][]{
      {0, 25, 22}, {1, 28, 408}, {2, 403, 188},
      {3, 8, 201}, {4, 392, 19}, {5, 1, 297},
      {6, 190, 432}, {7, 370, 418}, {8, 432, 275}
    });
  /**
   * Rows hold four shorts each, and the last column is always 0 or 2. Key 5 has two rows, and key
   * 20 begins with the same two rows and adds five more.
   */
  public static MultiTypeMap placementCoordinates = new MultiTypeMap((byte)1, (byte)5, 2)
    .put(5, new short[][]{{0, 238, 114, 0}, {0, 238, 114, 2}})
    .put(20, new short[][]{
      {0, 238, 114, 0}, {0, 238, 114, 2},
      {1, 478, 399, 0}, {1, 0, 399, 2},
      {2, 102, 247, 0}, {2, 371, 247, 2},
      {3, 237, 252, 0}
    });
  /**
   * The number of pairs equals the key: key 5 has five pairs and key 20 has twenty.
   */
  public static MultiTypeMap slotCoordinates = new MultiTypeMap((byte)1, (byte)5, 2)
    .put(5, new short[][]{
      {146, 235}, {242, 242}, {331, 234},
      {186, 330}, {296, 331}
    })
    .put(20, new short[][]{
      {71, 168}, {116, 132}, {164, 85},
      {238, 105}, {308, 85}, {358, 132},
      {401, 168}, {227, 201}, {115, 298},
      {165, 298}, {216, 298}, {264, 298},
      {317, 298}, {366, 298}, {114, 399},
      {161, 399}, {211, 399}, {268, 399},
      {314, 399}, {368, 399}
    });

  /**
   * Builds cachedItems once and seeds Inventory.cache from it.
   */
  public static void updateAll() {
    // This guard makes every call after the first return without building the map or inserting
    // anything.
    if (cachedItems != null) return;
    // Keys 0 to 7 hold Plant objects built from their own key, keys 8 to 33 hold Item objects
    // built with one or two byte arguments, and key 34 holds an EmptyItem set up with 5. The field
    // is assigned only after the whole chain finishes, so if a constructor throws, cachedItems
    // stays null and the next call builds again.
    cachedItems = new MultiTypeMap((byte)1, (byte)5, 35)
      .put(0, new Plant((byte)0))
      .put(1, new Plant((byte)1))
      .put(2, new Plant((byte)2)).put(3, new Plant((byte)3))
      .put(4, new Plant((byte)4)).put(5, new Plant((byte)5))
      .put(6, new Plant((byte)6)).put(7, new Plant((byte)7))
      .put(8, new Item((byte)2, (byte)0)).put(9, new Item((byte)2, (byte)1))
      .put(10, new Item((byte)2, (byte)2)).put(11, new Item((byte)2, (byte)3))
      .put(12, new Item((byte)2, (byte)4)).put(13, new Item((byte)2, (byte)5))
      .put(14, new Item((byte)3, (byte)0)).put(15, new Item((byte)3, (byte)1))
      .put(16, new Item((byte)3, (byte)2)).put(17, new Item((byte)9))
      .put(18, new Item((byte)10)).put(19, new Item((byte)7, (byte)0))
      .put(20, new Item((byte)7, (byte)1)).put(21, new Item((byte)7, (byte)2))
      .put(22, new Item((byte)7, (byte)3)).put(23, new Item((byte)7, (byte)4))
      .put(24, new Item((byte)5, (byte)0)).put(25, new Item((byte)5, (byte)1))
      .put(26, new Item((byte)5, (byte)2)).put(27, new Item((byte)5, (byte)3))
      .put(28, new Item((byte)6, (byte)0)).put(29, new Item((byte)6, (byte)1))
      .put(30, new Item((byte)6, (byte)2)).put(31, new Item((byte)12))
      .put(32, new Item((byte)13)).put(33, new Item((byte)14))
      .put(34, new EmptyItem().initForPlayer((byte)5, false));

    // Key 35 is added only when the greenhouse is enabled, and it uses 20 where key 34 uses 5. It
    // is put before the loop so that the loop copies it as well.
    if (!Screen.disableGreenhouse) {
      cachedItems.put(35, new EmptyItem().initForPlayer((byte)20, false));
    }

    // size is 35 or 36 here, depending on the greenhouse check above.
    for (int i = 0; i < cachedItems.size; i++) {
      // The cast requires every stored value to be an Item, including the Plant and EmptyItem
      // entries.
      Item item = (Item)cachedItems.getObjectValues()[i];
      // Entries whose itemType is 0 are not put into the inventory cache.
      if (item.itemType != 0) {
        Item copy = item.copy();
        // setDuration is called on the value copy() returns, not on the entry held in cachedItems.
        copy.setDuration(0L);
        Inventory.insert(Inventory.cache, copy);
      }
    }
  }
}
