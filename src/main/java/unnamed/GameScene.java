/*
 * Runs and draws one page of the board: an optional selected unit, which carries a plot and a
 * focused item, plus a keyed list of child units laid out on the screen. Much of the state is
 * static and shared by every page, including the mode (idle, move, place), the held item, the
 * charging flag, the cursor, the page-arrow buttons and the toolbar slide timers, so init() must
 * run before any page is updated or painted. update() branches on the mode: idle handles page
 * switching, the toolbar and taps on buttons, units, plot slots and markers; move nudges one
 * child; place steers the held item through applyAction, which pours the HUD accumulator into
 * meters or the plot. paint() draws the background, contents, overlays, the held item with its
 * vertical bar, the toolbar and a cursor hint, and records which toolbar button is hovered for the
 * next update. save() and load() write and read the same sequence of fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class GameScene extends Unit {
   /**
    * The one unit whose plot, focused item, origin and capacity drive the meters and overlays;
    * null means the page has no selection.
    */
   private Unit selected;
   /**
    * Children keyed by byte keys, not positions; keys() and values() are walked in step by
    * position, while get() and put() take a key.
    */
   public ItemList children;
   private Text label;
   /**
    * Set until makePageLabel rebuilds the cached label, and set again by invalidateLabel().
    */
   private boolean labelDirty;
   /**
    * Key (not list position) of the child that move mode nudges; addChild points it at the newest
    * child.
    */
   public byte selectedIndex;
   /**
    * Position restored to the active child when a move is cancelled with back, unless the unit
    * came from the shop, inventory or reward flow.
    */
   public short savedX;
   public short savedY;
   /**
    * Item being placed, shared by all pages; its kind (8 to 11) decides how applyAction steers it
    * and which meter it feeds.
    */
   public static Unit heldItem;
   /**
    * True once action 4 has switched the held sprite to sequence 1; a movement action while not
    * charging switches it back to 0 and clears this flag, which lets action 4 fire again.
    */
   private static boolean sfxEnabled;
   /**
    * Set when charging starts in place mode; with a kind 11 item it makes a release action switch
    * the sprite back to sequence 1.
    */
   private boolean stageBoosted;
   /**
    * Percentage shown by the vertical bar in paint; applyAction limits it to 100 for kinds 8 and
    * 9.
    */
   private short progress;
   private static byte idCounter;
   public static final byte MODE_IDLE;
   public static final byte MODE_MOVE;
   public static final byte MODE_PLACE;
   public static byte mode;
   /**
    * Action code replayed by every place-mode update: -1 release, 0 up, 1 left, 2 right, 3 down, 4
    * start.
    */
   private static byte pendingAction;
   private static boolean charging;
   /**
    * Whether applyAction pours the HUD accumulator into a meter and whether paint draws the held
    * item's meter; action 4 sets it for kinds 9 and 10 and clears it for kind 11.
    */
   private static boolean meterVisible;
   /**
    * Style argument handed to Hud.drawMeter: -1 for kind 10 and 0 for kinds 8 and 9.
    */
   private byte meterStyle;
   public static AnimatedImage groundTile;
   private static AnimatedImage skyImage;
   private static AnimatedImage[] cloudImages;
   /**
    * Per-page timers that paintBackground advances in fixed steps, so scrolling speed depends on
    * elapsed time rather than frame rate.
    */
   private long groundScrollTime;
   private long cloudScrollTime;
   private static boolean initialized;
   /**
    * Shared pointer used for hit tests on buttons, children, plot slots, markers and toolbar
    * buttons.
    */
   private static Cursor cursor;
   private static ItemList buttons;
   /**
    * Toolbar slide timers: a set leftHoldStart marks the time the toolbar began sliding in, a set
    * rightHoldStart the time it began sliding out; -1 marks the unused one.
    */
   public static long leftHoldStart;
   public static long rightHoldStart;
   /**
    * Rebuilt on each paint with overlays: -1 none, 0 to 4 the toolbar position under the cursor,
    * 100 the toggle; update() acts on the value left by the last paint.
    */
   private static byte hoveredButton;
   /**
    * Scroll offsets are static and shared by every page, even though each page keeps its own
    * timers.
    */
   private static int groundOffset;
   private static int cloudOffset;

   public GameScene() {
      super((byte)1);
      this.selected = null;
      this.label = null;
      this.labelDirty = true;
      this.selectedIndex = 0;
      this.savedX = 0;
      this.savedY = 0;
      this.stageBoosted = false;
      this.progress = 0;
      this.meterStyle = 0;
      // Starting the timers at the current clock keeps the catch-up loops in paintBackground from
      // running a long backlog on the first paint.
      this.groundScrollTime = Midlet.clock;
      this.cloudScrollTime = Midlet.clock;
      if (children == null) {
         children = new ItemList((byte)1, (byte)5, 10);
      }

   }

   public final void setSelected(Unit selected) {
      this.selected = selected;
   }

   public final Unit getSelected() {
      return this.selected;
   }

   /**
    * Creates the shared cursor, clipped to the whole screen, and the two page-arrow buttons, ids
    * 106 and 107, placed 16 pixels in from the left and right edges at y 64.
    */
   public static void init() {
      int[] clip = new int[]{0, 0, Screen.width - 1, Screen.height - 1};
      cursor = new Cursor(clip);
      buttons = new ItemList((byte)1, (byte)5, 10);
      Button btnLeft = new Button((byte)106, 16, 64);
      buttons.put(buttons.nextFreeKey(), btnLeft);
      Button btnRight = new Button((byte)107, Screen.width - 16, 64);
      buttons.put(buttons.nextFreeKey(), btnRight);
   }

   /**
    * Returns the last object under the cursor; children are tested after the buttons, so a child
    * overlapping a button wins, and among children the later one in list order wins.
    */
   private Object pickAtCursor() {
      Object hit = null;

      Button b;
      for(int i = 0; i < buttons.size; ++i) {
         b = (Button)buttons.values()[i];
         if (b.contains(cursor.x, cursor.y)) {
            hit = b;
         }
      }

      for(int c = 0; c < this.children.size; ++c) {
         Unit u = (Unit)this.children.values()[c];
         if (u.contains(cursor.x, cursor.y)) {
            hit = u;
         }
      }

      return hit;
   }

   /**
    * Copies the selected unit's origin and bar geometry into a fresh single HUD row; column 4 is
    * the accumulator that applyAction drains, so it starts at zero.
    */
   public final void updateHud() {
      if (this.selected != null) {
         this.selected.refresh();
         Hud.setFill(255, true, true, true);
         Hud.timer = 2000L;
         Hud.values = new short[1][5];
         Hud.values[0][0] = this.selected.originX;
         Hud.values[0][1] = (short)(this.selected.originY - 2);
         Hud.values[0][2] = this.selected.barWidth;
         Hud.values[0][3] = ((Unit)this.selected).barOffset;
         Hud.values[0][4] = 0;
      }

   }

   /**
    * Hands the plot to the selected unit, then only ever raises the focused item's meters: meter
    * to 80% of capacity scaled by the plot's limit percent, maxMeter to 24 per plot level. With
    * capacity 50 and limit 60, 50*8/10 = 40 and 40*60/100 = 24. The selected unit, and its focused
    * item when the plot is non-null, must already exist.
    */
   public final void setPlot(Plot plot) {
      this.selected.setPlot(plot);
      if (plot != null) {
         short meterTarget = (short)(this.selected.getCapacity() * 8 / 10 * plot.getLimit() / 100);
         short maxTarget = (short)(24 * plot.getLevel());
         if (this.getFocused().meter < meterTarget) {
            this.getFocused().meter = meterTarget;
         }

         if (((Unit)this.getFocused()).maxMeter < maxTarget) {
            ((Unit)this.getFocused()).maxMeter = maxTarget;
         }
      }

   }

   public final Plot getPlot() {
      return this.selected == null ? null : this.selected.getPlot();
   }

   /**
    * Unlike setPlot, the new item's meters are overwritten rather than raised, using the same
    * 80%-of-capacity-times-limit and 24-per-level formulas, and this happens before the item is
    * handed to the selected unit.
    */
   public final void setItem(Unit item) {
      if (this.selected.getPlot() != null && item != null) {
         item.meter = (short)(8 * this.selected.getCapacity() / 10 * this.selected.getPlot().getLimit() / 100);
         item.maxMeter = (short)(24 * this.selected.getPlot().getLevel());
      }

      this.selected.setItem(item);
   }

   public final Unit getFocused() {
      return this.selected == null ? null : this.selected.getFocused();
   }

   public final int getChildCount() {
      return this.children == null ? 0 : this.children.size;
   }

   public final ItemList getChildren() {
      return this.children;
   }

   /**
    * Empty means neither a selection nor any child; a plot or item can only exist through the
    * selection.
    */
   public final boolean isEmpty() {
      return this.selected == null && this.children.size == 0;
   }

   /**
    * Builds "page / count" with each side padded to two digits: index 4 of 12 pages gives "05 /
    * 12", and a count of 0 is shown as 1. The result is cached, so while labelDirty is false the
    * flags are ignored and a change in them needs invalidateLabel() first.
    */
   private Text makePageLabel(boolean includeEmpty, boolean ownedOnly) {
      if (this.labelDirty) {
         short idx = Game.board.indexOfSlot(this);
         int count = Game.board.countSlots(includeEmpty, ownedOnly);
         if (count == 0) {
            count = 1;
         }

         this.label = new Text((idx < 9 ? "0" : "") + (idx + 1) + " / " + (count < 10 ? "0" : "") + count);
         this.labelDirty = false;
      }

      return this.label;
   }

   public final void invalidateLabel() {
      this.labelDirty = true;
   }

   /**
    * Does nothing when this page is not on the board (index -1); otherwise the label lists page,
    * plot, selection and focused item separated by " ^- " markers, or text 134 when nothing is
    * selected.
    */
   public final void showSelectionInfo(boolean includeEmptyPages, boolean ownedPages) {
      short idx = Game.board.indexOfSlot(this);
      if (idx != -1) {
         Text info;
         (info = new Text("")).append(this.makePageLabel(includeEmptyPages, ownedPages));
         if (this.selected != null && this.selected.getPlot() != null) {
            info.append(new Text(" ^- "));
            info.append(this.selected.getPlot().getLabel());
         }

         if (this.selected != null) {
            info.append(new Text(" ^- "));
            info.append(this.selected.getLabel());
         }

         if (this.selected != null && this.selected.getFocused() != null) {
            info.append(new Text(" ^- "));
            info.append(this.selected.getFocused().getLabel());
         }

         if (this.selected == null) {
            info.append(new Text(" ^"));
            info.append(Resources.getText(134));
         }

         this.setLabel(info);
      }
   }

   /**
    * Composes the description from a heading and the page label, then the list of contents or text
    * 323 when there are none, then a list headed by 326 or 325 of whatever is missing, and always
    * ends with text 330.
    */
   public final void buildSummary(boolean includeEmptyPages, boolean ownedPages) {
      Unit sel = this.selected;
      Unit item = this.getFocused();
      Plot plot = this.getPlot();
      Text result;
      (result = new Text("")).append(Resources.getText(321));
      result.append(new Text(" ^^"));
      result.append(Resources.getText(322));
      result.append(new Text(": "));
      result.append(this.makePageLabel(includeEmptyPages, ownedPages));
      boolean hasSelected = sel != null;
      boolean hasItem = item != null;
      boolean hasPlot = plot != null;
      // Item and plot are reached through the selection, so they can only be set when it is;
      // children alone can also make the page count as having contents.
      boolean hasContents = hasSelected || hasItem || hasPlot || this.children.size != 0;
      if (!hasContents) {
         result.append(new Text(" ^^"));
         result.append(Resources.getText(323));
      } else {
         result.append(new Text(" ^^"));
         result.append(Resources.getText(324));
         result.append(new Text(":"));
         if (hasSelected) {
            result.append(new Text(" ^- "));
            result.append(sel.getLabel());
         }

         if (hasItem) {
            result.append(new Text(" ^- "));
            result.append(item.getLabel());
         }

         if (hasPlot) {
            result.append(new Text(" ^- "));
            result.append(plot.getLabel());
         }

         for(int i = 0; i < this.children.size; ++i) {
            Unit child = (Unit)this.children.get(this.children.keys()[i]);
            result.append(new Text(" ^- "));
            result.append(child.getLabel());
         }
      }

      result.append(new Text(" ^^"));
      if (hasContents) {
         result.append(Resources.getText(326));
      } else {
         result.append(Resources.getText(325));
      }

      result.append(new Text(":"));
      if (!hasSelected) {
         result.append(new Text(" ^- "));
         result.append(Resources.getText(327));
      }

      if (!hasItem) {
         result.append(new Text(" ^- "));
         result.append(Resources.getText(328));
      }

      if (!hasPlot) {
         result.append(new Text(" ^- "));
         result.append(Resources.getText(329));
      }

      result.append(new Text(" ^- "));
      result.append(Resources.getText(330));
      this.setDescription(result);
   }

   /**
    * The new child takes the next free key and becomes the selected child, so a following move
    * mode acts on it.
    */
   public final void addChild(Unit u) {
      byte newKey = (byte)this.children.nextFreeKey();
      this.selectedIndex = newKey;
      this.children.put(newKey, u);
   }

   /**
    * Moves the child one pixel in direction 0 up, 1 left, 2 right or 3 down, inside a frame that
    * keeps y above 32 and the box inside the screen; a child at y 33 cannot move up because 32 >
    * 32 fails. The child is marked moved even when the step is blocked.
    */
   private void nudgeItem(byte idx, byte direction) {
      if (this.children != null) {
         Unit target = (Unit)this.children.get(idx);
         target.moved = true;
         if (direction == 0) {
            if (target.y - 1 > 32) {
               --target.y;
            }
         } else if (direction == 2) {
            if (target.x + 1 + target.width < Screen.width) {
               ++target.x;
            }
         } else if (direction == 1) {
            if (target.x - 1 > 0) {
               --target.x;
            }
         } else if (direction == 3 && target.y + 1 + target.height < Screen.height) {
            ++target.y;
         }
      }

   }

   public final void selectNext(boolean forward) {
      if (this.children != null) {
         byte[] keys = this.children.keys();
         int currentIdx = 0;

         // If selectedIndex is not among the keys, currentIdx stays 0: forward chooses the second
         // child, backward the last. Forward, the last child wraps to the first.
         for(int i = 0; i < this.children.size; ++i) {
            if (this.children.keys()[i] == this.selectedIndex) {
               currentIdx = i;
            }
         }

         if (!forward) {
            this.selectedIndex = keys[currentIdx - 1 >= 0 ? currentIdx - 1 : this.children.size - 1];
         } else if (currentIdx + 1 < this.children.size) {
            this.selectedIndex = keys[currentIdx + 1];
         } else {
            this.selectedIndex = keys[0];
         }

      }
   }

   public final void removeChild(Unit u) {
      this.children.remove(u);
   }

   /**
    * One step of the place-mode action on the held item: movement actions shift the shared held
    * position within bounds and, while not charging, return the sprite to sequence 0; action 4
    * starts the kind's meter. Afterwards, for kinds 8 to 10 with a visible meter and a selection
    * with storage, the HUD accumulator in Hud.values[0][4] is converted, so Hud.values must
    * already be built by updateHud().
    */
   private void applyAction(byte action) {
      if (heldItem != null) {
         AnimatedImage sprite = (AnimatedImage)Unit.iconTable.get(heldItem.kind);
         if (action == -1) {
            if (sfxEnabled && !charging) {
               sprite.setSequence(0, false);
               sfxEnabled = false;
               if (this.stageBoosted && heldItem.kind == 11) {
                  sprite.setSequence(1, false);
                  meterVisible = false;
               }
            }
         } else if (action == 0) {
            if (sfxEnabled && !charging) {
               sprite.setSequence(0, false);
               sfxEnabled = false;
            }

            // The held item may not rise into the top three text lines.
            if (Unit.heldY - 1 > 3 * Text.lineHeight) {
               --Unit.heldY;
            }
         } else if (action == 2) {
            if (sfxEnabled && !charging) {
               sprite.setSequence(0, false);
               sfxEnabled = false;
            }

            // Kind 11 is bounded by its anchor point, other kinds by their full width, against a
            // 25-pixel right margin; the left margin below is also 25.
            if (heldItem.kind == 11) {
               if (Unit.heldX + 1 < Screen.width - 25) {
                  ++Unit.heldX;
               }
            } else if (Unit.heldX + 1 + heldItem.getWidth() < Screen.width - 25) {
               ++Unit.heldX;
            }
         } else if (action == 1) {
            if (sfxEnabled && !charging) {
               sprite.setSequence(0, false);
               sfxEnabled = false;
            }

            if (Unit.heldX - 1 > 25) {
               --Unit.heldX;
            }
         } else if (action == 3) {
            if (sfxEnabled && !charging) {
               sprite.setSequence(0, false);
               sfxEnabled = false;
            }

            if (heldItem.kind == 11) {
               // Downward movement stops at the selected unit's origin line, using the item's
               // height except for kind 11.
               if (Unit.heldY + 1 < this.selected.originY) {
                  ++Unit.heldY;
               }
            } else if (Unit.heldY + 1 + heldItem.getHeight() < this.selected.originY) {
               ++Unit.heldY;
            }
         } else if (action == 4 && !sfxEnabled) {
            if (heldItem.kind == 11) {
               sprite.setSequence(1, false);
               meterVisible = false;
            } else if (heldItem.kind == 10) {
               sprite.setSequence(1, false);
               meterVisible = true;
               Unit.meterMax = 100;
               Unit.meterColor = 13697023;
               this.meterStyle = -1;
            } else if (heldItem.kind == 9) {
               sprite.setSequence(1, false);
               this.progress = this.selected == null ? 0 : this.selected.meterTwo();
               meterVisible = true;
               Unit.meterMax = 100;
               Unit.meterColor = 16363520;
               this.meterStyle = 0;
            } else if (heldItem.kind == 8) {
               sprite.setSequence(1, false);
               this.progress = this.selected == null ? 0 : this.selected.meterOne();
               meterVisible = true;
               Unit.meterMax = 100;
               Unit.meterColor = 10937561;
               this.meterStyle = 0;
            }

            sfxEnabled = true;
         }

         // Conversion step, skipped unless the meter is visible and the selection has storage;
         // progress is recomputed from the meters after each pass.
         if (this.selected != null && ((Unit)this.selected).storage != null && meterVisible && (heldItem.kind == 8 || heldItem.kind == 9 || heldItem.kind == 10)) {
            this.progress = 0;
            if (heldItem.kind == 8) {
               // Kind 8: each accumulator unit adds one to the focused item's meter, up to
               // capacity, and the accumulator is emptied even when the meter is already full.
               while(Hud.values[0][4] > 0) {
                  if (this.selected.getFocused().meter + 1 <= this.selected.getCapacity()) {
                     ++this.selected.getFocused().meter;
                  }

                  --Hud.values[0][4];
               }

               this.progress = this.selected.meterOne();
            } else if (heldItem.kind == 9) {
               // Kind 9 pays the item's cost at one per three pending units: pending 10 gives a
               // charge of 3 and leaves 1; the charge is cut to the remaining cost so the cost
               // never drops below zero.
               if (charging && heldItem.getCost() > 0L && Hud.pending > 3L) {
                  long charge = Hud.pending / 3L;
                  if (heldItem.getCost() - charge < 0L) {
                     charge = heldItem.getCost();
                  }

                  heldItem.adjustCost(-charge);
                  Hud.pending %= 3L;
               }

               // Every three accumulator units raise maxMeter by one up to the stamina limit, and
               // a remainder below 3 is kept: 8 gives two raises and leaves 2.
               while(Hud.values[0][4] >= 3) {
                  if (((Unit)this.selected.getFocused()).maxMeter + 1 <= this.selected.maxStamina()) {
                     ++((Unit)this.selected.getFocused()).maxMeter;
                  }

                  Hud.values[0][4] -= 3;
               }

               this.progress = this.selected.meterTwo();
               // Reaching 100 ends charging, shows text 405 and posts event 1.
               if (charging && this.progress >= 100) {
                  charging = false;
                  pendingAction = -1;
                  sprite.setSequence(0, false);
                  Text done;
                  (done = new Text("")).append(Resources.getText(405));
                  Popups.show(done, Popups.defaultStyle, (byte)-1, 13, -1, (byte)5, true, true);
                  Game.postEvent((byte)1);
               }
            } else if (heldItem.kind == 10) {
               // Kind 10 uses the same payment scheme at thirty pending units per unit of cost.
               if (charging && heldItem.getCost() > 0L && Hud.pending > 30L) {
                  long charge = Hud.pending / 30L;
                  if (heldItem.getCost() - charge < 0L) {
                     charge = heldItem.getCost();
                  }

                  heldItem.adjustCost(-charge);
                  Hud.pending %= 30L;
               }

               // Each thirty accumulator units fill one percent of the plot and use up one
               // remaining unit; the loop stops once nothing remains, and units taken while the
               // plot is already full change nothing.
               while(Hud.values[0][4] >= 30 && this.selected.getPlot().remaining > 0) {
                  Hud.values[0][4] -= 30;
                  if (this.selected.getPlot().filled < 100) {
                     ++this.selected.getPlot().filled;
                     --this.selected.getPlot().remaining;
                  }

                  if (this.selected.getPlot().remaining == 0) {
                     break;
                  }
               }

               // A full plot and an exhausted plot each end charging with their own message, 404
               // or 403, and post event 1.
               if (charging && this.selected.getPlot().filled == 100) {
                  charging = false;
                  pendingAction = -1;
                  Text full;
                  (full = new Text("")).append(Resources.getText(404));
                  Popups.show(full, Popups.defaultStyle, (byte)-1, 13, -1, (byte)5, true, true);
                  Game.postEvent((byte)1);
               }

               if (charging && this.selected.getPlot().remaining == 0) {
                  charging = false;
                  pendingAction = -1;
                  Text empty;
                  (empty = new Text("")).append(Resources.getText(403));
                  Popups.show(empty, Popups.defaultStyle, (byte)-1, 13, -1, (byte)5, true, true);
                  Game.postEvent((byte)1);
               }
            }

            // Kind 10 never updates progress here, so only kinds 8 and 9 need the 100 cap.
            if (heldItem.kind != 10 && this.progress > 100) {
               this.progress = 100;
            }
         }

         Resources.dirty = true;
      }
   }

   /**
    * Runs one frame for this page; the daily counter resets after 24 hours, and at most once a
    * minute, while fewer than three daily events have been counted, a random event fires with a 1
    * in 200 chance.
    */
   public final void update() {
      Resources.dirty = true;
      if (Game.dayStart == -1L || Midlet.clock - Game.dayStart > 86400000L) {
         Game.dayStart = Midlet.clock;
         Game.dayCount = 0;
      }

      int roll;
      if (Game.lastTick == -1L || Midlet.clock - Game.lastTick > 60000L) {
         Game.lastTick = Midlet.clock;
         // The unsigned shift makes the random value non-negative, so the remainder falls between
         // 0 and 199.
         if (Game.dayCount < 3 && (roll = (Game.random.nextInt() >>> 1) % 200) == 0) {
            Selection.triggerRandomEvent();
         }
      }

      if (mode == MODE_IDLE) {
         // In idle mode the cursor goes back to the origin at the start of every update; only the
         // toolbar opening below moves it.
         cursor.reset();
         cursor.setPosition(0, 0);
         if (Input.toggleKey) {
            Input.clear();
            // ignore input while the toolbar is still sliding
            if (leftHoldStart != -1L && Midlet.clock - leftHoldStart < 500L || rightHoldStart != -1L && Midlet.clock - rightHoldStart < 500L) {
               return;
            }

            // Toggles the toolbar: a set leftHoldStart means it is open, so it starts closing;
            // otherwise it starts opening.
            boolean opening = false;
            if (leftHoldStart != -1L) {
               leftHoldStart = -1L;
               rightHoldStart = Midlet.clock;
            } else if (rightHoldStart != -1L) {
               leftHoldStart = Midlet.clock;
               rightHoldStart = -1L;
               opening = true;
            }

            // Puts the cursor on the centre of the first toolbar button with the same layout paint
            // uses: on a 240-wide screen with a 30-wide toggle and 20-wide buttons, trackStart is
            // 38, pad is (202 - 100) / 5 = 20, and the button starts at 48, so cursor.x is 58.
            if (opening) {
               int toggleWidth = Game.strip.getFrameWidth(5);
               byte[] order = new byte[]{4, 2, 3, 1, 0};
               int stripHeight = Game.strip.getFrameHeight(6);
               int bw = Game.strip.getFrameWidth(order[0]);
               int bh = Game.strip.getFrameHeight(order[0]);
               int trackStart = toggleWidth + 8;
               int by = stripHeight - bh >> 2;
               int trackW = Screen.width - trackStart;
               int pad = (trackW - order.length * bw) / order.length;
               int bx = trackStart + (pad >> 1);
               cursor.x = bx + (bw >> 1);
               cursor.y = by + (bh >> 1);
            }
         }

         // Key code 55 goes to the previous page and 57 to the next, wrapping at both ends: from
         // index 0 with four pages the index becomes 3.
         if (Input.keyPressed && Input.keyCode == 55) {
            Input.clear();
            int count = Game.board.countSlots(true, true);
            if (count == 0) {
               count = 1;
            }

            Game.direction = true;
            byte before = Game.board.selectedIndex;
            Game.board.selectedIndex = (byte)(Game.board.selectedIndex - 1 >= 0 ? Game.board.selectedIndex - 1 : count - 1);
            Resources.dirty = true;
            // Only a real page change posts event 5 and restarts the plot of the page that handled
            // the key, not the newly selected one.
            if (Game.board.selectedIndex != before) {
               Game.postEvent((byte)5);
               if (this.getPlot() != null) {
                  this.getPlot().lastTouched = Midlet.clock;
                  this.getPlot().restart();
               }
            }
         }

         if (Input.keyPressed && Input.keyCode == 57) {
            Input.clear();
            int count = Game.board.countSlots(true, true);
            if (count == 0) {
               count = 1;
            }

            Game.direction = false;
            byte before = Game.board.selectedIndex;
            Game.board.selectedIndex = (byte)(Game.board.selectedIndex + 1 < count ? Game.board.selectedIndex + 1 : 0);
            Resources.dirty = true;
            if (Game.board.selectedIndex != before) {
               Game.postEvent((byte)5);
               if (this.getPlot() != null) {
                  this.getPlot().lastTouched = Midlet.clock;
                  this.getPlot().restart();
               }
            }
         }

         if (Input.firePressed) {
            Input.clear();
            if (leftHoldStart != -1L && Midlet.clock - leftHoldStart < 500L || rightHoldStart != -1L && Midlet.clock - rightHoldStart < 500L) {
               return;
            }

            // hoveredButton is the position in the toolbar's frame order, so 0 is the leftmost
            // button, drawn with frame 4; position 4 opens the level screen.
            if (hoveredButton == 100) {
               if (leftHoldStart != -1L) {
                  leftHoldStart = -1L;
                  rightHoldStart = Midlet.clock;
               } else if (rightHoldStart != -1L) {
                  leftHoldStart = Midlet.clock;
                  rightHoldStart = -1L;
               }
            } else if (hoveredButton == 0) {
               Game.board.attemptAttach((byte)5, true);
            } else if (hoveredButton == 1) {
               Game.board.attemptFill((byte)5, true);
            } else if (hoveredButton == 2) {
               Game.board.attemptFillSecond((byte)5, true);
            } else if (hoveredButton == 3) {
               Game.board.attemptUpgrade((byte)5, true);
            } else if (hoveredButton == 4) {
               Navigator.navigate(Navigator.SCREEN_LEVEL, (byte)-1);
               Game.postEvent((byte)6);
            }

            Object hit;
            // Besides any toolbar action, the object under the cursor is handled as well: arrow
            // buttons 106 and 107 turn the page and a kind 7 unit opens the unit screen as its
            // target.
            if ((hit = this.pickAtCursor()) != null) {
               boolean pageChanged = false;
               byte before = -1;
               if (hit instanceof Button) {
                  Button b = (Button)hit;
                  int count = Game.board.countSlots(true, true);
                  if (count == 0) {
                     count = 1;
                  }

                  if (b.id == 106) {
                     Game.direction = true;
                     before = Game.board.selectedIndex;
                     Game.board.selectedIndex = (byte)(Game.board.selectedIndex - 1 >= 0 ? Game.board.selectedIndex - 1 : count - 1);
                     pageChanged = true;
                     Resources.dirty = true;
                  } else if (b.id == 107) {
                     Game.direction = false;
                     before = Game.board.selectedIndex;
                     Game.board.selectedIndex = (byte)(Game.board.selectedIndex + 1 < count ? Game.board.selectedIndex + 1 : 0);
                     pageChanged = true;
                     Resources.dirty = true;
                  }
               } else if (hit instanceof Unit) {
                  Unit u = (Unit)hit;
                  if (u.kind == 7) {
                     Selection.state = Selection.SOURCE_SCENE;
                     Selection.target = u;
                     Navigator.navigate(Navigator.SCREEN_UNIT, (byte)-1);
                     Game.postEvent((byte)6);
                  }
               }

               if (pageChanged && Game.board.selectedIndex != before) {
                  Game.postEvent((byte)5);
                  if (this.getPlot() != null) {
                     this.getPlot().lastTouched = Midlet.clock;
                     this.getPlot().restart();
                  }
               }
            } else {
               // With nothing picked, the cursor is tested against the plot's slots using the same
               // anchor the plot is painted at: a kind 6 slot is cleared when Game.canPay accepts
               // its coordinates, and a kind 7 slot on a tier 7 plot is cleared after queuing a
               // refund.
               Plot plot = this.getPlot();
               int slot;
               byte kind;
               if (plot != null && (slot = plot.hitIndex(null, Screen.width >> 1, this.selected.originY - 1, cursor.x, cursor.y)) != -1) {
                  if ((kind = plot.getKindAt(slot)) == 6) {
                     if (Game.canPay(plot.xs[slot], plot.ys[slot], plot.zs[slot])) {
                        plot.clearAt(slot);
                     }
                  } else if (kind == 7 && plot.tier == 7) {
                     byte levels;
                     if ((levels = plot.amounts[slot]) > 0) {
                        // The refund copies the recipe and takes the slot's amount as its level; a
                        // recipe that holds both a 2 and a 3 is replaced by four 8s. Nothing is
                        // queued when the amount is 0.
                        Plot refund = new Plot(plot.recipe[0], plot.recipe[1], plot.recipe[2], plot.recipe[3]);
                        if ((plot.recipe[0] == 2 || plot.recipe[1] == 2 || plot.recipe[2] == 2 || plot.recipe[3] == 2) && (plot.recipe[0] == 3 || plot.recipe[1] == 3 || plot.recipe[2] == 3 || plot.recipe[3] == 3)) {
                           refund.recipe[0] = 8;
                           refund.recipe[1] = 8;
                           refund.recipe[2] = 8;
                           refund.recipe[3] = 8;
                        }

                        refund.setLevel(levels);
                        Serializer.add(Serializer.pending, refund);
                     }

                     plot.clearAt(slot);
                  }
               }

               // A kind 10 marker in state 1 under the cursor pays one coin, moves to state 4,
               // resets the idle time and, the first time flag 7 is unset, shows an info dialog.
               for(int i = 0; i < Game.markers.size; ++i) {
                  Marker m;
                  if ((m = (Marker)Game.markers.values()[i]).kind == 10 && m.state == 1 && m.contains(cursor.x, cursor.y)) {
                     Resources.addCoins(1L);
                     m.state = 4;
                     m.sprite.setSequence(1, false);
                     Game.idleTime = 0L;
                     if (!Flags.isSet(7)) {
                        Flags.set(7, true);
                        Dialog.show(new Dialog(Dialog.KIND_INFO));
                     }
                  }
               }
            }
         }

         if (Input.backPressed) {
            Input.clear();
            Game.postEvent((byte)19);
         }
      } else if (mode == MODE_MOVE) {
         // Move mode works on the child whose key is selectedIndex; it must exist in the list.
         Unit active = (Unit)this.children.get(this.selectedIndex);
         active.moved = true;
         // At most one horizontal and one vertical key step per update.
         if (Input.rightKey) {
            this.nudgeItem(this.selectedIndex, (byte)2);
         } else if (Input.leftKey) {
            this.nudgeItem(this.selectedIndex, (byte)1);
         }

         if (Input.leftPressed) {
            this.nudgeItem(this.selectedIndex, (byte)0);
         } else if (Input.downKey) {
            this.nudgeItem(this.selectedIndex, (byte)3);
         }

         // On touch, the child steps one pixel toward the pointer in each axis; a pointer exactly
         // on the centre line leaves that axis still.
         if (Screen.touch && (Input.pointerType == 1 || Input.pointerType == 3)) {
            if (Input.pointerX < active.x + (active.width >> 1)) {
               this.nudgeItem(this.selectedIndex, (byte)1);
            }

            if (Input.pointerX > active.x + (active.width >> 1)) {
               this.nudgeItem(this.selectedIndex, (byte)2);
            }

            if (Input.pointerY < active.y + (active.height >> 1)) {
               this.nudgeItem(this.selectedIndex, (byte)0);
            }

            if (Input.pointerY > active.y + (active.height >> 1)) {
               this.nudgeItem(this.selectedIndex, (byte)3);
            }
         }

         if (Input.firePressed) {
            Input.clear();
            mode = MODE_IDLE;
         } else if (Input.backPressed) {
            Input.clear();
            // Cancelling a move of a unit from the board restores its saved position; a unit from
            // the shop, inventory or reward is returned to the pending queue and taken off the
            // page.
            if (Selection.state != Selection.SOURCE_SHOP && Selection.state != Selection.SOURCE_INVENTORY && Selection.state != Selection.SOURCE_REWARD) {
               active.x = this.savedX;
               active.y = this.savedY;
               mode = MODE_IDLE;
            } else {
               Serializer.add(Serializer.pending, active);
               this.removeChild(active);
               mode = MODE_IDLE;
               Selection.clear();
            }
         }

         Resources.dirty = true;
      } else if (mode == MODE_PLACE) {
         // Progress is filled in lazily from the selection's meters the first time place mode
         // finds it at zero.
         if (this.progress == 0) {
            if (heldItem.kind == 9) {
               this.progress = this.selected != null && ((Unit)this.selected).storage != null ? this.selected.meterTwo() : 0;
            } else if (heldItem.kind == 8) {
               this.progress = this.selected != null && ((Unit)this.selected).storage != null ? this.selected.meterOne() : 0;
            }
         }

         if (Input.backPressed) {
            Input.clear();
            // For kind 8, the labels of plots whose first meter exceeds 120% of their limit are
            // gathered into a purchase dialog; with limit 50 the threshold is 60.
            if (heldItem.kind == 8) {
               Text names = null;

               for(int i = 0; i < Game.board.slots.length; ++i) {
                  Plot p;
                  if ((p = Game.board.slots[i].getPlot()) != null && Game.board.slots[i].selected.meterOne() > p.getLimit() * 12 / 10) {
                     names = Game.appendText(names, p.getLabel());
                  }
               }

               if (names != null) {
                  Dialog buy;
                  (buy = new Dialog(Dialog.KIND_BUY)).append(names);
                  Dialog.show(buy);
               }
            }

            // Cancelling place mode releases the action, clears charging and the HUD accumulator,
            // drops the held item, returns to idle and posts event 5.
            for(int i = 0; i < Game.board.slots.length; ++i) {
               if (heldItem != null) {
                  GameScene slot = Game.board.slots[i];
                  charging = false;
                  pendingAction = -1;
                  slot.progress = 0;
                  slot.applyAction(pendingAction);
                  mode = MODE_IDLE;
                  if (Hud.values != null) {
                     Hud.values[0][4] = 0;
                     Hud.setFill(255, true, true, true);
                  }

                  heldItem = null;
                  Game.postEvent((byte)5);
               }
            }
         } else {
            if (Input.firePressed) {
               Input.clear();
               // Firing with a kind 11 item clears the plot slot under its anchor point.
               if (heldItem.kind == 11) {
                  short hx = Unit.heldX;
                  short hy = Unit.heldY;
                  Plot plot;
                  int slot;
                  if ((plot = this.getPlot()) != null && (slot = plot.hitIndex(null, Screen.width >> 1, this.selected.originY - 1, hx, hy)) != -1) {
                     plot.clearAt(slot);
                  }
               }

               // Fire toggles charging; it can only start when the selection has storage, and
               // starting queues action 4 for the next applyAction calls.
               if (charging) {
                  pendingAction = -1;
                  charging = false;
               } else if (this.selected != null && ((Unit)this.selected).storage != null) {
                  this.stageBoosted = true;
                  pendingAction = 4;
                  charging = true;
               }
            } else {
               // Directional actions last one frame, while a queued start (4) is kept.
               if (pendingAction != 4) {
                  pendingAction = -1;
               }

               // While not charging, and for any kind but 11, left and right turn the page instead
               // of steering; after a change the newly selected page restarts its plot and
               // rebuilds the HUD.
               if (!charging && heldItem.kind != 11) {
                  boolean pageChanged = false;
                  byte before = -1;
                  int count = Game.board.countSlots(true, true);
                  if (count == 0) {
                     count = 1;
                  }

                  if (Input.leftKey) {
                     Input.clear();
                     Game.direction = true;
                     before = Game.board.selectedIndex;
                     Game.board.selectedIndex = (byte)(Game.board.selectedIndex - 1 >= 0 ? Game.board.selectedIndex - 1 : count - 1);
                     pageChanged = true;
                     Resources.dirty = true;
                  } else if (Input.rightKey) {
                     Input.clear();
                     Game.direction = false;
                     before = Game.board.selectedIndex;
                     Game.board.selectedIndex = (byte)(Game.board.selectedIndex + 1 < count ? Game.board.selectedIndex + 1 : 0);
                     pageChanged = true;
                     Resources.dirty = true;
                  }

                  if (pageChanged && Game.board.selectedIndex != before) {
                     Game.postEvent((byte)5);
                     GameScene scene;
                     if ((scene = Game.board.selectedSlot()).getPlot() != null) {
                        scene.getPlot().lastTouched = Midlet.clock;
                        scene.getPlot().restart();
                        scene.updateHud();
                     }
                  }
               } else {
                  // Horizontal steps are applied at once and vertical ones are queued for the
                  // shared call below, so one update can move the item on both axes.
                  if (Input.rightKey) {
                     pendingAction = 2;
                  } else if (Input.leftKey) {
                     pendingAction = 1;
                  }

                  this.applyAction(pendingAction);
                  if (Input.leftPressed) {
                     pendingAction = 0;
                  } else if (Input.downKey) {
                     pendingAction = 3;
                  }
               }
            }

            // Replaying the pending action every frame is what keeps draining the HUD accumulator
            // while charging.
            this.applyAction(pendingAction);
            // Touch steering works only above the bottom 25 pixels and only while charging or
            // holding a kind 11 item.
            if (Screen.touch && (Input.pointerType == 1 || Input.pointerType == 3) && Input.pointerX != -1 && Input.pointerY != -1 && Input.pointerY < Screen.height - 25 && (charging || heldItem.kind == 11)) {
               if (Input.pointerX < Unit.heldX + (heldItem.getWidth() >> 1)) {
                  this.applyAction((byte)1);
               }

               if (Input.pointerX > Unit.heldX + (heldItem.getWidth() >> 1)) {
                  this.applyAction((byte)2);
               }

               if (Input.pointerY < Unit.heldY + (heldItem.getHeight() >> 1)) {
                  this.applyAction((byte)0);
               }

               if (Input.pointerY > Unit.heldY + (heldItem.getHeight() >> 1)) {
                  this.applyAction((byte)3);
               }
            }
         }

         Resources.dirty = true;
      }

   }

   /**
    * Page switching without events or plot restarts; the count is forced to at least 1 so the wrap
    * stays in range.
    */
   public static void cycleSelection() {
      int avail = Game.board.countSlots(true, true);
      if (avail == 0) {
         avail = 1;
      }

      if (Input.rightKey) {
         Input.clear();
         Game.direction = false;
         Game.board.selectedIndex = (byte)(Game.board.selectedIndex + 1 < avail ? Game.board.selectedIndex + 1 : 0);
         Resources.dirty = true;
      } else if (Input.leftKey) {
         Input.clear();
         Game.direction = true;
         Game.board.selectedIndex = (byte)(Game.board.selectedIndex - 1 >= 0 ? Game.board.selectedIndex - 1 : avail - 1);
         Resources.dirty = true;
      }

   }

   /**
    * Paint order decides what covers what: background, selected unit, plot centred at half the
    * screen width on the line above the selection's origin, which is also the anchor used for slot
    * hits, then children, overlays, the held item and the toolbar.
    */
   public final void paint(Graphics g, boolean showOverlays) {
      this.paintBackground(g);
      if (this.selected != null) {
         this.selected.paintSelected(g);
      }

      if (this.selected != null && this.selected.getPlot() != null) {
         this.selected.getPlot().paint(g, Screen.width >> 1, this.selected.originY - 1);
      }

      if (this.children != null) {
         for(int i = 0; i < this.children.size; ++i) {
            byte key = this.children.keys()[i];
            Unit child = (Unit)this.children.get(key);
            child.paint(g);
         }
      }

      if (showOverlays) {
         // Effects get an x offset of the screen width times this page's index: page 2 on a
         // 240-wide screen gets 480. Effects and markers only animate when overlays are painted.
         for(int i = 0; i < Game.effects.size; ++i) {
            short offsetX = Game.board.indexOfSlot(this);
            Marker effect = (Marker)Game.effects.values()[i];
            effect.advance();
            effect.paint(g, Screen.width * offsetX, 0);
         }

         for(int i = 0; i < Game.markers.size; ++i) {
            Marker m = (Marker)Game.markers.values()[i];
            m.advance();
            m.paint(g, 0, 0);
         }
      }

      if (showOverlays && heldItem != null) {
         // Kinds 8 and 9 show the meter while the item still has cost; kind 10 also needs a plot;
         // other kinds show none.
         if (this.selected != null && meterVisible) {
            byte heldKind;
            if ((heldKind = heldItem.kind) != 8 && heldKind != 9) {
               if (this.selected.getPlot() != null && heldKind == 10 && heldItem.getCost() > 0L) {
                  Hud.drawMeter(g, null, Unit.heldX, Unit.heldY, this.selected.originY + ((Unit)this.selected).barOffset, Unit.meterColor, Unit.meterMax, charging, true, 4, this.meterStyle);
               }
            } else if (heldItem.getCost() > 0L) {
               Hud.drawMeter(g, null, Unit.heldX, Unit.heldY, this.selected.originY + ((Unit)this.selected).barOffset, Unit.meterColor, Unit.meterMax, charging, true, 4, this.meterStyle);
            }
         }

         heldItem.paint(g, Unit.heldX, Unit.heldY);
         if (heldItem.kind == 9 || heldItem.kind == 10) {
            heldItem.getIcon().paint(g, Unit.heldX + 16, Unit.heldY - 16);
         }

         // The vertical bar is stacked upward from a base: with height 320 and 8-pixel segments,
         // the base sits at (320 + 176) >> 1 = 248, twenty segments rise to 88, then the cap and
         // top follow. The base is drawn full once progress is above 0.
         if (heldItem.kind == 8 || heldItem.kind == 9) {
            byte kind = heldItem.kind;
            short progress = this.progress;
            int topSeq = 0;
            int capSeq = 0;
            int emptySegSeq = 0;
            int emptyBaseSeq = 0;
            int fullSegSeq = 0;
            int fullBaseSeq = 0;
            if (kind == 8) {
               topSeq = 8;
               capSeq = 10;
               emptySegSeq = 15;
               emptyBaseSeq = 12;
               fullSegSeq = 17;
               fullBaseSeq = 14;
            } else if (kind == 9) {
               topSeq = 8;
               capSeq = 11;
               emptySegSeq = 15;
               emptyBaseSeq = 12;
               fullSegSeq = 16;
               fullBaseSeq = 13;
            }

            int topHeight = Resources.hudSprite.getFrameHeight(topSeq);
            int capHeight = Resources.hudSprite.getFrameHeight(capSeq);
            int segHeight = Resources.hudSprite.getFrameHeight(emptySegSeq);
            int barX = Screen.width - segHeight;
            int baseY = Screen.height + segHeight * 22 >> 1;
            int y = baseY;
            if (progress > 0) {
               Resources.hudSprite.sequence = fullBaseSeq;
            } else {
               Resources.hudSprite.sequence = emptyBaseSeq;
            }

            Resources.hudSprite.x = barX;
            Resources.hudSprite.y = y;
            Resources.hudSprite.paint(g);

            // twenty segments, each standing for five percent
            for(byte s = 0; s < 20; ++s) {
               y -= segHeight;
               // Segment s is full when s*5 is below the progress: progress 12 fills segments 0, 1
               // and 2.
               if (s * 100 / 20 < progress) {
                  Resources.hudSprite.sequence = fullSegSeq;
               } else {
                  Resources.hudSprite.sequence = emptySegSeq;
               }

               Resources.hudSprite.x = barX;
               Resources.hudSprite.y = y;
               Resources.hudSprite.paint(g);
            }

            int capY = y - capHeight;
            Resources.hudSprite.sequence = capSeq;
            Resources.hudSprite.x = barX;
            Resources.hudSprite.y = capY;
            Resources.hudSprite.paint(g);
            int topY = capY - topHeight;
            Resources.hudSprite.sequence = topSeq;
            Resources.hudSprite.x = barX;
            Resources.hudSprite.y = topY;
            Resources.hudSprite.paint(g);
            // The limit marker sits limit percent of twenty segments above the base: limit 50 with
            // 8-pixel segments puts it 80 pixels up.
            if (this.getPlot() != null && kind == 8 && Board.hasStock14()) {
               Resources.hudSprite.sequence = 9;
               Resources.hudSprite.x = barX;
               Resources.hudSprite.y = baseY - this.selected.getPlot().getLimit() * 20 * segHeight / 100;
               Resources.hudSprite.paint(g);
            }
         }
      }

      if (showOverlays && heldItem == null && this.selected != null && this.selected.getPlot() != null && !this.selected.getPlot().isComplete()) {
         // after half a minute without interaction the plot plays its hint animation
         Plot plot;
         if ((plot = this.getPlot()) != null && plot.hasFlag((byte)3)) {
            if (Midlet.clock - plot.lastTouched > 30000L) {
               // The hint animation restarts once a full run has passed since hintShownTime; the
               // hint is drawn only after hintStartTime is more than ten seconds old, and until
               // then hintShownTime keeps being refreshed, which delays the next restart.
               if (Midlet.clock - plot.hintShownTime > Plot.frameDelay * Resources.animations[plot.animIndex].frames.length) {
                  plot.hintStartTime = Midlet.clock;
                  plot.restart();
               }

               if (Midlet.clock - plot.hintStartTime > 10000L) {
                  plot.paintHint(g);
               } else {
                  plot.hintShownTime = Midlet.clock;
               }
            } else {
               plot.hintShownTime = Midlet.clock;
            }
         }
      }

      if (showOverlays) {
         this.paintHeader(g, Text.lineHeight, false);
      }

      if (showOverlays) {
         if (mode == MODE_IDLE) {
            Resources.drawIcon(g, (byte)3, (byte)-1, (byte)1);
         } else {
            Resources.drawIcon(g, (byte)4, (byte)-1, (byte)5);
         }
      }

      if (showOverlays) {
         // Reset before the hit tests below so that update() sees -1 when nothing is hovered.
         hoveredButton = -1;
         int stripWidth = Game.strip.getFrameWidth(6);
         int stripHeight = Game.strip.getFrameHeight(6);
         int startY = 0;
         // the toolbar slides in or out over half a second
         if (leftHoldStart != -1L) {
            long delta = Midlet.clock - leftHoldStart;
            if (delta < 500L) {
               // Sliding in moves from -stripHeight to 0: with stripHeight 40 and delta 250 the
               // strip is at -20. Sliding out runs from 0 to -40, and a finished slide out keeps
               // it hidden.
               startY = (int)((long)(-stripHeight) + (long)stripHeight * delta / 500L);
            } else {
               startY = 0;
            }
         } else if (rightHoldStart != -1L) {
            long delta = Midlet.clock - rightHoldStart;
            if (delta < 500L) {
               startY = (int)((long)(-stripHeight) * delta / 500L);
            } else {
               startY = -stripHeight;
            }
         }

         // Rounds the tile count up to cover the screen: width 240 with 50-wide tiles gives 4, and
         // since 200 < 240 it becomes 5.
         int tilesNeeded = Screen.width / stripWidth;
         if (stripWidth * tilesNeeded < Screen.width) {
            ++tilesNeeded;
         }

         Game.strip.sequence = 6;
         Game.strip.y = startY;

         for(int i = 0; i < tilesNeeded; ++i) {
            Game.strip.x = i * stripWidth;
            Game.strip.paint(g);
         }

         int toggleWidth = Game.strip.getFrameWidth(5);
         Game.strip.sequence = 5;
         Game.strip.x = 8;
         Game.strip.y = startY;
         Game.strip.paint(g);
         if (Game.strip.hitSlot(8, startY, cursor.x, cursor.y)) {
            hoveredButton = 100;
         }

         byte[] order = new byte[]{4, 2, 3, 1, 0};
         int buttonWidth = Game.strip.getFrameWidth(order[0]);
         int buttonHeight = Game.strip.getFrameHeight(order[0]);
         int bx = toggleWidth + 8;
         // Buttons sit a quarter of the spare strip height down, spaced by half an equal share of
         // the remaining width, matching the cursor placement in update().
         int by = (stripHeight - buttonHeight >> 2) + startY;
         int gap = (Screen.width - bx - order.length * buttonWidth) / order.length >> 1;

         for(byte b = 0; b < order.length; ++b) {
            int left = bx + gap;
            Game.strip.sequence = order[b];
            Game.strip.x = left;
            Game.strip.y = by;
            Game.strip.paint(g);
            if (Game.strip.hitSlot(left, by, cursor.x, cursor.y)) {
               hoveredButton = b;
            }

            bx = left + (buttonWidth + gap);
         }

         for(int i = 0; i < buttons.size; ++i) {
            Button b = (Button)buttons.values()[i];
            b.paint(g, 0, 0);
         }

         // In idle mode with nothing held, the cursor sprite switches to frame 1 over anything
         // that can be used, and a hint for the hovered button, button or unit is centred near the
         // bottom.
         if (mode == MODE_IDLE && heldItem == null) {
            boolean interactive = false;
            Object hit;
            if ((hit = this.pickAtCursor()) == null && hoveredButton == -1) {
               Plot plot;
               int slot;
               byte kind;
               if ((plot = this.getPlot()) != null && (slot = plot.hitIndex(null, Screen.width >> 1, this.selected.originY - 1, cursor.x, cursor.y)) != -1 && ((kind = plot.getKindAt(slot)) == 6 || kind == 7)) {
                  interactive = true;
               }
            } else {
               interactive = true;
            }

            for(int i = 0; i < Game.markers.size; ++i) {
               Marker m = (Marker)Game.markers.values()[i];
               if (m.kind == 10 && m.state == 1 && m.contains(cursor.x, cursor.y)) {
                  interactive = true;
               }
            }

            Board.cursorSprite.sequence = interactive ? 1 : 0;
            Board.cursorSprite.x = cursor.x;
            Board.cursorSprite.y = cursor.y;
            Board.cursorSprite.paint(g);
            if (interactive) {
               Text hint = null;
               if (hoveredButton != -1) {
                  hint = Resources.getText(Messages.hints.lookup(hoveredButton));
               } else if (hit instanceof Button) {
                  hint = ((Button)hit).getLabel();
               } else if (hit instanceof Unit) {
                  hint = ((Unit)hit).getLabel();
               }

               if (hint != null) {
                  hint.draw(g, Screen.width - hint.getWidth() >> 1, Screen.height - Text.padding, Screen.width);
               }
            }
         }
      }

   }

   /**
    * Draws the plot's label, or text 27 when there is none, one line below y; with showArrows, an
    * arrow frame is drawn 16 pixels in from each edge, the right one flipped.
    */
   public final void paintHeader(Graphics g, int y, boolean showArrows) {
      Plot p = this.getPlot();
      int labelY = y + Text.lineHeight;
      if (p != null) {
         p.getLabel().draw(g, -199, labelY);
      } else {
         Text nothing = Resources.getText(27);
         nothing.draw(g, -199, labelY);
      }

      int lineY = labelY + (Text.lineHeight >> 1);
      if (showArrows) {
         Resources.hudSprite.sequence = 7;
         Resources.hudSprite.x = 16;
         Resources.hudSprite.y = lineY;
         Resources.hudSprite.paint(g);
         Resources.hudSprite.flipMode = 2;
         Resources.hudSprite.sequence = 7;
         Resources.hudSprite.x = Screen.width - 16;
         Resources.hudSprite.y = lineY;
         Resources.hudSprite.paint(g);
         // The flip is reset so later paints of the shared HUD sprite are not mirrored.
         Resources.hudSprite.flipMode = 0;
      }

   }

   /**
    * Fills the sky colour down to the bottom row, tiles the ground, draws a scrolling layer and
    * then, by day, a faster cloud layer, or at night one fixed frame, and finally the backdrop
    * images. groundTile must be set before this runs, and skyImage for backdrops 5 and 20, which
    * loadImages() provides.
    */
   public final void paintBackground(Graphics g) {
      boolean daytime = Resources.isDay();
      int tileWidth = groundTile.getFrameWidth(daytime ? 0 : 3);
      int cloudTileWidth = groundTile.getFrameWidth(daytime ? 1 : 4);
      int cloudScrollWidth = groundTile.getFrameWidth(2);
      groundTile.sequence = daytime ? 0 : 3;
      int bx = 0;
      int by = Screen.height - 1;
      int skyColor = daytime ? 12641276 : 4549014;
      if (by > 0) {
         g.setColor(skyColor);
         g.fillRect(0, 0, Screen.width, by);
      }

      while(bx < Screen.width) {
         groundTile.x = bx;
         groundTile.y = by;
         groundTile.paint(g);
         bx += tileWidth;
      }

      groundTile.sequence = daytime ? 1 : 4;

      // Starting one tile left of the screen leaves no gap at the left edge while the offset
      // grows.
      for(bx = -cloudTileWidth; bx + groundOffset <= Screen.width; bx += cloudTileWidth) {
         groundTile.x = bx + groundOffset;
         groundTile.y = by;
         groundTile.paint(g);
      }

      // Each full 200 ms adds one pixel of offset, wrapping back to 0 after the tile width; a
      // one-second gap between paints moves it 5 pixels at once.
      while(Midlet.clock - this.groundScrollTime > 200L) {
         groundOffset = groundOffset < cloudTileWidth ? groundOffset + 1 : 0;
         this.groundScrollTime += 200L;
      }

      if (daytime) {
         // The day cloud layer moves twice as fast, one pixel per 100 ms.
         for(groundTile.sequence = 2; Midlet.clock - this.cloudScrollTime > 100L; this.cloudScrollTime += 100L) {
            cloudOffset = cloudOffset < cloudScrollWidth ? cloudOffset + 1 : 0;
         }

         for(bx = -cloudScrollWidth; bx + cloudOffset <= Screen.width; bx += cloudScrollWidth) {
            groundTile.x = bx + cloudOffset;
            groundTile.y = by;
            groundTile.paint(g);
         }
      } else {
         groundTile.sequence = 5;
         groundTile.x = 0;
         groundTile.y = by;
         groundTile.paint(g);
      }

      Resources.dirty = true;
      if (Game.board.backdrop == 5) {
         skyImage.sequence = 0;
         skyImage.x = 0;
         skyImage.y = Screen.height - 1;
         skyImage.paint(g);
      } else if (Game.board.backdrop == 20) {
         skyImage.sequence = 0;
         skyImage.x = 0;
         skyImage.y = Screen.height - 1;
         skyImage.paint(g);

         for(int i = 0; i < cloudImages.length; ++i) {
            // Layout positions are given for a 240-wide screen and scaled: x 120 lands at 180 on a
            // 360-wide screen.
            cloudImages[i].x = Layout.positions[i][0] * Screen.width / 240;
            cloudImages[i].y = Screen.height - 1 - (Layout.positions[i][1] << 5) / 32;
            cloudImages[i].paint(g);
         }

         skyImage.sequence = 1;
         skyImage.x = 0;
         skyImage.y = Screen.height - 1;
         skyImage.paint(g);
      }

   }

   /**
    * Loads the backdrop images for the current backdrop only when they are missing or have lost
    * their data; each cloud gets its own image advanced by a random 0 to 9 frames so the clouds do
    * not animate in step.
    */
   public static void loadImages() {
      if (Game.board.backdrop == 5) {
         if (skyImage == null || skyImage.data == null) {
            skyImage = new AnimatedImage("bg_1.bin");
         }
      } else if (Game.board.backdrop == 20) {
         if (skyImage == null || skyImage.data == null) {
            skyImage = new AnimatedImage("bg_2.bin");
         }

         if (cloudImages == null) {
            cloudImages = new AnimatedImage[Layout.positions.length];
         }

         for(int c = 0; c < cloudImages.length; ++c) {
            if (cloudImages[c] == null || cloudImages[c].data == null) {
               cloudImages[c] = new AnimatedImage("bg_2.bin");
               cloudImages[c].setSequence(0, true);
               int offset = (Game.random.nextInt() >>> 1) % 10;

               for(int s = 0; s < offset; ++s) {
                  cloudImages[c].advance();
               }
            }
         }
      }

   }

   /**
    * Record layout: the parent's fields, a presence flag, the selected unit if present, then the
    * children; load() reads them back in the same order.
    */
   public final void save(DataOutputStream out) throws IOException {
      super.save(out);
      if (this.selected == null) {
         out.writeBoolean(false);
      } else {
         out.writeBoolean(true);
         this.selected.save(out);
      }

      Serializer.writeItems(out, this.children);
   }

   public final void load(DataInputStream in) throws IOException {
      super.load(in);
      if (!in.readBoolean()) {
         this.selected = null;
      } else {
         this.selected = Unit.read(in);
      }

      // The loaded list replaces the children list outright.
      this.children = Serializer.readItems(in);
   }

   static {
      idCounter = 0;
      // The counter goes from 0 to 1, so MODE_MOVE takes 1 and MODE_PLACE takes 2 as the
      // post-increments run.
      idCounter = (byte)(idCounter + 1);
      MODE_IDLE = 0;
      MODE_MOVE = idCounter++;
      MODE_PLACE = idCounter++;
      mode = MODE_IDLE;
      pendingAction = -1;
      charging = false;
      meterVisible = false;
      groundTile = null;
      skyImage = null;
      cloudImages = null;
      initialized = false;
      leftHoldStart = -1L;
      // Marking the toolbar as sliding out since time 0 means it starts hidden, because any later
      // clock gives a delta past 500 ms.
      rightHoldStart = 0L;
      hoveredButton = 0;
      groundOffset = 0;
      cloudOffset = 0;
      sfxEnabled = true;
   }
}
