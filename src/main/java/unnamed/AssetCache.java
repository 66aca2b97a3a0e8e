package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds pre-loaded resources.
 */
public final class AssetCache {

  /**
   * How much memory was used.
   */
  private static long usedMemory = 0;
  /**
   * Peak memory used.
   */
  private static long peakMemory = 0;
  // ----------------------------------------------
  // Loaded resources by name.
  // ----------------------------------------------
  private static MultiTypeMap cache = new MultiTypeMap((byte) 5,
      (byte) 5, 50);
  // Needed resources with names
  private static MultiTypeMap pendingLoads = new MultiTypeMap((byte) 3,
      (byte) 5, 50);
  // Sprites drawing cached images
  private static MultiTypeMap drawables = new MultiTypeMap((byte) 3,
      (byte) 5, 50);


  public static void addDrawable(Sprite sprite) {
    drawables.put(drawables.getFreeKey(), sprite);
  }

  public static void removeDrawable(Sprite sprite) {
    drawables.removeValue(sprite);
  }

  public static void clearPending() {
    pendingLoads.size = 0;
  }

  public static void queueAsset(String name) {
    if (!pendingLoads.containsValue(name)) {
      pendingLoads.put(pendingLoads.getFreeKey(), name);
    }
  }

  public static void queueAssets(String[] list) {
    for (int j = 0; j < list.length; j++) {
      if (!pendingLoads.containsValue(list[j])) {
        pendingLoads.put(pendingLoads.getFreeKey(), list[j]);
      }
    }
  }

  public static void queueAssetList(MultiTypeMap filtered) {
    for (int j = 0; j < filtered.size; j++) {
      if (!pendingLoads.containsValue(filtered.getObjectValues()[j])) {
        pendingLoads.put(pendingLoads.getFreeKey(), filtered.getObjectValues()[j]);
      }
    }
  }

  public static boolean hasPendingLoads() {
    // Queue the .png belonging to each pending .bin
    queuePngsForBins();

    // Check if all pending loads are cached.
    int loadedCount = 0;
    for (int i = 0; i < pendingLoads.size; ++i) {
      if (cache.containsObjectKey(pendingLoads.getObjectValues()[i])) {
        ++loadedCount;
      }
    }
    if (loadedCount != pendingLoads.size)
      return true;
    return false;
  }

  /**
   * Loads single resource by its file name.
   */
  private static Object loadResource(String name) {
    // free some memory
    System.gc();

    Object o = null;
    if (name.toLowerCase().endsWith(".png")) {
      try {
        o = Image.createImage("/res/" + name);
        trackImageMemory((Image) o);
      } catch (Exception e) {
        throw new RuntimeException("Not loaded: " + name + "\n" + e);
      }
    } else if (name.toLowerCase().endsWith(".bin")) {
      o = new SpriteData("/res/" + name);
    } else if (name.toLowerCase().endsWith(".fgr")) {
      o = Plant.loadPlant("/res/" + name);
    } else {
      throw new RuntimeException("Not implemented yet.");
    }
    return o;
  }

  /**
   * Add new image allocation to memory stats.
   */
  public static void trackImageMemory(Image image) {
    // 2 bytes per pixel
    usedMemory = usedMemory + (long) (image.getWidth() * image.getHeight() << 1);
    if (peakMemory < usedMemory)
      peakMemory = usedMemory;
  }

  /**
   * Queues the matching .png for every pending .bin.
   */
  private static void queuePngsForBins() {
    for (int i = 0; i < pendingLoads.size; ++i) {
      String s = (String) pendingLoads.getObjectValues()[i];
      if (s.toLowerCase().endsWith(".bin")) {
        int idx = s.toLowerCase().indexOf(".bin");
        String png = s.substring(0, idx) + ".png";
        if (!pendingLoads.containsValue(png)) {
          queueAsset(png);
        }
      }
    }
  }

  /**
   * Preloads all needed resources in Cache repository.
   * Returns when all needed resources are loaded.
   *
   * @return Cache completion in percents.
   */
  public static int preloadAll() {
    int r = 0;
    do {
      r = loadNextAsset();
    } while (r < 100);
    return r;
  }

