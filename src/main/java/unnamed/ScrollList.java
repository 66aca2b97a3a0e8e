/*
 * Keeps a vertical list of one-line text items, with optional header text above it and an optional
 * cycling choice shown beside an item. layout works out the header height, content height, visible
 * height, item width and centring offsets from the origin and size, and runs again whenever the
 * header, size, origin or enabled items change. moveSelection moves the selection past disabled
 * items, starts a 200 ms slide of both the highlight bar and the scroll position, and scrolls so
 * the chosen item is visible. paintItems uses Midlet.lastFrameTime to interpolate that slide, then
 * draws the header, highlight, items and scroll bar, and can turn touch states into selections.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class ScrollList
{
   /**
    * Static, so the 300 ms key-repeat gap in handleInput is shared by every list.
    */
   private static long  lastInputTime   = 0L;
   /**
    * Frame time when the current slide began; -1 means no slide is running.
    */
   private long         animStart       = -1L;
   private short        originX         = -1;
   /**
    * An originY of -2 marks a list that is centred vertically when its content fits; setOrigin and
    * paintItems test for it.
    */
   private short        originY         = -2;
   private short        width           = -1;
   private short        height          = -1;
   private short        itemWidth;     
   private short        viewHeight;
   /**
    * Scroll position at the start of a slide; scrollAt interpolates from here to scrollPos.
    */
   private short        startScroll     = -1;
       /* As the pixel position in the window on the item list, not the Y coordinate where the list is actually drawn */
   private short        scrollPos       = 0;
   private short        contentHeight;
   private short        headerHeight    = -1;
   private FontText     header          = null;
   private FontText[]   items;             /* Must be non-null */
   private boolean[]    enabled;
   /**
    * Per-item x offset that centres the item's text within itemWidth.
    */
   private short[]      itemOffsets     = null;
   private boolean[]    hasChoices      = null;
   private FontText[][] choices         = null;
   private byte[]       choiceIndex     = null;
   private Sprite       model;

   /* Selected item to be highlighted/animated */
   private short        selected        = -1;
   /**
    * Highlight y at the start and end of a slide, measured from the list top rather than the
    * screen.
    */
   private short        highlightFrom   = -1;
   private short        highlightTo     = -1;
   /**
    * Set only when the content overflows and a scroll bar is drawn.
    */
   private short        scrollBarX      = -1;
   private short        scrollBarY      = -1;


   public ScrollList(FontText[] items)
   {
      this(null, items, null, null);
   }

   public ScrollList(FontText header, FontText[] items)
   {
      this(header, items, null, null);
   }

   private ScrollList(FontText header, FontText[] items, boolean[] enabled, Sprite model)
   {
      this.header = header;
      this.items = items;
      this.enabled = null;
      this.model = null;
      if (this.model != null) {
         this.model.frame = this.model.getFrameCount() - 1;
      }

      // layout(true) allocates the per-item arrays on this first run and selects item 0.
      layout(true);
   }

   public final void setHeader(FontText value)
   {
      header = value;
      layout(false);
   }

    /**
     * The per-item arrays are allocated only while enabled is null, so later calls keep disabled
     * flags and choices and only recompute sizes.
     */
    private void layout(boolean selectFirst)
    {
         if (enabled == null) {
             enabled = new boolean[items.length];
             hasChoices = new boolean[items.length];
             choices = new FontText[items.length][];
             choiceIndex = new byte[items.length];
             itemOffsets = new short[items.length];
             for(int i = 0; i < items.length; i++)
             {
                 this.enabled[i] = true;
                 hasChoices[i] = false;
                 choices[i] = null;
                 choiceIndex[i] = 0;
             }
         }

         if (header != null)
         {
            // The header is wrapped to the width less 16 px on each side, which matches the
            // drawPage call in paintItems at originX + 16.
            header.wrap(width - 32);
             // Give it a space at the end
             headerHeight = (short) ((header.lineCount + 1) * FontText.lineHeight);
         }
         else
         {
             headerHeight = 0;
         }

         // The bottom of the last row equals the number of enabled items times lineHeight; for
         // example, 5 items with one disabled and lineHeight 12 give 48.
         contentHeight = (items == null) ? 0 : getItemOffset((short)(items.length - 1), true);
         viewHeight = (short) (height - headerHeight);
         if (contentHeight < viewHeight)
         {
            // No scroll bar
            itemWidth = width;
         }
         else
         {
            // The right edge gives up a 2 px gap and a 5 px scroll bar.
            itemWidth = (short) (width - 2 - 5);
            scrollBarX = (short) (originX + itemWidth + 2);
            scrollBarY = (short) (originY + headerHeight);
         }

        for (int i = 0; i < items.length; i++)
        {
            short w = (items[i] == null) ? 0 : items[i].getWidth();
            // Shift binds more loosely than minus, so this is (itemWidth - w) / 2; for example,
            // itemWidth 120 and text width 80 give 20.
            itemOffsets[i] = (short) (itemWidth - w >> 1);
        }

        if (selectFirst)
        {
            select(0);
        }
    }

    public final int getViewHeight()
    {
        return viewHeight;
    }

    public final short getOriginY()
    {
        return originY;
    }

    public final int getItemCount()
    {
        return items != null ? items.length : 0;
    }

    public final void disableItem(int i, boolean moveToNext)
    {
        // Disabled items take no height, so layout runs again to shrink contentHeight.
        enabled[i] = false;
        layout(false);
        // Steps down to the next enabled item, wrapping to the top.
        if (moveToNext && selected == i) moveSelection(true);
    }

    public final boolean isItemEnabled(int i)
    {
        return enabled[i];
    }

    public final void setChoices(int item, FontText[] arr)
    {
        hasChoices[item] = true;
        choices[item] = arr;
        choiceIndex[item] = 0;
    }

    public final void setChoiceIndex(int i, int j)
    {
        // An out-of-range j is ignored and the current choice is kept.
        if (hasChoices[i] && j < choices[i].length)
        {
            choiceIndex[i] = (byte) j;
        }
    }

    public final byte getChoiceIndex(int i)
    {
        return choiceIndex[i];
    }

    public final byte nextChoice(int i)
    {
        if (hasChoices[i])
        {
            // Wraps from the last choice to the first; with 3 choices, index 2 becomes 0.
            if (choiceIndex[i] + 1 >= choices[i].length)
            {
                choiceIndex[i] = 0;
            }
            else
            {
                choiceIndex[i]++;
            }

            return choiceIndex[i];
        }
        else
        {
            // -1 tells the caller the item has no choices.
            return -1;
        }
    }

    public final int getSelected()
    {
        return selected;
    }

    public final boolean select(int index)
    {
        selected = (short)index;
        // Starting the highlight on the target row means moveSelection finds no pending jump.
        highlightTo = getItemOffset(selected, false);
        highlightFrom = highlightTo;
        // Moving up and then down lands on index if it is enabled, or else on the next enabled
        // item, and both moves scroll it into view.
        moveSelection(false);
        moveSelection(true);
        // Cancel animation
        startScroll = scrollPos;
        highlightFrom = highlightTo;
        return true;
    }

    public final void selectNext()
    {
        moveSelection(true);
    }

    public final void selectPrevious()
    {
        moveSelection(false);
    }

   private void moveSelection(boolean dirDown)
   {
       // With no slide running, the new slide starts from the resting positions.
       if (animStart == -1L) {
           startScroll = scrollPos;
           highlightFrom = highlightTo;
       }
        else {
           // During a slide, the new slide starts from wherever the old one is now, so quick
           // repeated presses don't jump.
           long t = Midlet.lastFrameTime - animStart;
           startScroll = scrollAt(t);
           highlightFrom = highlightAt(t);
           animStart = -1L;
       }

       if (items != null) {
           if (selected == -1) {
               selected = 0;
           }
            else {
               short beginPos = selected;
               boolean searching = true;
               // Visits each item at most once and stops at an enabled item, or back at beginPos
               // when every other item is disabled.
               while (searching) {
                   selected = (short)(selected + (dirDown ? 1 : -1));
                   if (selected > items.length - 1) {
                       selected = 0;
                   }
                   if (selected < 0) {
                       selected = (short)(items.length - 1);
                   }
                   searching = (!enabled[selected] && beginPos != selected);
               }
           }
       }

          /* Set final highlight y pos */
          highlightTo = getItemOffset(selected, false);

          // A slide starts only when highlightFrom holds a known row.
          if (highlightFrom != -1) {
            // Start animation
            animStart = Midlet.lastFrameTime;
         }

         /* Scroll to focus on the selected item, if not visible */
         if (scrollPos + viewHeight < getItemOffset(selected, true)) {
             // Scrolls down until the item's bottom meets the view bottom; for example, bottom 96
             // and viewHeight 60 give scrollPos 36.
             scrollPos = (short) (getItemOffset(selected, true) - viewHeight);
         }

         // If the item is above the view, scrolls so its top meets the view top.
         if (scrollPos > getItemOffset(selected, false)) {
             scrollPos = getItemOffset(selected, false);
         }
   }

    private short scrollAt(long time)
    {
        short pos;
        if (time < 200L)
        {
            // Linear over 200 ms; with startScroll 0, scrollPos 36 and t 100, this gives 18.
            pos = (short)((int)(startScroll + ((scrollPos - startScroll) * time) / 200L));
        }
        else
        {
            pos = scrollPos;
        }

        return pos;
    }

    private short highlightAt(long time)
    {
        short pos;
        if (time < 200L)
        {
            // The same linear 200 ms interpolation, applied to the highlight row.
            pos = (short)((int)(highlightFrom + ((highlightTo - highlightFrom) * time) / 200L));
        }
        else
        {
            pos = highlightTo;
        }

        return pos;
    }

    /**
     * Adds lineHeight for each enabled item before i to get the top of row i; last also adds row
     * i's own height if it is enabled. With item 1 disabled and lineHeight 12, item 3 has top 24
     * and bottom 36.
     */
    private short getItemOffset(short i, boolean last)
    {
        if (items == null)
        {
            return 0;
        }

        short s = 0;
        for (int j = 1; j <= i; j++)
        {
            if (enabled[j - 1])
            {
                s += FontText.lineHeight;
            }
        }

        if (enabled[i] && last)
        {
            s += FontText.lineHeight;
        }

        return s;
    }

    public final void setOrigin(short x, short y)
    {
        // An x of -1 means the list starts at the left edge and spans the full screen width.
        if (x == -1)
        {
            originX = 0;
            width = Screen.screenWidth;
        }
        else
        {
            originX = x;
        }

        // A y of -2 keeps the centring marker and uses the full screen height.
        if (y == -2)
        {
            originY = -2;
            height = Screen.screenHeight;
        }
        else
        {
            originY = y;
        }

        // A first call with explicit coordinates still needs a size, so it falls back to the
        // screen size.
        if (width == -1)
        {
            width = Screen.screenWidth;
        }
        if (height == -1)
        {
            height = Screen.screenHeight;
        }

        layout(false);
    }

    public final void setSize(short w, short h)
    {
        width = w;
        height = h;
        layout(false);
    }

    public final boolean isAnimating()
    {
        boolean animating;
        // After 200 ms the slide is ended here, but true is still returned this once so the caller
        // redraws the final frame.
        if ((animating = (animStart != -1L)) && (Midlet.lastFrameTime - animStart) > 200L)
        {
            animStart = -1L;
            highlightFrom = -1;
        }

        return animating;
    }

    public final short handleInput()
    {
        short r = 0;
        // While a key is held, the selection moves at most once every 300 ms.
        if (Midlet.lastFrameTime - lastInputTime > 300L)
        {
            if (KeyInput.up)
            {
                // Up takes priority when both keys are held; the result is -1 for up, 1 for down
                // and 0 for no move.
                r = -1;
            }
            else if (KeyInput.down)
            {
                r = 1;
            }

            if (r != 0)
            {
                lastInputTime = Midlet.lastFrameTime;
                if (r > 0)
                {
                    moveSelection(true);
                }
                else
                {
                    moveSelection(false);
                }

                GameController.needsRedraw = true;
            }
        }

        return r;
    }

    public final void paint(Graphics g)
    {
        paintItems(g, true, true);
    }

    public final void paintItems(Graphics g, boolean clearScreen, boolean handleTouch)
    {
        short scrollAt = scrollPos;
        // Once 200 ms have passed, the list is drawn at scrollPos itself.
        if (animStart != -1L)
        {
            long t = Midlet.lastFrameTime - animStart;
            if (t < 200L)
            {
                scrollAt = scrollAt(t);
            }
        }
        short minX = originX;
        short minY = (short) (originY + headerHeight - scrollAt);
        short scrollY = (short) (originY + headerHeight);
        // When the content fits and originY is the -2 marker, the header and items are centred
        // within height and scrolling is ignored.
        if (contentHeight <= viewHeight && originY == -2)
        {
            // For example, height 200, content 48 and header 24 give an offset of 64.
            short offset = (short) ((height - contentHeight - headerHeight) >> 1);
            minY = (short) (offset + headerHeight);
            scrollY = (short) (offset + headerHeight);
        }

        if (header != null) {
            header.drawPage(g, originX + 16, scrollY - headerHeight, width - 32, true);
        }

        if (items == null)
        {
            return;
        }

        // Clipping stops rows that are scrolled out of view from drawing over the header or below
        // the view.
        g.setClip(originX, originY + headerHeight, width, viewHeight);

        // Highlighted item animation
        if(selected != -1 && enabled[selected] && model == null)
        {
            // The highlight is drawn at the list top plus the interpolated row, as a middle fill
            // with two end pieces each spaceWidth wide.
            short yToUse = (short) (minY + highlightAt(Midlet.lastFrameTime - animStart));
            g.setColor(0xa6e4d9);
            g.fillRect(minX + FontText.spaceWidth, yToUse, this.itemWidth - (FontText.spaceWidth << 1), FontText.lineHeight);

            g.setColor(0xa6e4d9);
            g.fillRect(minX, yToUse, FontText.spaceWidth, FontText.lineHeight);
            g.fillRect((minX + this.itemWidth) - FontText.spaceWidth, yToUse, FontText.spaceWidth, FontText.lineHeight);
        }

        for (short j = 0; j < items.length; j++)
        {
            if (!enabled[j]) {
                // NOP
            }
            else if (this.items[j] == null) {
                // NOP
            }
            else
            {
                short top = getItemOffset(j, false);
                short bottom = getItemOffset(j, true);
                boolean drawItem = false;
                // A row is drawn when its top or bottom lies strictly inside the visible window.
                if ((top > scrollAt && top < scrollAt + viewHeight) || (bottom > scrollAt && bottom < scrollAt + viewHeight))
                {
                    drawItem = true;
                }
                if (drawItem)
                {
                    if(hasChoices[j])
                    {
                        // Draw text ending at the middle, and the current choice after it
                        int x = originX + (itemWidth >> 1) - items[j].getWidth();
                        // The value returned by draw, plus one space, positions the current
                        // choice.
                        x = items[j].draw(g, x, minY);
                        this.choices[j][this.choiceIndex[j]].draw(g, x + FontText.spaceWidth, minY);
                    }
                    else
                    {
                        items[j].draw(g, originX + this.itemOffsets[j], minY);
                    }
                }

                if (Screen.useSoftkeys && handleTouch)
                {
                    // States 1 and 3 select the touched row. State 2 also activates it: an item
                    // without choices sets the menu and anyKey flags, and an item with choices
                    // advances to its next choice. Resetting touchState to 0 lets only one row
                    // take the touch.
                    switch (KeyInput.touchState) {
                        case 1:
                        case 3:
                            if (KeyInput.touchY >= minY && KeyInput.touchY < (minY + FontText.lineHeight))
                            {
                                KeyInput.touchState = 0;
                                this.select(j);
                            }
                            break;

                        case 2:
                            if (KeyInput.touchY >= minY && KeyInput.touchY < (minY + FontText.lineHeight))
                            {
                                KeyInput.touchState = 0;
                                this.select(j);
                                if(this.choices[this.selected] == null)
                                {
                                    KeyInput.menu = true;
                                    KeyInput.anyKey = true;
                                }
                                else
                                {
                                    nextChoice(this.selected);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }

                // Advances even for rows skipped as off-screen, so touch positions stay lined up
                // with rows.
                minY += FontText.lineHeight;
            }

         }
      /* Reset clip to fullscreen */
      g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
      if (viewHeight < contentHeight)
      {
         // Scroll progress as a percentage; scrollAt 18 with content 96 and view 60 gives 50.
         int percent = scrollAt * 100 / (contentHeight - viewHeight);
         Actions.drawScrollBar(g, scrollBarX, scrollBarY, viewHeight, contentHeight, percent);
      }
    }
}
