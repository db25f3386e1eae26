/*
 * Holds two separate things. Each instance is an actor's animation player: play or setAnimation
 * picks an animation, update advances its frame by elapsed milliseconds against the sprite's
 * per-frame delays and counts loops, and draw paints the current frame at the stored position. The
 * static half keeps four tile layers in parallel arrays indexed by layer; initAnimation clears
 * them, loadLayer fills one, scrollLayer sets its camera, and drawLayer paints the visible tiles.
 * getTile reads the same arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor's animation player, and (static) the four tile layers of a map: 0 far, 1 mid, 2 main, 3 collision.
 * loadLayer takes one map layer as three byte arrays:
 *   sizes: u16 cols, u16 rows (little-endian); map: cols x rows u8 tile index (0xFF empty);
 *   flags: cols x rows u8 (bit 0 flip X, bit 1 flip Y).
 * A tile is frame (tile index) of the layer's tileset sprite.
 */
public class AnimationState {

    // Player state: one tick of frame delay = one 62 ms game frame
    private static final int TICK = 62;
    Sprite sprite;
    int flip;
    private int anim = -1;
    private int frame;
    private int time;
    private int loops;
    /**
     * Starts true, so a fresh or unassigned player reports finished until play starts a real
     * animation.
     */
    private boolean finished = true;
    private int x, y;
    /**
     * A value of -1 leaves the sprite's own palette in place when drawing.
     */
    private int drawPal = -1;

    public AnimationState() {
    }

    public void setSprite(Sprite s) {
        sprite = s;
        anim = -1;
        frame = 0;
        time = 0;
        finished = true;
    }

    public void setFlip(int t) {
        // Swaps the codes 1 and 2 and keeps 3; any other value clears the flip.
        flip = t == 2 ? 1 : t == 1 ? 2 : t == 3 ? 3 : 0;
    }

    public int getAnimId() {
        return anim;
    }

    public void setAnimation(int anim, int loops) {
        // Restarts only on a change of animation or after the current one has ended, so callers
        // may call this every frame with the same id without resetting it.
        if (anim != this.anim || isFinished()) {
            play(anim, loops, true);
        }
    }

    public void play(int anim, int loops, boolean restart) {
        if (!restart && anim == this.anim && !isFinished()) {
            return;
        }
        this.anim = anim;
        // A count of 0 plays once. A negative count is never decremented in update, so it loops
        // forever.
        this.loops = loops == 0 ? 1 : loops;
        frame = 0;
        time = 0;
        finished = anim < 0;
    }

    public int getFrameIndex() {
        return frame;
    }

    public boolean isFinished() {
        // A counted animation with no frames counts as finished at once, so callers waiting for it
        // are not left stuck.
        return anim < 0 || finished || loops > 0 && (sprite == null || sprite.getFrameCount(anim) == 0);
    }

