/*
 * Represents one inventory item or stack. Its byte type and variant pick rows from the GameData
 * tables that supply its icon, label, value and sprites, and each lookup is cached until the
 * amount or name changes. Stacks merge with absorb and divide with split. Items are stored with
 * writeTo and rebuilt by the static read, which creates the subclass that matches the type byte
 * and then calls readFrom. copy is built on that same round trip. The static icon sheets and
 * iconMap must be loaded before drawItem, drawAt or isHit draw anything.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public class Item {

    /**
     * Stored and restored only for type 2 items. getDamagePercent and getDefensePercent read their
     * bonuses from it, so they need it set.
     */
    private Item parent = null;

    /**
     * Serialized only for type 2. A type 1 item draws this first when it is set.
     */
    private Plant mount = null;

    /**
     * Stays -1 until a constructor sets it, and read sets it again after construction. Almost
     * every method branches on it to choose a table.
     */
    public byte itemType = -1;

    /**
     * Key into the table for the current type. Types outside 0 and 2–7 use itemType as the key
     * instead.
     */
    public byte variant = -1;

    private String customName = null;

    /**
     * Stack amount. It starts at 1, except types 10, 9 and 3, which start at 100, 750 and 15.
     * getValue treats those same numbers as full amounts.
     */
    private long duration = 1;

    /**
     * Written and read only for type 6.
     */
    public long value = 0;

    /**
     * Cleared by setName and refilled lazily by getLabel.
     */
    private FontText cachedName = null;

    private FontText cachedIcon = null;

    /**
     * Rebuilt only when the formatted amount text differs from cachedAmountText.
     */
    private FontText cachedAmountLabel = null;

    private String cachedAmountText = null;

    /**
     * Cleared by every setDuration, so the label always follows the amount.
     */
    private FontText cachedDurationLabel = null;

    public static Sprite iconSheet1 = null;

    public static Sprite iconSheet2 = null;

    public static MultiTypeMap iconMap = null;

    /**
     * Addition binds before the shift, so a 240-pixel-wide screen gives (240 + 8) >> 1 = 124.
     */
    public static short slotX = (short) (Screen.screenWidth + 8 >> 1);

    /**
     * A 320-pixel-tall screen gives 160 - 32 = 128.
     */
    public static short slotY = (short) ((Screen.screenHeight >> 1) - 32);

    public static short dropSpeedPercent = 100;

    public static int dropColor = 200;

    /**
     * Only type 3 uses these. absorb adds them together and split divides them in proportion to
     * the amount.
     */
    public short bonusA = 0, bonusB = 0;

    /**
     * posX and posY are saved only for type 7 and place the decor sprite. width and height are
     * filled in only while a highlight is drawn.
     */
    public short posX, posY, width = 0, height = 0;

    /**
     * One-shot flag that drawSelection clears after drawing the brackets, so callers have to set
     * it again each frame.
     */
    public boolean highlighted = false;

    /**
     * Static, so every highlighted item pulses in step. It counts 5, 4, 3, 2, 1 and then wraps
     * back to 5.
     */
    private static short pulseCounter = 5;

    /**
     * Per-item time of the last random animation pick in drawSelection.
     */
    private long lastFrameTime = 0;

    private static long lastPulseTime = 0;

    private Sprite sprite = null;

    private Sprite nameSprite;

    public short nameX = 0, nameY = 0, nameWidth = 0, nameHeight = 0;

    /**
     * iconMap is created here, so loadItemIcons only works after at least one Item has been
     * constructed.
     */
    public Item(byte type) {
        if (iconMap == null) {
            iconMap = new MultiTypeMap((byte) 1, (byte) 5, 10);
        }
        itemType = type;
        // some item types start with a type-specific amount
        if (type == 10) {
            setDuration(100);
        } else if (type == 9) {
            setDuration(750);
        } else if (type == 3) {
            setDuration(15);
        }
    }

    public Item(byte type, byte id) {
        // read sets variant again after constructing the item, so this constructor mainly serves
        // direct creation.
        this(type);
        variant = id;
    }

    /**
     * Deep copy made by serializing into a byte buffer and reading it back. The copy therefore
     * gets the right subclass, and a type 2 item's parent and mount are duplicated rather than
     * shared. Fields that are not serialized, including every cache and highlighted, start fresh.
     * Any failure is rethrown unchecked.
     */
    public final Item copy() {
        try {
            ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
            writeTo(new DataOutputStream(arrayBuffer));
            ByteArrayInputStream input = new ByteArrayInputStream(arrayBuffer.toByteArray());
            return (read(new DataInputStream(input)));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Type 4 assigns nothing here. The returned value is whatever cachedIcon holds after
     * Plant.buildInfoText runs. The final branch looks up bedProperties by itemType, not by
     * variant.
     */
    public final FontText getIcon() {
        if (cachedIcon == null) {
            if (itemType == 0) {
                cachedIcon = GameController.getSprite(GameData.toolProperties.getValueInt(variant));
            } else if (itemType == 2) {
                cachedIcon = GameController.getSprite(GameData.potProperties.getValueInt(variant));
            } else if (itemType == 3) {
                cachedIcon = GameController.getSprite(GameData.leafProperties.getValueInt(variant));
            } else if (itemType == 4) {
                ((Plant) this).buildInfoText();
            } else if (itemType == 5) {
                cachedIcon = GameController.getSprite(GameData.fruitProperties.getValueInt(variant));
            } else if (itemType == 6) {
                cachedIcon = GameController.getSprite(GameData.seedProperties.getValueInt(variant));
            } else if (itemType == 7) {
                cachedIcon = GameController.getSprite(GameData.flowerProperties.getValueInt(variant));
            } else {
                cachedIcon = GameController.getSprite(GameData.bedProperties.getValueInt(itemType));
            }
        }
        return (cachedIcon);
    }

    public final void setIcon(FontText data) {
        cachedIcon = data;
    }

    /**
     * Adds the other stack's amount to this one without changing the other item. Bonuses merge
     * only for type 3. Through adjustDuration, a combined plant can leave Inventory.cache if the
     * sum comes out to zero.
     */
    public final void absorb(Item item) {
        adjustDuration(item.duration);
        if (itemType == 3) {
            bonusB += item.bonusB;
            bonusA += item.bonusA;
        }
    }

    /**
     * Returns null when asked for more than the stack holds. Asking for exactly the amount leaves
     * this item at zero. Bonuses move in proportion to the original total. For example, bonusB 10,
     * total 15 and count 5 moves 50 / 15 = 3, and 7 stay here.
     */
    public final Item split(long count) {
        if (count > duration) {
            return (null);
        }
        long total = duration;
        // Copying first gives out the current bonuses. For type 3 they are then overwritten with
        // the moved share.
        Item out = copy();
        out.setDuration(count);
        adjustDuration(-count);
        if (itemType == 3) {
            short movedB = (short) ((int) (bonusB * count / total));
            short movedA = (short) ((int) (bonusA * count / total));
            bonusB -= movedB;
            bonusA -= movedA;
            out.bonusA = movedA;
            out.bonusB = movedB;
        }
        return (out);
    }

    public final boolean hasValue() {
        return (getTier() != 0);
    }

    /**
     * The tier's byte from modeCodes times 1000, so a byte of 5 gives 5000.
     */
    public final short getPrice() {
        return ((short) (GameData.modeCodes.getValueByte(getTier()) * 1000));
    }

    public final short getCapacity() {
        return ((short) GameData.levelXp.getValueByte(getTier()));
    }

    public final short getMaxValue() {
        return ((short) (GameData.secondaryModeCodes.getValueByte(getTier()) * 1000));
    }

    /**
     * Divides the parent's bonusA by this item's price, so it needs a non-null parent and a
     * nonzero price. bonusA 2500 over price 5000 gives 50.
     */
    public final short getDamagePercent() {
        return ((short) (100 * parent.bonusA / getPrice()));
    }

    /**
     * Same form as getDamagePercent, but using the parent's bonusB over getMaxValue.
     */
    public final short getDefensePercent() {
        return ((short) (100 * parent.bonusB / getMaxValue()));
    }

    private byte getTier() {
        return (GameData.levelBonus.getValueByte(variant));
    }

    public Item getParent() {
        return this.parent;
    }

    public void setParent(Item parent) {
        this.parent = parent;
    }

    public Plant getMount() {
        return this.mount;
    }

    public void setMount(Plant mount) {
        this.mount = mount;
    }

    public final String getName() {
        return customName;
    }

    public final void setName(String name) {
        customName = name;
        cachedName = null;
    }

    /**
     * A custom name always wins. Otherwise the label comes from the type's table and stays cached
     * until setName or setLabel.
     */
    public final FontText getLabel() {
        if (cachedName == null) {
            if (customName != null) {
                cachedName = new FontText(customName);
            } else if (itemType == 0) {
                cachedName = GameController.getSprite(GameData.fruitStages.getValueInt(variant));
            } else if (itemType == 2) {
                cachedName = GameController.getSprite(GameData.flowerStages.getValueInt(variant));
            } else if (itemType == 3) {
                cachedName = GameController.getSprite(GameData.leafStages.getValueInt(variant));
            } else if (itemType == 4) {
                Plant tree = (Plant) this;
                byte[] code = tree.getPartTypes();

                // combined plants use shared labels keyed 100..102
                if (code.length == 1) {
                    cachedName = GameController.getSprite(
                            GameData.treeStages.getValueInt(code[0]));
                } else if (code.length == 2) {
                    cachedName = GameController.getSprite(
                            GameData.treeStages.getValueInt(100));
                } else if (code.length == 3) {
                    cachedName = GameController.getSprite(
                            GameData.treeStages.getValueInt(101));
                } else if (code.length == 4) {
                    cachedName = GameController.getSprite(
                            GameData.treeStages.getValueInt(102));
                }
            } else if (itemType == 5) {
                cachedName = GameController.getSprite(GameData.waterStates.getValueInt(variant));
            } else if (itemType == 6) {
                cachedName = GameController.getSprite(GameData.budStates.getValueInt(variant));
            } else if (itemType == 7) {
                cachedName = GameController.getSprite(GameData.soilStates.getValueInt(variant));
            } else {
                cachedName = GameController.getSprite(GameData.pestStates.getValueInt(itemType));
            }
        }
        return (cachedName);
    }

    public final void setLabel(FontText data) {
        cachedName = data;
    }

    public final long getDuration() {
        return (duration);
    }

    public final void setDuration(long i) {
        duration = i;
        cachedDurationLabel = null;
    }

    /**
     * Only a type 4 plant with more than one part type, whose amount lands exactly on zero, is
     * taken out of Inventory.cache. Single-part plants and other types stay even at zero.
     */
    public final void adjustDuration(long amount) {
        setDuration(duration + amount);
        if (((duration == 0) && (itemType == 4))) {
            Plant stem = (Plant) this;
            if (stem.getPartTypes().length > 1) {
                boolean valid = false;
                // The identity search makes sure removeValue is called only when this very
                // instance is held in the cache.
                byte[] keys = Inventory.cache.getByteKeys();
                for (int i = 0; i < Inventory.cache.size; i++) {
                    Item entry = ((Item) Inventory.cache.getValueObject(keys[i]));
                    if (entry == this) {
                        valid = true;
                        break;
                    }
                }
                if (valid) {
                    Inventory.cache.removeValue(this);
                }
            }
        }
    }

    public final FontText getDurationLabel() {
        if (cachedDurationLabel == null) {
            // Display is capped, so an amount of 123456 shows as 99999.
            cachedDurationLabel = new FontText("" + (((duration > 99999) ? 99999 : duration)));
        }
        return (cachedDurationLabel);
    }

    /**
     * The base comes from mapTypes keyed by type, and most types then replace it. Types 3, 9 and
     * 10 scale it by how full the stack is. For example, a type 9 base of 1500 with amount 375
     * gives 1500 * 375 / 750 = 750.
     */
    public final long getValue() {
        long val = GameData.mapTypes.getValueInt(itemType);
        if (itemType == 0) {
            val = GameData.rewardTable.getValueInt(variant);
        } else if (itemType == 2) {
            val = GameData.stepValues.getValueInt(variant);
        } else if (itemType == 3) {
            val = GameData.penaltyTable.getValueInt(variant);
            if (duration < 15) {
                val = (val * duration / 15);
            }
        } else if (itemType == 4) {
            Plant tree = (Plant) this;

            // An unupgraded plant is worth the average of its part types' mapIds values, so parts
            // of 100 and 200 give 150.
            if (tree.growStatus == 0) {
                long avg = 0;
                byte[] codes = tree.getPartTypes();

                for (int o = 0; o < codes.length; o++) {
                    avg += GameData.mapIds.getValueInt(codes[o]);
                }
                val = (avg / codes.length);
            } else {
                long avg = 0;
                byte[] codes = tree.getPartTypes();

                for (int o = 0; o < codes.length; o++) {
                    avg += GameData.mapIds.getValueInt(codes[o]);
                }

                avg /= codes.length;
                // Prices totalEnergy at the type 9 rate per 750 and lastCheck at the type 10 rate
                // per 100, on top of the part average.
                long total = avg + GameData.mapTypes.getValueInt(9) * tree.totalEnergy / 750L + GameData.mapTypes.getValueInt(10) * tree.lastCheck / 100L;

                // Each held part adds its own getValue recursively. The whole sum is then scaled
                // by the plant's nutrient percent.
                for (int o = 0; o < tree.parts.size; o++) {
                    byte key = tree.parts.getByteKeys()[o];
                    Item item = ((Item) tree.parts.getValueObject(key));
                    total += item.getValue();
                }
                val = (total * tree.getNutrientPercent() / 100);
            }
        } else if (itemType == 5) {
            val = GameData.scoreLevels.getValueInt(variant);
        } else if (itemType == 6) {
            val = GameData.tierValues.getValueInt(variant);
        } else if (itemType == 7) {
            val = GameData.markerIds.getValueInt(variant);
        } else if (itemType == 9) {
            if (duration < 750) {
                val = (val * duration / 750);
            }
        } else if (itemType == 10) {
            if (duration < 100) {
                val = (val * duration / 100);
            }
        }
        return (val);
    }

    /**
     * Normal items sell for a tenth of their value and upgraded plants for half, so a value of
     * 1000 gives 100 or 500.
     */
    public final long getSellPrice() {
        long price = getValue();
        if (!isUpgraded()) {
            return (price / 10);
        }
        return (price * 5 / 10);
    }

    public final boolean isUpgraded() {
        if (itemType == 4) {
            Plant tree = (Plant) this;
            return (tree.growStatus != 0);
        }
        return (false);
    }

    /**
     * base decides only the sign. The number always comes from getValue, and a base of 0 gives no
     * sign at all.
     */
    public final FontText getAmountLabel(int base) {
        String sign = base < 0 ? "-" : base > 0 ? "+" : "";
        String amount = sign + GameController.formatCoins(getValue());
        if (cachedAmountLabel == null || !amount.equals(cachedAmountText)) {
            cachedAmountText = amount;
            cachedAmountLabel = new FontText(amount);
        }
        return (cachedAmountLabel);
    }

    /**
     * Must run before drawItem or isHit use either sheet.
     */
    public static void loadIcons() {
        iconSheet1 = new Sprite("item_icons_1.bin");
        iconSheet2 = new Sprite("item_icons_2.bin");
    }

    /**
     * Loads one sprite per toolFiles key, each starting animation 0. getIconWidth, getIconHeight
     * and drawAt look these up by itemType, so the keys line up with item types. iconMap must
     * already exist.
     */
    public static void loadItemIcons() {
        byte[] keys = GameData.toolFiles.getByteKeys();
        for (int o = 0; o < keys.length; o++) {
            byte key = keys[o];
            Sprite icon = new Sprite((String) GameData.toolFiles.getValueObject(key));
            icon.setAnimation(0, true);
            iconMap.put(key, icon);
        }
    }

    /**
     * Call after the screen size changes. It applies the same formulas as the field initializers.
     */
    public static void updateLayout() {
        slotX = (short) (Screen.screenWidth + 8 >> 1);
        slotY = (short) ((Screen.screenHeight >> 1) - 32);
    }

    public final int getIconWidth() {
        return (((Sprite) iconMap.getValueObject(itemType)).frameWidthOf(0));
    }

    public final int getIconHeight() {
        return (((Sprite) iconMap.getValueObject(itemType)).frameHeightOf(0));
    }

    /**
     * The sprite is shared by every item of this type, so the offsets set here persist until the
     * next draw.
     */
    public final void drawAt(Graphics g, short x, short y) {
        Sprite icon = (Sprite) iconMap.getValueObject(itemType);
        icon.offsetX = x;
        icon.offsetY = y;
        icon.draw(g);
    }

    /**
     * Resolves an icon id for the type, optionally draws the icon and the amount, and returns the
     * id. A return of -1 means nothing of its own was resolved. With g null and both flags false,
     * it draws nothing and only computes the id, which is how isHit uses it.
     */
    public final int drawItem(Graphics g, int xPos, int yPos, boolean drawText, boolean drawIcon) {
        int iconId = -1;
        if (itemType == 4) {
            Plant tree = (Plant) this;
            byte[] code = tree.getPartTypes();

            if (code.length == 1) {
                iconId = GameData.emblems.getValueInt(code[0]);
            } else if (code.length == 2) {
                iconId = GameData.emblems.getValueInt(100);
            } else if (code.length == 3) {
                iconId = GameData.emblems.getValueInt(101);
            } else if (code.length == 4) {
                iconId = GameData.emblems.getValueInt(102);
            }
        } else if (itemType == 5) {
            iconId = GameData.tileTypes.getValueInt(variant);
        } else if (itemType == 6) {
            iconId = GameData.cropTypes.getValueInt(variant);
        } else if (itemType == 7) {
            iconId = GameData.borderTypes.getValueInt(variant);
        } else if (itemType == 2) {
            iconId = GameData.bedTypes.getValueInt(variant);
        } else if (itemType == 3) {
            iconId = GameData.pestTypes.getValueInt(variant);
        } else if (itemType == 1) {
            // A type 1 item draws the first non-empty of its mount, its parent, its selected item
            // and its first unit. It returns -1 in those cases. Only when all four are absent does
            // it use its own uiTypes id.
            GameScreen inventory = (GameScreen) this;

            iconId = GameData.uiTypes.getValueInt(itemType);

            // a container shows the first item it holds instead of itself
            if (inventory.getMount() != null) {
                inventory.getMount().drawItem(g, xPos, yPos, drawText, drawIcon);
                return (-1);
            } else if (inventory.getParent() != null) {
                inventory.getParent().drawItem(g, xPos, yPos, drawText, drawIcon);
                return (-1);
            } else if (inventory.getSelected() != null) {
                inventory.getSelected().drawItem(g, xPos, yPos, drawText, drawIcon);
                return (-1);
            } else if (inventory.getUnitCount() > 0) {
                Item selected = ((Item) inventory.getUnits().getValueObject(inventory.getUnits().getByteKeys()[0]));
                selected.drawItem(g, xPos, yPos, drawText, drawIcon);
                return (-1);
            }
        } else {
            iconId = GameData.uiTypes.getValueInt(itemType);
        }
        if ((drawIcon) && (iconId != -1)) {
            // ids below 200 are frames of the first sheet, starting at 100
            if (iconId < 200) {
                iconSheet1.frame = (iconId - 100);
                iconSheet1.offsetX = xPos + 23;
                iconSheet1.offsetY = yPos + 25;
                iconSheet1.draw(g);
            } else {
                // Ids from 200 up index the second sheet counted from 200, so 205 draws frame 5.
                iconSheet2.frame = (iconId - 200);
                iconSheet2.offsetX = xPos + 23;
                iconSheet2.offsetY = yPos + 25;
                iconSheet2.draw(g);
            }
        }
        if (drawText) {
            FontText text = getDurationLabel();
            // Right-aligns the amount to xPos + 46 and sets its bottom at yPos + 50.
            text.draw(g, xPos + 46 - text.getWidth(), yPos + 50 - FontText.fontHeight);
        }
        return (iconId);
    }

    /**
     * Lazily loads the decor sprite for this variant and loads it again if its image is null. A
     * new animation is picked when the current one finishes or when more than 3 seconds have
     * passed.
     */
    public final void drawSelection(Graphics g) {
        if (((sprite == null) || (sprite.image == null))) {
            String filename = (String) GameData.decorFiles.getValueObject(variant);
            sprite = new Sprite(filename);
        }
        if ((sprite.isAnimationDone()) || ((Midlet.lastFrameTime - lastFrameTime) > 3000)) {
            lastFrameTime = Midlet.lastFrameTime;
            // The unsigned shift makes the random number non-negative before the modulo, so the
            // index falls between 0 and the frame count minus one.
            int index = (GamePlay.random.nextInt() >>> 1) % sprite.getFrameCount();
            // After any animation other than 0, the item always returns to animation 0. Only index
            // 0 is started with the second flag set true.
            if (sprite.getAnimation() > 0) {
                index = 0;
            }
            sprite.setAnimation(index, index == 0);
        }
        sprite.offsetX = posX;
        sprite.offsetY = posY;
        sprite.draw(g);
        if (highlighted) {
            highlighted = false;

            if (Midlet.lastFrameTime - lastPulseTime > 200) {
                lastPulseTime = Midlet.lastFrameTime;

                if (--pulseCounter <= 0) {
                    pulseCounter = 5;
                }
            }

            width = (short) sprite.frameWidthOf(0);
            height = (short) sprite.frameHeightOf(0);

            // The brackets expand by pulseCounter on each side. At position (40, 60) with a 32×32
            // frame and a pulse of 5, they span from (35, 55), 42 wide and 42 tall, with 10-pixel
            // arms at each corner.
            int dx = posX - pulseCounter;
            int dy = posY - pulseCounter;
            int dw = width + (pulseCounter << 1);
            int dh = height + (pulseCounter << 1);
            g.setColor(0xFFFF00);
            g.drawLine(dx, dy, dx + 10, dy);
            g.drawLine(dx, dy, dx, dy + 10);
            g.drawLine(dx + dw - 10, dy, dx + dw, dy);
            g.drawLine(dx + dw, dy, dx + dw, dy + 10);
            g.drawLine(dx, dy + dh, dx + 10, dy + dh);
            g.drawLine(dx, dy + dh - 10, dx, dy + dh);
            g.drawLine(dx + dw - 10, dy + dh, dx + dw, dy + dh);
            g.drawLine(dx + dw, dy + dh - 10, dx + dw, dy + dh);
        }
    }

    /**
     * Runs only once per item. For example, a 100-pixel frame on a 240-pixel-wide screen is placed
     * at x = 70, and it sits above the height of frame 2 of the GUI image.
     */
    public final void initNameLabel() {
        if (nameSprite == null) {
            nameSprite = new Sprite(
                    (String) GameData.potFiles.getValueObject(variant));
            int frame = GameData.bedIndexes.getValueInt(variant);

            nameWidth = (short) nameSprite.frameWidthOf(frame);
            nameHeight = (short) nameSprite.frameHeightOf(frame);

            nameX = (short) (Screen.screenWidth - nameWidth >> 1);
            nameY = (short) (Screen.screenHeight - nameHeight
                    - GameController.guiImage.frameHeightOf(2));

            nameSprite.offsetX = nameX;
            nameSprite.offsetY = nameY;
        }
    }

    public final void drawName(Graphics g) {
        initNameLabel();
        // The frame is set again on every draw, so anything else changing it has no lasting
        // effect.
        nameSprite.frame = GameData.bedIndexes.getValueInt(variant);
        nameSprite.draw(g);
    }

    /**
     * Writes type, variant, four gene bytes for type 4, the name, the amount, and then the
     * type-specific extras. For type 2, parent and mount each follow a presence flag as nested
     * records. readFrom must keep exactly this order after read has taken the leading bytes.
     */
    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeByte(itemType);
        dos.writeByte(variant);
        if (itemType == 4) {
            Plant tree = (Plant) this;
            for (int i = 0; i < 4; i++) {
                dos.writeByte(tree.genes[i]);
            }
        }
        Actions.writeString(dos, customName);
        dos.writeLong(duration);
        if (itemType == 6) {
            dos.writeLong(value);
        }
        if (itemType == 7) {
            dos.writeShort(posX);
            dos.writeShort(posY);
        }
        if (itemType == 3) {
            dos.writeShort(bonusA);
            dos.writeShort(bonusB);
        }
        if (itemType == 2) {
            if (parent == null) {
                dos.writeBoolean(false);
            } else {
                dos.writeBoolean(true);
                parent.writeTo(dos);
            }
            if (mount == null) {
                dos.writeBoolean(false);
            } else {
                dos.writeBoolean(true);
                mount.writeTo(dos);
            }
        }
    }

    /**
     * Relies on itemType already being set, because it picks the optional fields by type. read
     * sets it before calling this. Neither writeTo nor readFrom is final, so subclasses can
     * override them.
     */
    public void readFrom(DataInputStream dis) throws IOException {
        customName = Actions.readString(dis);
        duration = dis.readLong();
        if (itemType == 6) {
            value = dis.readLong();
        }
        if (itemType == 7) {
            posX = dis.readShort();
            posY = dis.readShort();
        }
        if (itemType == 3) {
            bonusA = dis.readShort();
            bonusB = dis.readShort();
        }
        if (itemType == 2) {
            boolean hasParent = dis.readBoolean();
            if (!hasParent) {
                parent = null;
            } else {
                // Nested records go back through read, so each one is rebuilt as the subclass its
                // own type byte names.
                parent = read(dis);
            }
            boolean hasMount = dis.readBoolean();
            if (!hasMount) {
                mount = null;
            } else {
                Item obj = read(dis);
                System.out.println(obj);
                mount = (Plant) obj;
            }
        }
    }

    /**
     * Reads the type and variant, builds Plant for 4, EmptyItem for 0, GameScreen for 1 and a
     * plain Item for the listed types, and throws for any other type. Every exception, including
     * running out of input, comes out as a RuntimeException.
     */
    public static Item read(DataInputStream dis) {
        Item out = null;
        try {
            byte type = dis.readByte();
            byte variant = dis.readByte();

            // plants carry four extra gene bytes
            if (type == 4) {
                byte r = dis.readByte();
                byte g = dis.readByte();
                byte b = dis.readByte();
                byte o = dis.readByte();
                out = new Plant(r, g, b, o);
            } else if ((type == 7) || (type == 3)
                    || (type == 6) || (type == 2) || (type == 5) || (type == 9) || (type == 10)
                    || (type == 14) || (type == 13) || (type == 12)) {
                out = new Item(type, variant);
            } else if (type == 0) {
                out = new EmptyItem();
            } else if (type == 1) {
                out = new GameScreen();
            } else {
                System.out.println("Item type " + type + " not supported.");
                throw new RuntimeException("Item type " + type + " not supported.");
            }
            // The subclasses are built without these values, so both are set here before readFrom.
            // readFrom then also replaces the constructor's default amount.
            out.itemType = type;
            out.variant = variant;
            out.readFrom(dis);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
        return (out);
    }

    /**
     * Runs drawItem without drawing to get the same icon id, then hit-tests the same sheet frame
     * at the same anchor. When a type 1 item shows one of its held items, drawItem returns -1, so
     * no hit is reported.
     */
    public final boolean isHit(int xPos, int yPos, int px, int py) {
        int iconId = drawItem(null, xPos, yPos, false, false);
        boolean ok = false;
        if (iconId != -1) {
            if (iconId < 200) {
                iconSheet1.frame = (iconId - 100);
                ok = iconSheet1.hitTest(xPos + 23, yPos + 25, px, py);
            } else {
                iconSheet2.frame = (iconId - 200);
                ok = iconSheet2.hitTest(xPos + 23, yPos + 25, px, py);
            }
        }
        return (ok);
    }

    /**
     * Uses the decor sprite that drawSelection loads, so drawSelection must have run for this item
     * first.
     */
    public final boolean containsPoint(int x, int y) {
        return (sprite.hitTest(posX, posY, x, y));
    }
}