  /**
   * Unloads resources that are no longer pending and loads the next pending resource.
   * Returns percent completion.
   *
   * @return 0..100 (loading in progress), 100 (loading complete)
   */
  public static int loadNextAsset() {
    // Remove cached elements that are no longer pending
    for (int i = 0; i < cache.size; ) {
      String current = (String) ((Object[]) cache.keys)[i];
      boolean found = pendingLoads.containsValue(current);
      if (!found) {
        String name = current;
        Object cached = cache.getValueObjectByKey(name);
        if (cached instanceof Image) { // unregister image bytes
          usedMemory = usedMemory - (long) (((Image) cached).getWidth() * ((Image) cached).getHeight() << 1);

          // detach sprites drawing the unloaded image
          for (int idx = 0; idx < drawables.size; ++idx) {
            Sprite sprite = (Sprite) drawables.getObjectValues()[idx];
            if (sprite.image == cached) {
              sprite.image = null;
              sprite.data = null;
              drawables.removeValue(sprite);
              idx--;
            }
          }
        }
        // remove from cache, shifting the following entries down
        int index = cache.findObjectKeyIndex(name);
        if (index != -1) {
          for (int j = index + 1; j < cache.size; j++) {
            if (cache.keyType != 5) {
              throw new RuntimeException("removeKey: key type error.");
            }
            ((Object[]) cache.keys)[j - 1] = ((Object[]) cache.keys)[j];
            if (cache.valueType == 1) {
              ((byte[]) cache.values)[j - 1] = ((byte[]) cache.values)[j];
            } else if (cache.valueType == 2) {
              ((short[]) cache.values)[j - 1] = ((short[]) cache.values)[j];
            } else if (cache.valueType == 3) {
              ((int[]) cache.values)[j - 1] = ((int[]) cache.values)[j];
            } else {
              if (cache.valueType != 5) {
                throw new RuntimeException("removeKey: value type error.");
              }
              ((Object[]) cache.values)[j - 1] = ((Object[]) cache.values)[j];
            }
          }
          cache.size--;
          if (cache.keyType != 5) {
            throw new RuntimeException("removeKey: key type error.");
          }
          ((Object[]) cache.keys)[cache.size] = null;
          if (cache.valueType == 1) {
            ((byte[]) cache.values)[cache.size] = -1;
          } else if (cache.valueType == 2) {
            ((short[]) cache.values)[cache.size] = -1;
          } else if (cache.valueType == 3) {
            ((int[]) cache.values)[cache.size] = -1;
          } else if (cache.valueType == 5) {
            ((Object[]) cache.values)[cache.size] = null;
          } else {
            throw new RuntimeException("removeKey: value type error.");
          }
        }
      } else
        i++;
    }
    System.gc();

    // -----------------------------------------------
    // load from pending loads only 1 asset per call
    for (int i = 0; i < pendingLoads.size; ++i) {
      // get next pending load
      String name = (String) pendingLoads.getObjectValues()[i];
      if (cache.containsObjectKey(name))
        continue;
      if (name.toLowerCase().endsWith(".png")
          || name.toLowerCase().endsWith(".bin")
          || name.toLowerCase().endsWith(".fgr")) {
        // and load it
        try {
          Object asset = loadResource(name);
          // and register it
          cache.put(name, asset);
        } catch (Exception e) {
          // if needed resource was not loaded
          throw new RuntimeException("Not cached: " + name + "\n" + e);
        }
        // return percent of completion
        return (i * 100) / pendingLoads.size;
      } else {
        // else it is not implemented yet
        throw new RuntimeException("Not implemented yet. Name = " + name);
      }
    }

    // reported completion
    return 100;
  }

  /**
   * Get cached resource from cache collection.
   */
  public static Object getCached(String name) {
    if (cache == null) {
      throw new RuntimeException("Cache.NA: " + name);
    }
    return cache.getValueObjectByKey(name);
  }

  /**
   * Creates an image from array of bytes.
   */
  public static Image createImageFromBytes(byte[] content) {
    // create image from bytes content
    try {
      System.gc();
      Image i = Image.createImage(content, 0, content.length);
      AssetCache.trackImageMemory(i);
      return i;
    } catch (Exception e) {
      throw new RuntimeException("Not created: " + content.length + " bytes");
    }
  }
}
