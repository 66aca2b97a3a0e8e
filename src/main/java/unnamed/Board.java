/*
 * Runs the board screen of a level: the array of GameScene slots, which slot is selected, and the
 * actions a player can start on those slots. loadLevel builds the slot array from the level tables
 * and carries old contents over or returns them to stock. update polls the shared pointer, scrolls
 * the shared viewport and acts on press flags. What a press does depends on two static fields,
 * pendingSource and actionMode, and on the hotspot under the pointer. The action methods read
 * Selection.selectedUnit and Selection.selectedSlot, which callers set first, and end by showing a
 * popup or picker and setting the game state. paint draws the same hotspots and slot positions
 * that findHotspot tests, and writeState and readState save and restore the slots in matching
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class Board extends Unit {
   /**
    * Created on first use inside paint from the image's height, so each frame is a square as tall
    * as the image; it stays null until a stock icon is first visible.
    */
   private static AnimatedImage settingsIcon = null;

   /**
    * Not set here: it must be assigned before update or paint run, because both read its
    * coordinates on every call and update polls it.
    */
   public static Cursor pointer;
   /**
    * Shared by every Board instance; loadCursors empties and refills it for the current level, and
    * findHotspot and paint walk it in list order.
    */
   private static ItemList hotspots = new ItemList((byte)1, (byte)5, 10);
   /**
    * Screen-sized camera; its originX and originY are subtracted from world coordinates whenever
    * paint positions a sprite, and update scrolls it to follow the pointer.
    */
   public static Camera viewport = new Camera(32, 0, 0, Screen.width, Screen.height, true);
   /**
    * Null until loadLevel or readState fills it; several queries below check for null, while
    * selectedSlot, collectSlots, countFilled and the paint and hit-test paths expect it to be set.
    */
   public GameScene[] slots = null;
   /**
    * Index into slots; loadLevel clamps it when the slot count shrinks, and it is saved as a
    * single byte after the slots in writeState.
    */
   public byte selectedIndex = 0;
   /**
    * Unit whose stock icon blinks in paint; set together with blinkStart by recordStartTime and
    * cleared by paint once 2100 ms have passed.
    */
   private Unit blinkTarget = null;
   private long blinkStart = 0L;
   public static AnimatedImage cursorSprite;
   /**
    * When non-null, update waits for an action press on a slot hotspot and then runs the submit
    * method chosen by this unit's type; an info press clears it without acting.
    */
   public static Unit pendingSource = null;
   /**
    * Minus one means no slot action is armed; values 0 to 5 make the next action press on a slot
    * hotspot run the matching branch in update, and paint shows the hint stored for that value.
    */
   public static byte actionMode = -1;

   public Board() {
      super((byte)0);
   }

   /**
    * Sets kind and label, then builds a fresh array of blank scenes sized from slotTable. It moves
    * old slots into it in two passes: first those with both a piece and a plot, then any other
    * non-empty slot, stopping once the array is full. Contents of old slots that did not fit go
    * back to Serializer.stock. Example: old [full, empty, partial, full] into 2 slots keeps both
    * full ones, and the partial slot's contents go to stock.
    */
   public final Board loadLevel(byte kind, boolean showCount) {
      this.kind = kind;
      this.setLabel(Resources.text(Messages.levelNames.getInt(kind)));
      byte slotCount = Messages.slotTable.getByte(kind);
      GameScene[] fresh = new GameScene[slotCount];

      for(int i = 0; i < fresh.length; ++i) {
         fresh[i] = new GameScene();
      }

      // Keeps selectedSlot inside the new array when the level has fewer slots; an index of 5 with
      // 3 slots becomes 2.
      if (this.selectedIndex >= slotCount) {
         this.selectedIndex = (byte)(slotCount - 1);
      }

      // On the first load there are no old slots, so the fresh array keeps only the blank scenes
      // made above.
      if (this.slots != null) {
         int filled = 0;

         int i;
         for(i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] != null && this.slots[i].getSelected() != null && this.slots[i].getPlot() != null) {
               // Stopping here leaves the rest of the old slots in place, and the return-to-stock
               // loop below handles them.
               if (filled >= slotCount) {
                  break;
               }

               fresh[filled] = this.slots[i];
               // Nulling the moved entry keeps the second pass and the return-to-stock loop from
               // touching a slot that now lives in the new array.
               this.slots[i] = null;
               ++filled;
            }
         }

         for(i = 0; i < this.slots.length; ++i) {
            // Slots already moved in the first pass are null by now, so this pass only picks up
            // partly filled slots, still in their old order.
            if (this.slots[i] != null && !this.slots[i].isEmpty()) {
               if (filled >= slotCount) {
                  break;
               }

               fresh[filled] = this.slots[i];
               this.slots[i] = null;
               ++filled;
            }
         }

         // whatever did not fit goes back to the stock
         for(i = 0; i < this.slots.length; ++i) {
            if (this.slots[i] != null) {
               // The focused item is returned and detached only while a piece is still selected,
               // and before the piece itself is removed.
               if (this.slots[i].getSelected() != null && this.slots[i].getFocused() != null) {
                  Unit u = this.slots[i].getFocused();
                  Serializer.store(Serializer.stock, u);
                  this.slots[i].setSelectedItem((Unit)null);
               }

               if (this.slots[i].getSelected() != null) {
                  Unit u = this.slots[i].getSelected();
                  Serializer.store(Serializer.stock, u);
                  this.slots[i].setSelected((Unit)null);
               }

               // Walking from the last child down keeps each removal behind the loop position, so
               // the key index read next still points at a child not yet handled.
               for(int k = this.slots[i].getChildCount() - 1; k >= 0; --k) {
                  byte key = this.slots[i].getChildren().keys()[k];
                  Unit u = (Unit)this.slots[i].getChildren().get(key);
                  this.slots[i].getChildren().removeKey(key);
                  Serializer.store(Serializer.stock, u);
               }

               // The old slot is dropped even when it held nothing, so no old scene object stays
               // in the old array.
               this.slots[i] = null;
            }
         }
      }

      // Entries not overwritten above stay as the blank scenes made at the start, so every
      // position of the new array holds a scene.
      this.slots = fresh;

      for(int i = 0; i < this.slots.length; ++i) {
         // Every label is invalidated, including those of carried-over slots, because a slot may
         // now sit at a different position than before.
         this.slots[i].invalidateLabel();
      }

      // The popup joins text 120, the new slot count and texts 121 and 113, with spaces between
      // them.
      if (showCount) {
         // Reads the same slotTable entry as slotCount above, so the shown number equals the new
         // array's length.
         byte slotTotal = Messages.slotTable.getByte(kind);
         Text msg = new Text("");
         msg.append(Resources.text(120));
         msg.append(new Text(" " + slotTotal + " "));
         msg.append(Resources.text(121));
         msg.append(new Text(" "));
         msg.append(Resources.text(113));
         Popups.show(msg, Popups.KIND_INFO, (byte)-1, 13, -1, (byte)19, true, true);
         Game.setState((byte)1);
      }

      return this;
   }

   /**
    * True only when the stock holds a unit of kind 13 with a positive count; a missing unit or a
    * zero count gives false. The two methods below do the same for kinds 12 and 14.
    */
   public static boolean hasStock13() {
      Unit u = Serializer.findUnit(Serializer.stock, (byte)13);
      return u != null && u.getCount() > 0L;
   }

   public static boolean hasStock12() {
      Unit u = Serializer.findUnit(Serializer.stock, (byte)12);
      return u != null && u.getCount() > 0L;
   }

   public static boolean hasStock14() {
      Unit u = Serializer.findUnit(Serializer.stock, (byte)14);
      return u != null && u.getCount() > 0L;
   }

   /**
    * Matches by identity; when the scene is not in the array, selectedIndex keeps its old value.
    */
   public final void selectSlot(GameScene slot) {
      for(int i = 0; i < this.slots.length; ++i) {
         if (this.slots[i] == slot) {
            this.selectedIndex = (byte)i;
            break;
         }
      }

   }

   /**
    * Requires slots to be set and selectedIndex in range; loadLevel and readState are what put
    * both in place.
    */
   public final GameScene selectedSlot() {
      return this.slots[this.selectedIndex];
   }

   /**
    * Lists the board's slots in order. trimEmpty drops trailing empty slots but keeps one, so [A,
    * empty, empty, empty] becomes [A, empty]. dropLastEmpty then drops a last empty slot; with both
    * flags set, every trailing empty slot goes. excludeCurrent removes the selected scene,
    * matched by identity. The board's slots must be set.
    */
   public static ItemList collectSlots(boolean excludeCurrent, boolean trimEmpty, boolean dropLastEmpty) {
      ItemList list = new ItemList((byte)1, (byte)5, 10);

      for(int i = 0; i < Game.board.slots.length; ++i) {
         GameScene slot = Game.board.slots[i];
         // Slots go in array order, so the list's key order follows slot order.
         list.add(list.nextIndex(), slot);
      }

      byte lastKey;
      GameScene last;
      int i;
      GameScene secondLast;
      if (trimEmpty) {
         // drop trailing empty slots, keeping one
         for(i = list.size - 1; i > 0; --i) {
            lastKey = list.keys()[i];
            byte penultKey = list.keys()[i - 1];
            last = (GameScene)list.get(lastKey);
            secondLast = (GameScene)list.get(penultKey);
            if (last.isEmpty() && secondLast.isEmpty()) {
               list.removeKey(lastKey);
            } else {
               break;
            }
         }
      }

      // Runs after the trim, so with both flags the single empty slot kept by the trim is also
      // removed.
      if (dropLastEmpty) {
         lastKey = list.keys()[list.size - 1];
         last = (GameScene)list.get(lastKey);
         if (last.isEmpty()) {
            list.removeKey(lastKey);
         }
      }

      if (excludeCurrent) {
         // Only the first entry identical to the selected scene is removed, and the loop stops
         // there.
         for(i = 0; i < list.size; ++i) {
            byte key = list.keys()[i];
            secondLast = (GameScene)list.get(key);
            if (Game.board.selectedSlot() == secondLast) {
               list.removeKey(key);
               break;
            }
         }
      }

      return list;
   }

   /**
    * When each of kinds 12, 13 and 14 is either in stock with a positive count or found by
    * findUnit, the error popup with text 89 appears. Otherwise a picker opens over recipe list 4,
    * filtered to the missing kinds. Example: if only kind 13 is absent, the picker offers just the
    * kind-13 entries.
    */
   public final void commitSelection() {
      // nothing of kinds 12, 13 and 14 is missing
      if (!(!hasStock13() && Serializer.findUnit((byte)13) == null || !hasStock12() && Serializer.findUnit((byte)12) == null || !hasStock14() && Serializer.findUnit((byte)14) == null)) {
         Text msg = new Text("");
         msg.append(Resources.text(89));
         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else {
         // A three-entry buffer is enough because at most kinds 12, 13 and 14 can be missing.
         byte[] missing = this.missingKinds(new byte[3], 0);
         ItemList filtered = Serializer.filter((ItemList)Messages.recipes.get(4), missing, true);
         Picker.open(filtered, Picker.ROW_TOP, Picker.ROW_BOTTOM, Resources.text(87), Picker.ROW_SINGLE, (byte)6);
         Game.setState((byte)4);
      }
   }

   /**
    * Writes each missing kind into buffer starting at offset, using the same test as
    * commitSelection, then copies buffer from index 0 up to the last written position into a new
    * array. Example with offset 0 and kinds 12 and 14 missing: the result is [12, 14]. The buffer
    * must have room for offset plus three entries.
    */
   public final byte[] missingKinds(byte[] buffer, int offset) {
      int idx = offset;
      if (!hasStock12() && Serializer.findUnit((byte)12) == null) {
         buffer[idx++] = 12;
      }

      if (!hasStock13() && Serializer.findUnit((byte)13) == null) {
         buffer[idx++] = 13;
      }

      if (!hasStock14() && Serializer.findUnit((byte)14) == null) {
         buffer[idx++] = 14;
      }

      byte[] result = new byte[idx];

      for(int i = 0; i < idx; ++i) {
         result[i] = buffer[i];
      }

      return result;
   }

   /**
    * Needs the selected slot to hold at least one child; otherwise a notice with text 86 is shown.
    * Otherwise the slot's selectedIndex becomes the key of the child identical to unit, and its
    * cursor moves to the unit's position in move mode. If unit is not among the children, the slot
    * keeps its previous selectedIndex but the cursor still moves.
    */
   public final void placePiece(byte secondary, Unit unit) {
      GameScene slot = this.slots[this.selectedIndex];
      if (slot != null && slot.getChildCount() != 0) {
         Game.setState((byte)5);

         for(int i = 0; i < slot.children.size; ++i) {
            if (slot.children.items()[i] == unit) {
               slot.selectedIndex = slot.children.keys()[i];
               break;
            }
         }

         slot.cursorX = unit.posX;
         slot.cursorY = unit.posY;
         GameScene.mode = GameScene.MODE_MOVE;
      } else {
         Text msg = new Text("");
         msg.append(Resources.text(86));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)5, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Acts only when the selected slot has children: shows prompt 161, leaves placement mode and
    * clears the unit's reserved flag. With an empty slot it does nothing at all, not even a popup.
    */
   public final void releasePiece(byte secondary, Unit unit) {
      GameScene slot = this.slots[this.selectedIndex];
      if (slot != null && slot.getChildCount() != 0) {
         Game.setState((byte)1);
         Popups.show(Resources.text(161), Popups.KIND_PROMPT, Popups.KIND_NOTICE, 13, 12, (byte)5, true, true);
         GameScene.mode = GameScene.MODE_IDLE;
         unit.reserved = false;
      }
   }

   /**
    * Credits the average of the plot's and the piece's centres, for example (300 + 100) >> 1 =
    * 200. It then removes only the piece; the plot stays on the slot. Both plot and piece must be
    * present. update's mode 4 shows this same amount in its sell popup.
    */
   public static void clearPrimary() {
      GameScene slot = Game.board.selectedSlot();
      Resources.addFunds((slot.getPlot().getCenter() + slot.getSelected().getCenter()) >> 1);
      slot.setSelected((Unit)null);
      Selection.clearSelection();
   }

   /**
    * Clears the focused item and the plot but leaves the piece on the slot.
    */
   public static void clearSecondary() {
      GameScene slot = Game.board.selectedSlot();
      slot.setSelectedItem((Unit)null);
      slot.setPlot((Plot)null);
      Selection.clearSelection();
   }

   /**
    * Consumes the input and clears heldItem and the mode before checking, so a refused attempt
    * leaves nothing held. A slot without a focused item gets text 142, and a locked plot gets text
    * 432. Otherwise the shop's kind-8 unit becomes the held item in placement mode, and Resources
    * is marked dirty.
    */
   public final void attemptAttach(byte secondary, boolean primary) {
      Input.consume();
      GameScene slot = this.selectedSlot();
      GameScene.mode = GameScene.MODE_IDLE;
      GameScene.heldItem = null;
      if (slot.getFocused() != null) {
         if (slot.getPlot() != null && slot.getPlot().isLocked()) {
            Popups.show(Resources.text(432), Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
            Game.setState((byte)1);
         } else {
            GameScene.heldItem = Serializer.findUnit(Serializer.shop, (byte)8);
            Unit.clearDrag();
            GameScene.mode = GameScene.MODE_PLACE;
            slot.updateHud();
            Game.setState((byte)5);
            Resources.dirty = true;
         }
      } else {
         Text msg = new Text("");
         msg.append(Resources.text(142));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Same checks as attemptAttach, but the held item comes from the player's own kind-9 stock.
    * When that stock is absent or at zero, a buy offer is shown instead, built from the kind-9
    * recipe's label and describe(-1) text.
    */
   public final void attemptFill(byte secondary, boolean primary) {
      Input.consume();
      GameScene slot = this.selectedSlot();
      GameScene.mode = GameScene.MODE_IDLE;
      GameScene.heldItem = null;
      if (slot.getFocused() != null) {
         if (slot.getPlot() != null && slot.getPlot().isLocked()) {
            Popups.show(Resources.text(432), Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
            Game.setState((byte)1);
         } else {
            Unit stock = Serializer.findUnit((byte)9);
            if (stock != null && stock.getCount() > 0L) {
               Unit.clearDrag();
               GameScene.heldItem = stock;
               GameScene.mode = GameScene.MODE_PLACE;
               slot.updateHud();
               Game.setState((byte)5);
            } else {
               // The recipe lookup is expected to succeed; its label and description fill the
               // offer text.
               Unit cost = Serializer.findUnit(Messages.recipes, (byte)9);
               Text msg = new Text("");
               msg.append(Resources.text(151));
               msg.append(new Text(" ^^"));
               msg.append(cost.getLabel());
               msg.append(new Text(" ^"));
               msg.append(cost.describe(-1));
               // Missing a focused item here gives text 145, while attemptAttach uses 142 for the
               // same case.
               Popups.show(msg, Popups.KIND_BUY_FILL, Popups.KIND_NOTICE, 9, 10, (byte)5, true, true);
               Game.setState((byte)1);
            }
         }
      } else {
         Text msg = new Text("");
         msg.append(Resources.text(145));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Only source.kind is used; the source's slots are never read. A level with more slots loads at
    * once. Otherwise slots with piece and plot count as filled, and slots with a piece but no
    * plot, or with children, count as partial. With 3 new slots, 4 filled is refused, 2 filled
    * plus 2 partial only warns, and 2 plus 1 loads.
    */
   public final void mergeFrom(Board source) {
      // Compares the current level's slot count with the source level's count; only the count for
      // source.kind matters.
      byte slotCount = Messages.slotTable.getByte(this.kind);
      byte newSlotCount = Messages.slotTable.getByte(source.kind);
      if (newSlotCount > slotCount) {
         this.loadLevel(source.kind, true);
      } else {
         byte filledCount = 0;
         byte partialCount = 0;

         // Walks slotCount entries of the current level, so the array must be at least that long,
         // which loadLevel ensures for this.kind.
         for(int i = 0; i < slotCount; ++i) {
            GameScene slot = this.slots[i];
            if (slot != null) {
               if (slot.getSelected() != null && slot.getPlot() != null) {
                  ++filledCount;
               } else if (slot.getSelected() != null || slot.getChildCount() > 0) {
                  ++partialCount;
               }
            }
         }

         Text msg;
         // The refusal text names both numbers, the filled count after text 123 and the new slot
         // count after text 124.
         if (filledCount > newSlotCount) {
            msg = new Text("");
            msg.append(Resources.text(122));
            msg.append(new Text(" ("));
            msg.append(Resources.text(123));
            msg.append(new Text(" " + filledCount + ", "));
            msg.append(Resources.text(124));
            msg.append(new Text(" " + newSlotCount + ")"));
            Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
            Game.setState((byte)1);
         } else if (filledCount + partialCount > newSlotCount) {
            msg = new Text("");
            msg.append(Resources.text(117));
            msg.append(new Text(" "));
            msg.append(Resources.text(118));
            msg.append(new Text(" "));
            msg.append(Resources.text(119));
            // Only the warning popup is shown here; the level is not loaded on this path.
            Popups.show(msg, Popups.KIND_WARNING, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
            Game.setState((byte)1);
         } else {
            this.loadLevel(source.kind, true);
         }

      }
   }

   /**
    * Unlike attemptFill, this needs a plot rather than a focused item, and it draws on kind-10
    * stock. When that stock is empty, it offers the kind-10 recipe instead.
    */
   public final void attemptTreat(byte secondary, boolean primary) {
      Input.consume();
      GameScene slot = this.selectedSlot();
      GameScene.mode = GameScene.MODE_IDLE;
      GameScene.heldItem = null;
      if (slot.getPlot() != null) {
         if (slot.getPlot().isLocked()) {
            Popups.show(Resources.text(432), Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
            Game.setState((byte)1);
         } else {
            Unit stock = Serializer.findUnit((byte)10);
            if (stock != null && stock.getCount() > 0L) {
               Unit.clearDrag();
               GameScene.heldItem = stock;
               GameScene.mode = GameScene.MODE_PLACE;
               slot.updateHud();
               Game.setState((byte)5);
            } else {
               Unit cost = Serializer.findUnit(Messages.recipes, (byte)10);
               Text msg = new Text("");
               msg.append(Resources.text(153));
               msg.append(new Text(" ^^"));
               msg.append(cost.getLabel());
               msg.append(new Text(" ^"));
               msg.append(cost.describe(-1));
               Popups.show(msg, Popups.KIND_BUY_TREAT, Popups.KIND_NOTICE, 9, 10, (byte)5, true, true);
               Game.setState((byte)1);
            }
         }
      } else {
         // A missing plot gets text 142 directly, without building a Text first.
         Popups.show(Resources.text(142), Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Needs a focused item and an unlocked plot. It then lists the stock entries of type 3 in a
    * picker, or shows text 92 when there are none. Every popup here passes 6 as the return value,
    * while the attempt methods above pass their secondary argument.
    */
   public final void attemptSeal(byte secondary) {
      GameScene slot = this.selectedSlot();
      if (slot.getFocused() != null) {
         if (slot.getPlot() != null && slot.getPlot().isLocked()) {
            Popups.show(Resources.text(432), Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)6, true, true);
            Game.setState((byte)1);
         } else {
            // Filtering the stock by the single type 3 yields the candidates; an empty result
            // means there is nothing to offer.
            ItemList filtered = Serializer.filter(Serializer.stock, new byte[]{3}, true);
            if (filtered.size == 0) {
               Text msg = new Text("");
               msg.append(Resources.text(92));
               Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)6, true, true);
               Game.setState((byte)1);
            } else {
               Picker.open(filtered, Picker.ROW_TOP, Picker.ROW_MIDDLE, Resources.text(91), (byte)6, Picker.PURPOSE_SEAL);
               Game.setState((byte)4);
            }
         }
      } else {
         Text msg = new Text("");
         msg.append(Resources.text(145));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)6, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Takes one unit off the selected source with split(1L) and puts it as a child of
    * Selection.selectedSlot. It lands at an eighth of the screen width and 90 px above the bottom,
    * for example (30, 230) on a 240 by 320 screen. Move mode then starts on that slot. update
    * calls this for a pending source of type 7.
    */
   public final void placeStarter() {
      Unit newPiece = Selection.selectedUnit.split(1L);
      GameScene slot = Selection.selectedSlot;
      newPiece.posX = (short)(Screen.width >> 3);
      newPiece.posY = (short)(Screen.height - 90);
      slot.addChild(newPiece);
      GameScene.mode = GameScene.MODE_MOVE;
      this.selectSlot(slot);
      Game.setState((byte)5);
   }

   /**
    * Shows tutorial A once, while no slot holds a piece that has a focused item. It then checks in
    * order: a locked plot is refused; an empty slot gets a piece split off the source; a missing
    * plot gets a prompt; the same sealed state swaps pieces. A sealed old piece meeting an
    * unsealed source is refused. The remaining case, an unsealed piece and a sealed source, checks
    * the type-3 stock matching the focused item's kind.
    */
   public final void checkSubmit() {
      if (Game.showHintA) {
         boolean showHint = true;
         if (Game.board.slots != null) {
            for(int j = 0; j < Game.board.slots.length; ++j) {
               // getFocused is asked of the piece itself here, not of the slot.
               if (Game.board.slots[j].getSelected() != null && Game.board.slots[j].getSelected().getFocused() != null) {
                  showHint = false;
                  break;
               }
            }
         }

         if (showHint) {
            Dialog.show(new Dialog(Dialog.TUTORIAL_A));
            // Clearing the flag after showing keeps the tutorial from appearing on later calls.
            Game.showHintA = false;
         }
      }

      Unit source = Selection.selectedUnit;
      GameScene slot = Selection.selectedSlot;
      Text msg;
      if (slot.getPlot() != null && slot.getPlot().isLocked()) {
         Popups.show(Resources.text(432), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (slot.getSelected() == null) {
         // The first piece on a slot needs no plot or item; it is split off the source and the
         // slot becomes selected.
         slot.setSelected(Selection.selectedUnit.split(1L));
         this.selectSlot(slot);
         msg = new Text("");
         msg.append(Resources.text(195));
         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (slot.getPlot() == null) {
         msg = new Text("");
         msg.append(Resources.text(136));
         msg.append(new Text(" ^"));
         msg.append(Resources.text(119));
         Popups.show(msg, Popups.KIND_NO_PLOT, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (slot.getSelected().isSealed() == source.isSealed()) {
         // swap the piece, carrying plot and item over to the new one
         Unit replacement = Selection.selectedUnit.split(1L);
         replacement.setPlot(slot.getPlot());
         slot.setPlot((Plot)null);
         replacement.setSelectedItem(slot.getFocused());
         slot.setSelectedItem((Unit)null);
         Unit old = slot.getSelected();
         // The old piece goes back to stock only after its plot and item have moved to the
         // replacement, so nothing is lost when the slot takes the new piece.
         Serializer.store(Serializer.stock, old);
         slot.setSelected(replacement);
         Game.board.selectSlot(slot);
         msg = new Text("");
         msg.append(Resources.text(197));
         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (slot.getSelected().isSealed() && !source.isSealed()) {
         msg = new Text("");
         msg.append(Resources.text(137));
         // The help sentence 196 is added only when Serializer.showHelp is on.
         if (Serializer.showHelp) {
            msg.append(new Text(" ^^"));
            msg.append(Resources.text(196));
         }

         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else {
         Unit stock = Serializer.findUnit((byte)3, slot.getFocused().kind);
         // The required amount is the difference of two costTable entries; with entries 5 and 2 it
         // is 3, and stock holding 3 or more gets the have-stock prompt.
         byte needed = (byte)(Messages.costTable.getByte(1) - Messages.costTable.getByte(0));
         if (stock != null && stock.getCount() >= needed) {
            msg = new Text("");
            msg.append(Resources.text(148));
            msg.append(new Text(" "));
            msg.append(Resources.text(149));
            Popups.show(msg, Popups.KIND_HAVE_STOCK, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
            Game.setState((byte)1);
         } else {
            // When stock falls short, the offer comes from the recipe of type 3 with the focused
            // item's kind.
            Unit needStock = Serializer.findUnit(Messages.recipes, (byte)3, slot.getFocused().kind);
            msg = new Text("");
            msg.append(Resources.text(148));
            msg.append(new Text(" "));
            msg.append(Resources.text(150));
            msg.append(new Text(" ^"));
            msg.append(needStock.getLabel());
            msg.append(new Text(" ^"));
            msg.append(needStock.describe(-1));
            Popups.show(msg, Popups.KIND_BUY_STOCK, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
            Game.setState((byte)1);
         }
      }
   }

   /**
    * Adds one unit of the selected type-5 source to the plot's contents after these checks. The
    * plot must be unlocked and present. The contents may not already hold a type-5 unit of the
    * same kind. Kinds 0 and 1 exclude each other. Kind 2 also needs a plot with one kind, a
    * non-empty word pool and stage 1 or 2. Every refusal shows its own text and stops.
    */
   public static void submitRare() {
      Unit source = Selection.selectedUnit;
      GameScene slot = Selection.selectedSlot;
      Plot plot = slot.getPlot();
      if (slot.getPlot() != null && slot.getPlot().isLocked()) {
         Popups.show(Resources.text(432), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (plot == null) {
         Popups.show(Resources.text(27), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else {
         boolean allow = true;
         if (Serializer.findUnit(plot.contents, (byte)5, source.kind) != null) {
            allow = false;
            Popups.show(Resources.text(208), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
            Game.setState((byte)1);
         } else if (Serializer.findUnit(plot.contents, (byte)5, (byte)0) != null && source.kind == 1) {
            allow = false;
            Popups.show(Resources.text(206), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
            Game.setState((byte)1);
         } else if (Serializer.findUnit(plot.contents, (byte)5, (byte)1) != null && source.kind == 0) {
            allow = false;
            Popups.show(Resources.text(207), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
            Game.setState((byte)1);
         } else if (source.kind == 2) {
            byte[] flavours = plot.kinds();
            // A plot mixing more than one kind refuses kind 2, because the word pool is looked up
            // by a single kind.
            if (flavours.length > 1) {
               allow = false;
               Popups.show(Resources.text(75), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
               Game.setState((byte)1);
            }

            if (allow) {
               String[] blanks = (String[])Messages.wordsByKind.get(flavours[0]);
               if (blanks.length == 0) {
                  allow = false;
                  Popups.show(Resources.text(69), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                  Game.setState((byte)1);
               }
            }

            // Stage 1 is what activateDraft gives a new plot; any other stage ends in the shared
            // error popup.
            if (allow && plot.stage != 1 && plot.stage != 2) {
               allow = false;
               showError();
            }
         }

         if (allow) {
            if (source.kind == 2) {
               byte[] flavours = plot.kinds();
               String[] pool = (String[])Messages.wordsByKind.get(flavours[0]);
               // The unsigned shift clears the sign bit, so the remainder always falls between 0
               // and the pool length minus one. For example, a negative random value still yields
               // a valid index. Minus one appears only for an empty pool, which the checks above
               // refuse for kind 2.
               int idx = pool.length == 0 ? -1 : (Game.random.nextInt() >>> 1) % pool.length;
               if (idx != -1) {
                  plot.word = pool[idx];
               }
            }

            // The split unit moves into the plot's contents, and the source's own count drops by
            // one.
            Unit part = Selection.selectedUnit.split(1L);
            Serializer.store(plot.contents, part);
            Popups.show(Resources.text(209), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
            Game.setState((byte)1);
         }

      }
   }

   /**
    * Adds one unit of the selected type-6 source to the plot's contents, unless one of the same
    * kind is already there. Before storing, its variant is set to the plot's seedKind. The lock
    * and missing-plot checks match submitRare.
    */
   public static void submitRefill() {
      Unit source = Selection.selectedUnit;
      GameScene slot = Selection.selectedSlot;
      Plot plot = slot.getPlot();
      if (slot.getPlot() != null && slot.getPlot().isLocked()) {
         Popups.show(Resources.text(432), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (plot == null) {
         Popups.show(Resources.text(27), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else {
         boolean allow = true;
         if (Serializer.findUnit(plot.contents, (byte)6, source.kind) != null) {
            allow = false;
            Popups.show(Resources.text(339), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
            Game.setState((byte)1);
         }

         if (allow) {
            Unit part = Selection.selectedUnit.split(1L);
            part.variant = plot.seedKind;
            Serializer.store(plot.contents, part);
            Popups.show(Resources.text(340), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
            Game.setState((byte)1);
         }

      }
   }

   /**
    * Shows tutorial C once, under the same condition as checkSubmit, then works on the source's
    * stock entry. Each failed check returns early after its popup. With enough stock, an empty
    * item place gets the required amount split off. A slot with a plot asks before replacing.
    * Otherwise the old item returns to stock and a fresh one takes its place.
    */
   public static void submitPlain() {
      if (Game.showHintC) {
         boolean showHint = true;
         if (Game.board.slots != null) {
            for(int j = 0; j < Game.board.slots.length; ++j) {
               if (Game.board.slots[j].getSelected() != null && Game.board.slots[j].getSelected().getFocused() != null) {
                  showHint = false;
                  break;
               }
            }
         }

         if (showHint) {
            Dialog.show(new Dialog(Dialog.TUTORIAL_C));
            Game.showHintC = false;
         }
      }

      Unit source = Selection.selectedUnit;
      // The stock entry is looked up by the source's own type and kind, and its count is what the
      // requirement is measured against.
      Unit stock = Serializer.findUnit(source.type, source.kind);
      GameScene slot = Selection.selectedSlot;
      Text msg;
      if (slot.getPlot() != null && slot.getPlot().isLocked()) {
         Popups.show(Resources.text(432), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
         return;
      }

      if (slot.getSelected() == null) {
         msg = new Text("");
         msg.append(Resources.text(188));
         if (Serializer.showHelp) {
            msg.append(new Text(" ^^"));
            msg.append(Resources.text(189));
         }

         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
         return;
      }

      // The piece decides how much is needed; for example, a requirement of 3 against a count of 2
      // leads to the shortage offer below.
      short required = slot.getSelected().getRequiredAmount();
      if (stock.getCount() < required) {
         Unit cost = Serializer.findUnit(Messages.recipes, (byte)3, stock.kind);
         msg = new Text("");
         msg.append(Resources.text(198));
         msg.append(Resources.text(150));
         msg.append(new Text(" ^^"));
         msg.append(cost.getLabel());
         msg.append(new Text(" ^"));
         msg.append(cost.describe(-1));
         Popups.show(msg, Popups.KIND_SHORT_STOCK, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
         // Stores type 4 and the short stock's kind in the Popups offer fields alongside the
         // shortage popup.
         Popups.offerType = 4;
         Popups.offerKind = stock.kind;
         Game.setState((byte)1);
         return;
      }

      if (slot.getFocused() == null) {
         slot.setSelectedItem(stock.split(required));
         Game.board.selectSlot(slot);
         msg = new Text("");
         msg.append(Resources.text(192));
         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
         return;
      }

      // With a plot present, the item is not replaced here; only the prompt is shown.
      if (slot.getPlot() != null) {
         msg = new Text("");
         msg.append(Resources.text(190));
         msg.append(new Text(" "));
         msg.append(Resources.text(191));
         Popups.show(msg, Popups.KIND_REPLACE, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
         Game.setState((byte)1);
         return;
      }

      Unit old = slot.getFocused();
      // The old item goes back to stock before the new split is set, so the slot never holds two
      // items.
      Serializer.store(Serializer.stock, old);
      slot.setSelectedItem(stock.split(required));
      Game.board.selectSlot(slot);
      msg = new Text("");
      msg.append(Resources.text(192));
      msg.append(new Text(" ^^"));
      msg.append(Resources.text(199));
      Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
      Game.setState((byte)1);
   }

   /**
    * Records the clock and the selected unit, which paint uses to blink that unit's stock icon for
    * 2100 ms.
    */
   public final void recordStartTime() {
      this.blinkStart = Midlet.clock;
      this.blinkTarget = Selection.selectedUnit;
      Game.setState((byte)19);
   }

   /**
    * Like attemptAttach, but it needs a plot instead of a focused item, holds the shop's kind-11
    * unit, and does not call updateHud.
    */
   public final void attemptAttachToPlot(byte secondary, boolean primary) {
      Input.consume();
      GameScene slot = this.selectedSlot();
      GameScene.mode = GameScene.MODE_IDLE;
      GameScene.heldItem = null;
      if (slot.getPlot() != null) {
         if (slot.getPlot().isLocked()) {
            Popups.show(Resources.text(432), Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
            Game.setState((byte)1);
         } else {
            GameScene.heldItem = Serializer.findUnit(Serializer.shop, (byte)11);
            Unit.clearDrag();
            GameScene.mode = GameScene.MODE_PLACE;
            Game.setState((byte)5);
            Resources.dirty = true;
         }
      } else {
         Text msg = new Text("");
         msg.append(Resources.text(142));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, secondary, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Combines the selected plot with target unless their sides clash. A clash means either plot
    * has exactly one kind and that kind equals one of the other plot's four sides. For example,
    * selected kinds {4} against target sides [1, 4, 0, 0] shows the conflict popup. Stage 1 and 2
    * plots are also refused when either carries flag 2. Stage 0 skips that flag check, and other
    * stages get the shared error popup.
    */
   public final void tryCombine(Plot target) {
      Plot selected = (Plot)Selection.selectedUnit;
      Text msg;
      byte[] selectedKinds;
      byte[] targetKinds;
      if (selected.stage != 1 && selected.stage != 2) {
         if (selected.stage == 0) {
            Plot selectedPlot = (Plot)Selection.selectedUnit;
            Plot targetPlot = target;
            selectedKinds = ((Plot)Selection.selectedUnit).kinds();
            targetKinds = target.kinds();
            if (selectedKinds.length == 1 && (selectedKinds[0] == targetPlot.sides[0] || selectedKinds[0] == targetPlot.sides[1] || selectedKinds[0] == targetPlot.sides[2] || selectedKinds[0] == targetPlot.sides[3])) {
               msg = new Text("");
               msg.append(Resources.text(337));
               Popups.show(msg, Popups.KIND_CONFLICT, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
               Game.setState((byte)1);
            } else if (targetKinds.length == 1 && (targetKinds[0] == selectedPlot.sides[0] || targetKinds[0] == selectedPlot.sides[1] || targetKinds[0] == selectedPlot.sides[2] || targetKinds[0] == selectedPlot.sides[3])) {
               msg = new Text("");
               msg.append(Resources.text(337));
               Popups.show(msg, Popups.KIND_CONFLICT, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
               Game.setState((byte)1);
            } else {
               combineWith(target);
            }
         } else {
            showError();
         }
      } else {
         Plot selectedPlot = selected;
         Plot targetPlot = target;
         selectedKinds = selected.kinds();
         targetKinds = target.kinds();
         if (selectedKinds.length == 1 && (selectedKinds[0] == targetPlot.sides[0] || selectedKinds[0] == targetPlot.sides[1] || selectedKinds[0] == targetPlot.sides[2] || selectedKinds[0] == targetPlot.sides[3])) {
            msg = new Text("");
            msg.append(Resources.text(337));
            Popups.show(msg, Popups.KIND_CONFLICT, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
            Game.setState((byte)1);
         } else if (targetKinds.length == 1 && (targetKinds[0] == selectedPlot.sides[0] || targetKinds[0] == selectedPlot.sides[1] || targetKinds[0] == selectedPlot.sides[2] || targetKinds[0] == selectedPlot.sides[3])) {
            msg = new Text("");
            msg.append(Resources.text(337));
            Popups.show(msg, Popups.KIND_CONFLICT, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
            Game.setState((byte)1);
         } else if (!selectedPlot.hasFlag((byte)2) && !targetPlot.hasFlag((byte)2)) {
            combineWith(target);
         } else {
            msg = new Text("");
            msg.append(Resources.text(175));
            Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)19, true, true);
            Game.setState((byte)1);
         }
      }

   }

   /**
    * For stage 1 or 2, the selected plot is tested against target. For stage 0, a single split-off
    * piece is tested instead. On success Selection.selectedUnit becomes target and one unit is
    * split off target. Any other stage does nothing and shows no popup.
    */
   public static void combineWith(Plot target) {
      Plot selected = (Plot)Selection.selectedUnit;
      Text msg;
      if (selected.stage != 1 && selected.stage != 2) {
         if (selected.stage == 0) {
            // The stage-0 test works on a one-unit piece taken from the selection, not on the
            // selection itself.
            Plot piece = (Plot)Selection.selectedUnit.split(1L);
            if (piece.canCombine(target)) {
               Selection.selectedUnit = target;
               target.split(1L);
               msg = new Text("");
               msg.append(Resources.text(159));
               Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
               Game.setState((byte)1);
            } else {
               msg = new Text("");
               msg.append(Resources.text(436));
               Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
               Game.setState((byte)1);
            }

            // The split piece goes back to stock whichever way the test went, so the selection's
            // count drops by one while the stock gains that piece.
            Serializer.store(Serializer.stock, piece);
         }
      } else if (selected.canCombine(target)) {
         Selection.selectedUnit = target;
         target.split(1L);
         msg = new Text("");
         msg.append(Resources.text(338));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)19, true, true);
         Game.setState((byte)1);
      } else {
         msg = new Text("");
         msg.append(Resources.text(436));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)19, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Shared refusal used by submitRare and tryCombine: text 334 in an error popup, followed by the
    * usual state change.
    */
   private static void showError() {
      Popups.show(Resources.text(334), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
      Game.setState((byte)1);
   }

   /**
    * Needs a piece on the selected slot and an unlocked plot. It then offers type-2 stock entries
    * whose kinds come from the weights table. An unsealed piece accepts every weight key, while a
    * sealed one accepts only keys with a non-zero weight. Example: weights {1:3, 2:0, 5:1} give
    * [1, 2, 5] unsealed and [1, 5] sealed.
    */
   public final void attemptRecycle(byte secondary) {
      GameScene slot = this.selectedSlot();
      if (slot.getSelected() != null) {
         if (slot.getPlot() != null && slot.getPlot().isLocked()) {
            Popups.show(Resources.text(432), Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)6, true, true);
            Game.setState((byte)1);
         } else {
            int weighted = Messages.weights.size;
            int nonZero = 0;

            // The non-zero count is taken first so the sealed case can size its array exactly.
            for(int i = 0; i < weighted; ++i) {
               byte key = Messages.weights.keys()[i];
               if (Messages.weights.getByte(key) != 0) {
                  ++nonZero;
               }
            }

            byte[] kinds;
            if (!slot.getSelected().isSealed()) {
               kinds = new byte[weighted];

               for(int i = 0; i < Messages.weights.size; ++i) {
                  kinds[i] = Messages.weights.keys()[i];
               }
            } else {
               // sealed pieces only take kinds with a weight
               kinds = new byte[nonZero];
               byte kIdx = 0;

               for(int i = 0; i < Messages.weights.size; ++i) {
                  byte key = Messages.weights.keys()[i];
                  if (Messages.weights.getByte(key) != 0) {
                     kinds[kIdx++] = key;
                  }
               }
            }

            // An empty result means no stock fits the piece, and text 90 is shown instead of the
            // picker.
            ItemList filtered = Serializer.filter((byte)2, kinds, true);
            if (filtered.size == 0) {
               Text msg = new Text("");
               msg.append(Resources.text(90));
               Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)6, true, true);
               Game.setState((byte)1);
            } else {
               Picker.open(filtered, Picker.ROW_TOP, Picker.ROW_MIDDLE, Resources.text(88), (byte)6, Picker.PURPOSE_RECYCLE);
               Game.setState((byte)4);
            }
         }
      } else {
         Text msg = new Text("");
         msg.append(Resources.text(143));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)6, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Lists type-4 entries with the -1 filter, drops the selected unit itself by identity, and
    * offers the rest in a picker. When nothing is left, text 157 is shown instead.
    */
   public static void chooseTarget() {
      ItemList filtered = Serializer.filter((byte)4, new byte[]{-1}, true);

      for(int i = 0; i < filtered.size; ++i) {
         Unit element = (Unit)filtered.items()[i];
         if (element == Selection.selectedUnit) {
            filtered.removeItem(element);
            break;
         }
      }

      if (filtered.size != 0) {
         Picker.open(filtered, Picker.ROW_TOP, Picker.ROW_MIDDLE, Resources.text(156), (byte)19, Picker.PURPOSE_REMOVE);
         Game.setState((byte)4);
      } else {
         Text msg = new Text("");
         msg.append(Resources.text(157));
         Popups.show(msg, Popups.KIND_NOTICE, (byte)-1, 13, -1, (byte)19, true, true);
         Game.setState((byte)1);
      }
   }

   /**
    * Arms the pending-source mode; update then waits for an action press on a slot hotspot. The
    * other beginSelect methods below do exactly the same.
    */
   public static void beginSelectA() {
      Board.pendingSource = Selection.selectedUnit;
      Game.setState((byte)19);
   }

   /**
    * Turns one unit of the selection into the slot's plot. The slot needs a piece and a focused
    * item and must not have a plot yet. Each case that fails gets its own popup, and an existing
    * plot gets a prompt. The new plot is initialized and put at stage 1, which tryCombine and
    * submitRare accept.
    */
   public final void activateDraft() {
      GameScene slot = Selection.selectedSlot;
      Text msg;
      if (slot.getSelected() == null) {
         msg = new Text("");
         msg.append(Resources.text(143));
         if (Serializer.showHelp) {
            msg.append(new Text(" ^^"));
            msg.append(Resources.text(129));
         }

         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (slot.getFocused() == null) {
         msg = new Text("");
         msg.append(Resources.text(145));
         if (Serializer.showHelp) {
            msg.append(new Text(" ^^"));
            msg.append(Resources.text(129));
         }

         Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      } else if (slot.getPlot() != null) {
         msg = new Text("");
         msg.append(Resources.text(343));
         Popups.show(msg, Popups.KIND_OCCUPIED, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
         Game.setState((byte)1);
      } else {
         // Tutorials D and B are queued together on the first successful activation only.
         if (Game.showHintD) {
            Dialog.show(new Dialog(Dialog.TUTORIAL_D));
            Dialog.show(new Dialog(Dialog.TUTORIAL_B));
            Game.showHintD = false;
         }

         // The split unit is cast to Plot, so the selection must be a Plot for this path.
         Plot plot = (Plot)Selection.selectedUnit.split(1L);
         plot.initialize();
         plot.stage = 1;
         slot.setPlot(plot);
         this.selectSlot(slot);
         Popups.show(Resources.text(130), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      }

   }

   public static void beginSelectB() {
      Board.pendingSource = Selection.selectedUnit;
      Game.setState((byte)19);
   }

   /**
    * Starts from the trimmed slot list, so of several trailing empty slots only one can be
    * offered. It keeps those without a piece and opens a picker over them, or shows text 163 when
    * none qualify.
    */
   public final void collectEmpty() {
      ItemList candidates = collectSlots(false, true, false);
      ItemList matches = new ItemList((byte)1, (byte)5, 10);
      boolean found = false;

      for(int k = 0; k < candidates.size; ++k) {
         GameScene element = (GameScene)candidates.get(candidates.keys()[k]);
         if (element.getSelected() == null) {
            matches.add(matches.nextIndex(), element);
            found = true;
         }
      }

      if (found) {
         Picker.open(matches, Picker.ROW_TOP, Picker.ROW_MIDDLE, Resources.text(162), (byte)-1, Picker.PURPOSE_EMPTY);
         Game.setState((byte)4);
      } else {
         Popups.show(Resources.text(163), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      }

   }

   /**
    * Uses the same trimmed list, but keeps slots that have a plot; text 138 is shown when none do.
    */
   public final void collectCompleted() {
      ItemList candidates = collectSlots(false, true, false);
      ItemList matches = new ItemList((byte)1, (byte)5, 10);
      boolean found = false;

      for(int k = 0; k < candidates.size; ++k) {
         GameScene element = (GameScene)candidates.get(candidates.keys()[k]);
         if (element.getPlot() != null) {
            matches.add(matches.nextIndex(), element);
            found = true;
         }
      }

      if (found) {
         Picker.open(matches, Picker.ROW_TOP, Picker.ROW_MIDDLE, Resources.text(32), (byte)-1, Picker.PURPOSE_COMPLETED);
         Game.setState((byte)4);
      } else {
         Popups.show(Resources.text(138), Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
         Game.setState((byte)1);
      }

   }

   public static void beginSelectC() {
      Board.pendingSource = Selection.selectedUnit;
      Game.setState((byte)19);
   }

   public static void beginSelectD() {
      Board.pendingSource = Selection.selectedUnit;
      Game.setState((byte)19);
   }

   public static void beginSelectE() {
      Board.pendingSource = Selection.selectedUnit;
      Game.setState((byte)19);
   }

   /**
    * Offers every slot of the trimmed list; openCatalogB differs only in the picker purpose
    * passed.
    */
   public final void openCatalogA() {
      ItemList filtered = collectSlots(false, true, false);
      Picker.open(filtered, Picker.ROW_TOP, Picker.ROW_MIDDLE, Resources.text(135), (byte)-1, Picker.PURPOSE_CATALOG_A);
      Game.setState((byte)4);
   }

   public final void openCatalogB() {
      ItemList filtered = collectSlots(false, true, false);
      Picker.open(filtered, Picker.ROW_TOP, Picker.ROW_MIDDLE, Resources.text(135), (byte)-1, Picker.PURPOSE_CATALOG_B);
      Game.setState((byte)4);
   }

   public static void beginSelectF() {
      Board.pendingSource = Selection.selectedUnit;
      Game.setState((byte)19);
   }

   /**
    * Returns the piece of the slot whose plot is target, by identity; if several matched, the last
    * one would win. It returns null when no slot matches or slots is null, and assumes the array
    * has no null entries.
    */
   public final Unit findPieceOf(Plot target) {
      Unit found = null;
      if (this.slots != null) {
         for(int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].getPlot() == target) {
               found = this.slots[i].getSelected();
            }
         }
      }

      return found;
   }

   /**
    * Counts the list collectSlots would build, so the flags trim it the same way.
    */
   public final int countSlots(boolean trimEmpty, boolean dropLastEmpty) {
      return collectSlots(false, trimEmpty, dropLastEmpty).size;
   }

   /**
    * Identity search that answers -1 both when the scene is absent and when there are no slots.
    */
   public final short indexOfSlot(GameScene target) {
      if (this.slots != null) {
         for(short j = 0; j < this.slots.length; ++j) {
            if (this.slots[j] == target) {
               return j;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * True when every slot reports isEmpty, and also when slots is null; the first non-empty slot
    * ends the search. The two methods below follow the same pattern for the piece and the focused
    * item.
    */
   public final boolean allSlotsDone() {
      boolean done = true;
      if (this.slots != null) {
         for(int j = 0; j < this.slots.length; ++j) {
            if (!this.slots[j].isEmpty()) {
               return false;
            }
         }

         return done;
      } else {
         return done;
      }
   }

   public final boolean noneHasPiece() {
      boolean done = true;
      if (this.slots != null) {
         for(int j = 0; j < this.slots.length; ++j) {
            if (this.slots[j].getSelected() != null) {
               return false;
            }
         }

         return done;
      } else {
         return done;
      }
   }

   public final boolean noneHasSecond() {
      boolean done = true;
      if (this.slots != null) {
         for(int j = 0; j < this.slots.length; ++j) {
            if (this.slots[j].getFocused() != null) {
               return false;
            }
         }

         return done;
      } else {
         return done;
      }
   }

   /**
    * Polls the pointer, scrolls the view toward it, then acts on presses in one of three ways,
    * chosen by pendingSource and actionMode. In the idle way, select opens the thing under the
    * pointer. With a pending source, action drops it on a slot. With a slot action armed, action
    * runs that action on the picked slot. When both fields are set at once, no press is handled.
    */
   public final void update() {
      pointer.poll();
      // Distance of the pointer from the viewport centre in world coordinates; the half-width and
      // half-height locate the centre.
      int dx = pointer.x - viewport.originX - (viewport.width >> 1);
      int dy = pointer.y - viewport.originY - (viewport.height >> 1);
      // scroll towards the pointer when it leaves the centre
      if (Maths.abs(dx) > 32) {
         // Halving until the step is at most 8 px keeps scrolling gentle. Example: dx 100 becomes
         // 50, 25, 12 and then 6, so the view moves by 6. Because the shift rounds toward minus
         // infinity, dx -40 becomes -20, -10 and then -5.
         while(Maths.abs(dx) > 8) {
            dx >>= 1;
         }

         viewport.scroll(dx, 0);
      }

      if (Maths.abs(dy) > 32) {
         while(Maths.abs(dy) > 8) {
            dy >>= 1;
         }

         viewport.scroll(0, dy);
      }

      if (Board.pendingSource == null && Board.actionMode == -1) {
         if (Input.menuPressed) {
            Input.consume();
            // Menu press only dismisses the next queued dialog; with an empty queue it is just
            // consumed.
            if (Dialog.queue.size > 0) {
               Dialog.dismiss(Dialog.next());
            }
         }

         if (Input.infoPressed) {
            Input.consume();
            Resources.setCursor((byte)8, Resources.cursorBase);
         }

         if (Input.selectPressed) {
            Input.consume();
            Hotspot pickedHotspot;
            // Clearing Selection.selectedSlot first means only a slot hotspot sets a new one.
            // Hotspot kinds 1, 7 and 8 open the place picker limited to types 3, 2 and 4, and kind
            // 2 opens it unfiltered.
            if ((pickedHotspot = this.findHotspot()) != null) {
               Selection.selectedSlot = null;
               if (pickedHotspot.kind == 6) {
                  Menu.open(Menu.ROOT, (byte)-1);
                  Game.setState((byte)6);
               } else if (pickedHotspot.kind == 1) {
                  Selection.openPicker(new byte[]{3}, Picker.PURPOSE_PLACE, false, Selection.origin);
               } else if (pickedHotspot.kind == 2) {
                  Selection.openPicker((byte[])null, Picker.PURPOSE_PLACE, true, Selection.origin);
               } else if (pickedHotspot.kind == 7) {
                  Selection.openPicker(new byte[]{2}, Picker.PURPOSE_PLACE, false, Selection.origin);
               } else if (pickedHotspot.kind == 8) {
                  Selection.openPicker(new byte[]{4}, Picker.PURPOSE_PLACE, false, Selection.origin);
               } else if (pickedHotspot.kind == 5) {
                  Selection.openOptions();
               } else if (pickedHotspot.kind == 3) {
                  Selection.endMove();
               } else if (pickedHotspot.kind == 9) {
                  // For a slot hotspot, the slot becomes selected. A slot without children then
                  // checks what is missing, in the order piece, focused item, plot. The first gap
                  // gets its own popup with icon 2, 3 or 4 and anchor PURPOSE_RARE. A complete
                  // slot, or one with children, goes to state 5.
                  this.selectedIndex = pickedHotspot.index;
                  GameScene slot = this.selectedSlot();
                  Selection.selectedSlot = slot;
                  if (slot.children.size <= 0) {
                     if (slot.getSelected() == null) {
                        Popups.icons = new byte[]{2};
                        Popups.anchor = Picker.PURPOSE_RARE;
                        Popups.closable = false;
                        Popups.show(Resources.text(272), Popups.KIND_MISSING, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
                        Game.setState((byte)1);
                     } else if (slot.getFocused() == null) {
                        Popups.icons = new byte[]{3};
                        Popups.anchor = Picker.PURPOSE_RARE;
                        Popups.closable = false;
                        Popups.show(Resources.text(273), Popups.KIND_MISSING, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
                        Game.setState((byte)1);
                     } else if (slot.getPlot() == null) {
                        Popups.icons = new byte[]{4};
                        Popups.anchor = Picker.PURPOSE_RARE;
                        Popups.closable = false;
                        Popups.show(Resources.text(274), Popups.KIND_MISSING, Popups.KIND_NOTICE, 9, 10, (byte)19, true, true);
                        Game.setState((byte)1);
                     } else {
                        Game.setState((byte)5);
                     }
                  } else {
                     Game.setState((byte)5);
                  }
               } else if (pickedHotspot.kind == 4) {
                  Selection.beginMove((byte)19);
               } else if (pickedHotspot.kind == 0) {
                  Game.setState((byte)20);
               }

               // Marked dirty after any hit hotspot, including kinds that match no branch above.
               Resources.dirty = true;
            }
         }

         // In this mode the action press is swallowed without effect.
         if (Input.actionPressed) {
            Input.consume();
         }
      } else if (Board.pendingSource != null && Board.actionMode == -1) {
         if (Input.actionPressed) {
            Input.consume();
            Hotspot pickedHotspot;
            if ((pickedHotspot = this.findHotspot()) != null) {
               if (pickedHotspot.kind == 9) {
                  // Each known source type first points selectedIndex and Selection at the picked
                  // slot, then calls its handler. Afterward pendingSource is cleared. A source of
                  // another type, or a press on a non-slot hotspot, leaves the source pending.
                  if (pendingSource.type == 2) {
                     this.selectedIndex = pickedHotspot.index;
                     Selection.selectedSlot = this.slots[pickedHotspot.index];
                     Selection.selectedUnit = pendingSource;
                     this.checkSubmit();
                     pendingSource = null;
                  } else if (pendingSource.type == 3) {
                     this.selectedIndex = pickedHotspot.index;
                     Selection.selectedSlot = this.slots[pickedHotspot.index];
                     Selection.selectedUnit = pendingSource;
                     submitPlain();
                     pendingSource = null;
                  } else if (pendingSource.type == 4) {
                     this.selectedIndex = pickedHotspot.index;
                     Selection.selectedSlot = this.slots[pickedHotspot.index];
                     Selection.selectedUnit = pendingSource;
                     this.activateDraft();
                     pendingSource = null;
                  } else if (pendingSource.type == 5) {
                     this.selectedIndex = pickedHotspot.index;
                     Selection.selectedSlot = this.slots[pickedHotspot.index];
                     Selection.selectedUnit = pendingSource;
                     submitRare();
                     pendingSource = null;
                  } else if (pendingSource.type == 6) {
                     this.selectedIndex = pickedHotspot.index;
                     Selection.selectedSlot = this.slots[pickedHotspot.index];
                     Selection.selectedUnit = pendingSource;
                     submitRefill();
                     pendingSource = null;
                  } else if (pendingSource.type == 7) {
                     this.selectedIndex = pickedHotspot.index;
                     Selection.selectedSlot = this.slots[pickedHotspot.index];
                     Selection.selectedUnit = pendingSource;
                     this.placeStarter();
                     pendingSource = null;
                  }
               }

               Resources.dirty = true;
            }
         }

         // Info press cancels the pending source without acting.
         if (Input.infoPressed) {
            Input.consume();
            pendingSource = null;
         }
      } else if (Board.pendingSource == null && Board.actionMode != -1) {
         if (Input.actionPressed) {
            Input.consume();
            Hotspot pickedHotspot;
            // In every action mode, only slot hotspots react; a press elsewhere is consumed and
            // nothing changes.
            if ((pickedHotspot = this.findHotspot()) != null && pickedHotspot.kind == 9) {
               // Mode 0 only remembers the first slot through selectedIndex and moves on to mode
               // 1; the swap happens on the next press.
               if (Board.actionMode == 0) {
                  this.selectedIndex = pickedHotspot.index;
                  Selection.returnTo = Selection.origin;
                  Board.actionMode = 1;
               } else if (Board.actionMode == 1) {
                  // swap the pieces of the previously chosen and the picked slot
                  GameScene previous = Game.board.selectedSlot();
                  this.selectedIndex = pickedHotspot.index;
                  GameScene target = Game.board.selectedSlot();
                  // Only the pieces trade places. For example, slot A with piece P and slot B with
                  // piece Q end with Q on A and P on B, while plots and items stay where they
                  // were.
                  Unit moved = previous.getSelected();
                  previous.setSelected(target.getSelected());
                  target.setSelected(moved);
                  Game.board.selectSlot(target);
                  Board.actionMode = -1;
                  Game.setState((byte)19);
               } else if (Board.actionMode == 2) {
                  // Modes 2 to 5 reset actionMode before acting, so each runs once per arming.
                  Board.actionMode = -1;
                  this.selectedIndex = pickedHotspot.index;
                  Selection.returnTo = Selection.origin;
                  GameScene slot = this.slots[this.selectedIndex];
                  Text msg;
                  if (slot != null && slot.getSelected() != null) {
                     if (slot.getPlot() == null) {
                        msg = new Text("");
                        msg.append(Resources.text(146));
                        msg.append(new Text(": ^^-"));
                        // The message is built from the piece's and item's kinds before they go
                        // back to stock, because the slot no longer holds them after removal.
                        msg.append(Resources.text(Messages.kindNames.getInt(slot.getSelected().kind)));
                        if (slot.getFocused() != null) {
                           msg.append(new Text(" ^-"));
                           msg.append(Resources.text(Messages.sideNames.getInt(slot.getFocused().kind)));
                        }

                        msg.append(new Text(" ^"));
                        Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                        Game.setState((byte)1);
                        // Without a plot, the item and then the piece return to stock; with a
                        // plot, only the refusal text 147 appears.
                        if (slot.getFocused() != null) {
                           Unit focused = slot.getFocused();
                           Serializer.store(Serializer.stock, focused);
                           slot.setSelectedItem((Unit)null);
                        }

                        Unit piece = slot.getSelected();
                        Serializer.store(Serializer.stock, piece);
                        slot.setSelected((Unit)null);
                     } else {
                        msg = new Text("");
                        msg.append(Resources.text(147));
                        Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                        Game.setState((byte)1);
                     }
                  } else {
                     msg = new Text("");
                     msg.append(Resources.text(143));
                     Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                     Game.setState((byte)1);
                  }

                  Resources.dirty = true;
               } else if (Board.actionMode == 3) {
                  Board.actionMode = -1;
                  this.selectedIndex = pickedHotspot.index;
                  Selection.returnTo = Selection.origin;
                  GameScene slot = this.slots[this.selectedIndex];
                  Text msg;
                  // Mode 3 returns just the focused item, and only while there is no plot; a plot
                  // gives text 152 and leaves the item in place.
                  if (slot.getSelected() != null) {
                     if (slot.getFocused() != null) {
                        if (slot.getPlot() == null) {
                           Unit focused = slot.getFocused();
                           Serializer.store(Serializer.stock, focused);
                           slot.setSelectedItem((Unit)null);
                           msg = new Text("");
                           msg.append(Resources.text(146));
                           Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                           Game.setState((byte)1);
                        } else {
                           msg = new Text("");
                           msg.append(Resources.text(152));
                           Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                           Game.setState((byte)1);
                        }
                     } else {
                        msg = new Text("");
                        msg.append(Resources.text(145));
                        Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                        Game.setState((byte)1);
                     }
                  } else {
                     msg = new Text("");
                     msg.append(Resources.text(143));
                     Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                     Game.setState((byte)1);
                  }

                  Resources.dirty = true;
               } else if (Board.actionMode == 4) {
                  Board.actionMode = -1;
                  this.selectedIndex = pickedHotspot.index;
                  Selection.returnTo = Selection.origin;
                  GameScene slot = this.selectedSlot();
                  Text msg;
                  if (slot.getSelected() != null && slot.getPlot() != null) {
                     msg = new Text("");
                     msg.append(Resources.text(154));
                     msg.append(new Text(" ^^"));
                     msg.append(slot.getPlot().getLabel());
                     msg.append(new Text(" ^"));
                     // Shows the same halved sum of plot and piece centres that clearPrimary
                     // credits, for example +200 for centres 300 and 100.
                     msg.append(new Text("+" + Resources.formatNumber((slot.getPlot().getCenter() + slot.getSelected().getCenter()) >> 1)));
                     Popups.show(msg, Popups.KIND_SELL, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
                     Game.setState((byte)1);
                  } else {
                     msg = new Text("");
                     msg.append(Resources.text(142));
                     Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                     Game.setState((byte)1);
                  }

                  Resources.dirty = true;
               } else if (Board.actionMode == 5) {
                  Board.actionMode = -1;
                  this.selectedIndex = pickedHotspot.index;
                  Selection.returnTo = Selection.origin;
                  GameScene slot = this.selectedSlot();
                  Text msg;
                  if (slot.getSelected() != null && slot.getPlot() != null) {
                     msg = new Text("");
                     msg.append(Resources.text(434));
                     msg.append(new Text(" ^^"));
                     msg.append(slot.getPlot().getLabel());
                     // Mode 5 shows the plot's label after text 434 in an inspect popup; nothing
                     // on the slot changes.
                     Popups.show(msg, Popups.KIND_INSPECT, Popups.KIND_ERROR, 9, 10, (byte)-1, true, true);
                     Game.setState((byte)1);
                  } else {
                     msg = new Text("");
                     msg.append(Resources.text(142));
                     Popups.show(msg, Popups.KIND_ERROR, (byte)-1, 13, -1, (byte)-1, true, true);
                     Game.setState((byte)1);
                  }

                  Resources.dirty = true;
               }
            }
         }

         // Info press disarms any slot action, including the half-finished swap of mode 1.
         if (Input.infoPressed) {
            Input.consume();
            Board.actionMode = -1;
         }
      }

   }

   /**
    * Tests every hotspot and keeps the last match, so later entries in the list override earlier
    * ones. For slot hotspots it also tests the drawn piece and plot. The piece is checked at the
    * slot position moved 23 px left and 50 px up, and the plot another 50 px higher. Example: a
    * position (100, 200) tests the piece at (77, 150) and the plot at (77, 100). Slots must be set
    * and have an entry for every slot hotspot index.
    */
   private Hotspot findHotspot() {
      Hotspot found = null;

      for(int i = 0; i < hotspots.size; ++i) {
         Hotspot spot = (Hotspot)hotspots.items()[i];
         if (spot.hit(pointer.x, pointer.y)) {
            found = spot;
         }

         if (spot.kind == 9) {
            short[] pos;
            short[][] positions;
            if (this.slots[spot.index].getSelected() != null) {
               positions = (short[][])Messages.spotPositions.get(this.kind);
               pos = positions[spot.index];
               // Shifting a short left by 5 and dividing by 32 returns the original value, so
               // these are the table coordinates unchanged.
               if (this.slots[spot.index].getSelected().hitAt((pos[0] << 5) / 32 - 23, (pos[1] << 5) / 32 - 50, pointer.x, pointer.y)) {
                  found = spot;
               }
            }

            if (this.slots[spot.index].getPlot() != null) {
               positions = (short[][])Messages.spotPositions.get(this.kind);
               pos = positions[spot.index];
               if (this.slots[spot.index].getPlot().hitAt((pos[0] << 5) / 32 - 23, (pos[1] << 5) / 32 - 50 - 50, pointer.x, pointer.y)) {
                  found = spot;
               }
            }
         }
      }

      return found;
   }

   /**
    * Counts non-null slots that have a plot, whether or not they hold a piece.
    */
   public final int countFilled() {
      int count = 0;

      for(int i = 0; i < this.slots.length; ++i) {
         GameScene slot = this.slots[i];
         if (slot != null && slot.getPlot() != null) {
            ++count;
         }
      }

      return count;
   }

   /**
    * True as soon as any plot has one of its four sides equal to kind; slots without a plot are
    * skipped.
    */
   public final boolean hasPieceKindAt(byte kind) {
      boolean found = false;

      for(int i = 0; i < this.slots.length; ++i) {
         GameScene slot = this.slots[i];
         if (slot != null && slot.getPlot() != null && (slot.getPlot().sides[0] == kind || slot.getPlot().sides[1] == kind || slot.getPlot().sides[2] == kind || slot.getPlot().sides[3] == kind)) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * True when any plot counts more than zero of flag 7 with the second argument 0; the search
    * stops at the first such plot.
    */
   public final boolean hasAttribute7() {
      boolean found = false;

      for(int i = 0; i < this.slots.length; ++i) {
         GameScene slot = this.slots[i];
         if (slot != null && slot.getPlot() != null && slot.getPlot().countFlag((byte)7, (byte)0) > 0) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Refills the shared static list with the fixed hotspots from cursorPositions (kind, x, y). It
    * then adds one kind-9 hotspot per slot position, carrying its index.
    */
   public static void loadCursors() {
      cursorSprite = new AnimatedImage("cursors.bin");
      // Resetting size reuses the shared list, so hotspots from a previous level do not remain.
      hotspots.size = 0;
      short[][] starts = (short[][])Messages.cursorPositions.get(Game.board.kind);

      for(int i = 0; i < starts.length; ++i) {
         // Each row of the table supplies the hotspot kind, x and y in that order; the kind is
         // narrowed to a byte.
         Hotspot spot = new Hotspot((byte)starts[i][0], (starts[i][1] << 5) / 32, (starts[i][2] << 5) / 32);
         hotspots.add(hotspots.nextIndex(), spot);
      }

      short[][] positions = (short[][])Messages.spotPositions.get(Game.board.kind);

      for(byte i = 0; i < positions.length; ++i) {
         short[] pos = positions[i];
         // The byte loop index is stored in the hotspot, and update and findHotspot later read it
         // back as spot.index to address slots.
         Hotspot spot = new Hotspot((byte)9, (pos[0] << 5) / 32, (pos[1] << 5) / 32, i);
         hotspots.add(hotspots.nextIndex(), spot);
      }

   }

   /**
    * Draws back to front: the viewport, the level's background layout, the hotspots with each
    * slot's piece and plot, and the markers. Next come the bar for the current mode, the stock
    * icons and the cursor. A tooltip, source label or mode hint goes at the bottom. Hover is
    * worked out while drawing, with the same offsets findHotspot uses, and picks the cursor frame
    * and the tooltip.
    */
   public final void paint(Graphics g) {
      viewport.paint(g);
      short[][] background = (short[][])Messages.pieceLayout.get(Game.board.kind);

      for(int i = 0; i < background.length; ++i) {
         // Each background row gives a sprite frame, x, y and a kind value, in that order, and is
         // placed relative to the viewport origin.
         Game.sprite.frame = background[i][0];
         Game.sprite.x = (background[i][1] << 5) / 32 - viewport.originX;
         Game.sprite.y = (background[i][2] << 5) / 32 - viewport.originY;
         Game.sprite.kind = (byte)background[i][3];
         Game.sprite.draw(g);
      }

      boolean hovering = false;
      Hotspot hovered = null;

      int i;
      Hotspot spot;
      for(i = 0; i < hotspots.size; ++i) {
         spot = (Hotspot)hotspots.items()[i];
         spot.draw(g, viewport.originX, viewport.originY);
         if (spot.hit(pointer.x, pointer.y)) {
            hovering = true;
            hovered = spot;
         }

         if (spot.kind == 9) {
            short[] pos;
            short[][] positions;
            // Unlike findHotspot, this path checks that slots is set and the index is in range
            // before touching a slot.
            if (this.slots != null && spot.index >= 0 && spot.index < this.slots.length && this.slots[spot.index].getSelected() != null) {
               positions = (short[][])Messages.spotPositions.get(this.kind);
               pos = positions[spot.index];
               Unit piece = this.slots[spot.index].getSelected();
               int pieceX = (pos[0] << 5) / 32 - viewport.originX - 23;
               int pieceY = (pos[1] << 5) / 32 - viewport.originY - 50;
               piece.draw(g, pieceX, pieceY, false, true);
               if (piece.hitAt(pieceX + viewport.originX, pieceY + viewport.originY, pointer.x, pointer.y)) {
                  hovering = true;
                  hovered = spot;
               }
            }

            if (this.slots != null && spot.index >= 0 && spot.index < this.slots.length && this.slots[spot.index].getPlot() != null) {
               positions = (short[][])Messages.spotPositions.get(this.kind);
               pos = positions[spot.index];
               Plot piece = this.slots[spot.index].getPlot();
               int pieceX = (pos[0] << 5) / 32 - viewport.originX - 23;
               int pieceY = (pos[1] << 5) / 32 - viewport.originY - 50;
               // The plot is drawn higher above a sealed piece than above an unsealed one, by 38
               // px against 25 px, but its hit test always uses 50 px.
               piece.draw(g, pieceX, pieceY - (this.slots[spot.index].getSelected().isSealed() ? 50 : 37) + 12, false, true);
               if (piece.hitAt(pieceX + viewport.originX, pieceY + viewport.originY - 50, pointer.x, pointer.y)) {
                  hovering = true;
                  hovered = spot;
               }
            }
         }
      }

      for(i = 0; i < Game.markers.size; ++i) {
         Marker m = (Marker)Game.markers.items()[i];
         // Markers advance in paint, so they move once per frame drawn.
         m.tick();
         m.draw(g, viewport.originX, viewport.originY);
      }

      // The bar arguments differ between the idle mode and the two selecting modes, and dialogs
      // are painted only when idle.
      if (Board.pendingSource == null && Board.actionMode == -1) {
         Resources.drawBar(g, (byte)-1, (byte)-1, (byte)1);
         Dialog.paint(g);
      } else if (Board.pendingSource != null && Board.actionMode == -1) {
         Resources.drawBar(g, (byte)4, (byte)-1, (byte)5);
      } else if (Board.pendingSource == null && Board.actionMode != -1) {
         Resources.drawBar(g, (byte)4, (byte)-1, (byte)5);
      }

      // Stock entries of kinds 13, 12 and 14 get icons from the right edge leftward. The i-th sits
      // at the width minus (i + 1) icon heights: with width 240 and height 16, at 224, 208, 192. A
      // hidden blinking icon keeps its place, since i counts every entry.
      ItemList stocked = Serializer.filter(new byte[]{13, 12, 14}, true);
      if (stocked != null) {
         for(i = 0; i < stocked.size; ++i) {
            Unit unit = (Unit)stocked.get(stocked.keys()[i]);
            boolean visible = true;
            // a freshly recorded unit blinks for a while
            if (unit == this.blinkTarget) {
               long elapsed;
               if ((elapsed = Midlet.clock - this.blinkStart) < 2100L) {
                  // For 2100 ms the icon shows only in odd 300 ms steps, 300 to 599, 900 to 1199
                  // and 1500 to 1799, then the target is cleared.
                  visible = elapsed / 300L % 2L == 1L;
               } else {
                  this.blinkTarget = null;
               }
            }

            if (visible) {
               if (settingsIcon == null) {
                  Image source = (Image)Assets.loadImage("settings.png");
                  settingsIcon = new AnimatedImage(source, source.getHeight(), source.getHeight());
               }

               settingsIcon.frame = Messages.iconTable.getByte(unit.type);
               settingsIcon.x = Screen.width - (i + 1) * settingsIcon.image.getHeight();
               settingsIcon.y = 0;
               settingsIcon.draw(g);
            }
         }
      }

      if (Board.pendingSource != null) {
         // Frames 2 and 3 mark a pending source, frames 0 and 1 the normal pointer, and the higher
         // frame of each pair means something is hovered.
         Board.cursorSprite.frame = hovering ? 3 : 2;
         Board.cursorSprite.x = pointer.x - viewport.originX;
         Board.cursorSprite.y = pointer.y - viewport.originY;
         Board.cursorSprite.draw(g);
      } else {
         Board.cursorSprite.frame = hovering ? 1 : 0;
         Board.cursorSprite.x = pointer.x - viewport.originX;
         Board.cursorSprite.y = pointer.y - viewport.originY;
         Board.cursorSprite.draw(g);
      }

      Board.pointer.draw(viewport.originX, viewport.originY);
      if (Board.pendingSource == null && Board.actionMode == -1) {
         if (hovered != null) {
            Text label;
            if ((label = hovered.tooltip()) != null) {
               // The shift binds after the subtraction, so the text is centred: with width 240 and
               // a 100 px label it starts at 70.
               label.draw(g, Screen.width - label.width() >> 1, Screen.height - Text.bottomMargin, Screen.width);
            }
         }
      } else if (Board.pendingSource != null && Board.actionMode == -1) {
         Text label;
         if ((label = pendingSource.getLabel()) != null) {
            label.draw(g, Screen.width - label.width() >> 1, Screen.height - Text.bottomMargin, Screen.width);
         }
      } else if (Board.pendingSource == null && Board.actionMode != -1 && Messages.hintTable.containsKey(Board.actionMode)) {
         Text hint = Resources.text(Messages.hintTable.getInt(Board.actionMode));
         hint.draw(g, Screen.width - hint.width() >> 1, Screen.height - Text.bottomMargin, Screen.width);
      }

   }

   /**
    * Writes the base state, then the slot count as a single byte, then each slot, then
    * selectedIndex. readState reads in this same order, so the two must change together, and slots
    * must be set before saving.
    */
   public final void writeState(DataOutputStream os) throws IOException {
      super.writeState(os);
      os.writeByte(this.slots.length);

      for(int j = 0; j < this.slots.length; ++j) {
         this.slots[j].writeState(os);
      }

      os.writeByte(this.selectedIndex);
   }

   /**
    * Mirrors writeState: the count byte sizes a new array, and each slot is read back as a generic
    * unit and cast to GameScene. selectedIndex comes last.
    */
   public final void readState(DataInputStream is) throws IOException {
      super.readState(is);
      byte n = is.readByte();
      this.slots = new GameScene[n];

      for(int j = 0; j < n; ++j) {
         this.slots[j] = (GameScene)Unit.readUnit(is);
      }

      this.selectedIndex = is.readByte();
   }
}
