package unnamed;

import javax.microedition.lcdui.Graphics;

/* A sprite placed in a scene: on the greenhouse map (GamePlay.spriteList) or fixed on the pot view
 * (GamePlay.sproutList, where kind 10 in state 1 is the money frog). */
public final class Placement {
    public byte kind;
    public byte state = 1;
    public Sprite sprite;
    public int x;
    public int y;

    public Placement(byte kind, Sprite sprite, int x, int y) {
        this.kind = kind;
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    public final boolean contains(int px, int py) {
        return sprite.hitTest(x, y, px, py);
    }

    public final void drawAt(Graphics g, int offX, int offY) {
        sprite.offsetX = x - offX;
        sprite.offsetY = y - offY;
        sprite.draw(g);
    }

    public final void draw(Graphics g, int scrollX, int scrollY) {
        drawAt(g, scrollX, scrollY);
    }
}