    public void update(int ms) {
        if (anim < 0 || finished || sprite == null) {
            return;
        }
        int n = sprite.getFrameCount(anim);
        if (n == 0) {
            return;
        }
        time += ms;
        // Consumes as many frames as the elapsed time covers. For example, 300 ms with a delay of
        // 2 ticks (124 ms) per frame advances two frames and keeps 52 ms for the next call.
        while (true) {
            int d = sprite.getFrameDelay(anim, frame) * TICK;
            // A zero or negative delay falls back to one tick, so the loop always makes progress.
            if (d <= 0) {
                d = TICK;
            }
            if (time < d) {
                return;
            }
            time -= d;
            if (++frame >= n) {
                // On the last counted pass it holds the final frame instead of wrapping to frame
                // 0.
                if (loops > 0 && --loops == 0) {
                    frame = n - 1;
                    time = 0;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void draw() {
        if (anim < 0 || sprite == null) {
            return;
        }
        // The sprite may be shared, so its palette is restored after drawing with the override.
        int saved = sprite.pal;
        if (drawPal >= 0) {
            sprite.setPalette(drawPal);
        }
        sprite.draw(GameCanvas.screenGraphics, anim, frame, x, y, flip, 0, 0);
        sprite.pal = saved;
    }

    public void setDrawMode(int pal) {
        drawPal = pal;
    }

    // Tile layers: 0 far, 1 mid, 2 main, 3 collision
    private static int viewW = 176, viewH = 220, tileW = 8, tileH = 8;
    private static int[] cols = new int[4], rows = new int[4], camX = new int[4], camY = new int[4];
    private static byte[][] maps = new byte[4][], tileFlags = new byte[4][];
    private static Sprite[] tileSets = new Sprite[4];
    private static boolean[] enabled = new boolean[4], wrapH = new boolean[4], wrapV = new boolean[4];

    /**
     * Disables every layer. The wrap flags are left as they are; loadLayer sets them again.
     */
    static void initAnimation(int vw, int vh, int tw, int th) {
        viewW = vw;
        viewH = vh;
        tileW = tw;
        tileH = th;
        for (int i = 0; i < 4; i++) {
            cols[i] = rows[i] = camX[i] = camY[i] = 0;
            maps[i] = tileFlags[i] = null;
            tileSets[i] = null;
            enabled[i] = false;
        }
    }

    static void loadLayer(int layer, byte[] sizes, byte[] map, byte[] flags, Sprite tiles, int bufferId, int origin,
            int wrapX, int wrapY) {
        if (layer < 0 || layer >= 4) {
            return;
        }
        int c = 0, r = 0;
        if (sizes != null && sizes.length >= 4) {
            // Little-endian: bytes 0x30, 0x00 give 48 columns.
            c = sizes[0] & 0xff | (sizes[1] & 0xff) << 8;
            r = sizes[2] & 0xff | (sizes[3] & 0xff) << 8;
        }
        // A map shorter than cols × rows leaves the layer at zero size, so drawLayer skips it
        // while it still counts as enabled.
        if (map == null || map.length < c * r) {
            c = r = 0;
        }
        cols[layer] = c;
        rows[layer] = r;
        maps[layer] = map;
        tileFlags[layer] = flags != null && flags.length >= c * r ? flags : null;
        tileSets[layer] = tiles;
        camX[layer] = camY[layer] = 0;
        // The far layer always wraps horizontally, whatever wrapX says.
        wrapH[layer] = wrapX != 0 || layer == 0;
        wrapV[layer] = wrapY != 0;
        enabled[layer] = true;
    }

    static void drawLayer(Graphics g, int dx, int dy, int layer) {
        if (g == null) {
            g = GameCanvas.screenGraphics;
        }
        if (g == null || layer < 0 || layer >= 4 || !enabled[layer] || tileSets[layer] == null || cols[layer] == 0
                || rows[layer] == 0) {
            return;
        }
        int ox = camX[layer] - dx;
        int oy = camY[layer] - dy;
        // The start and end indices cover partly visible tiles on both edges. For example, ox = -3
        // with 8-pixel tiles gives c0 = -1.
        int c0 = floorDiv(ox, tileW), c1 = floorDiv(ox + viewW - 1, tileW);
        int r0 = floorDiv(oy, tileH), r1 = floorDiv(oy + viewH - 1, tileH);
        int nc = cols[layer], nr = rows[layer];
        for (int r = r0; r <= r1; r++) {
            // The double modulo keeps the index non-negative: r = -1 with 28 rows maps to row 27.
            int mr = wrapV[layer] ? (r % nr + nr) % nr : r;
            if (mr < 0 || mr >= nr) {
                continue;
            }
            for (int c = c0; c <= c1; c++) {
                int mc = wrapH[layer] ? (c % nc + nc) % nc : c;
                if (mc < 0 || mc >= nc) {
                    continue;
                }
                int i = mr * nc + mc;
                int t = maps[layer][i] & 0xff;
                if (t != 0xff) {
                    int f = tileFlags[layer] != null ? tileFlags[layer][i] & 3 : 0;
                    int px = c * tileW - ox, py = r * tileH - oy;
                    // The position is moved by one tile along each flipped axis before drawFrame
                    // receives the flags.
                    if ((f & 1) != 0) {
                        px += tileW;
                    }
                    if ((f & 2) != 0) {
                        py += tileH;
                    }
                    tileSets[layer].drawFrame(g, t, px, py, f, 0, 0);
                }
            }
        }
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity, unlike Java's division: -3 / 8 gives -1, not 0.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    static void scrollLayer(int layer, int x, int y) {
        camX[layer] = x;
        camY[layer] = y;
    }

    static int getLayerWidth(int layer) {
        return cols[layer] * tileW;
    }

    static int getLayerHeight(int layer) {
        return rows[layer] * tileH;
    }

    static int layerX(int layer) {
        return camX[layer];
    }

    static int layerY(int layer) {
        return camY[layer];
    }

    static int getColumns(int layer) {
        return cols[layer];
    }

    static int getRows(int layer) {
        return rows[layer];
    }

    static int getTile(int layer, int col, int row) {
        // Returns -1 outside the grid or for an unloaded layer. Otherwise it returns 0 to 255,
        // where 255 marks an empty cell.
        if (maps[layer] == null || col < 0 || row < 0 || col >= cols[layer] || row >= rows[layer]) {
            return -1;
        }
        return maps[layer][row * cols[layer] + col] & 0xff;
    }

    static void setLayerEnabled(int layer, boolean on) {
        enabled[layer] = on;
    }

    static void setAnimMode(int mode) {
    }

    static void setAnimIndex(int index) {
    }
}
