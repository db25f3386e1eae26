/*
 * Parses a big-endian sprite resource into palette images, per-frame geometry, collision boxes and
 * animation tables, then draws frames, measures their screen rectangles and reports boxes and
 * delays. load fills every array by moving one shared cursor through readBigEndian. Animation
 * lookups go through getFrameId, whose -1 for any out-of-range index makes drawing, measuring and
 * box queries fall back to nothing, empty or default results. Text ignores the loaded images and
 * uses the MIDP default font, tinted by the palette index. setPalette bounds that index by the
 * text colour table or by the palette count, depending on whether loadImage marked the sprite as a
 * font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: frames, animations, palettes and collision boxes, and the text font.
 * load(data, off) reads this big-endian format:
 *   u8 P; P x { s32 n; u8[n] PNG }            palettes (n = 0: frames are drawn as plain coloured rectangles)
 *   u16 F; F x { s16 ox, oy; u16 sx, sy, w, h; u8 R; R x { s16 x, y, w, h } }
 *                                             frames: offset from the hotspot, source rectangle, collision boxes
 *   u16 A; A x { u8 N; N x { u16 frame; u8 delay } }   animations (delay in game frames)
 * The font sprite (loadImage) draws text with the MIDP system font.
 */
public class Sprite {

    // Shared state: width of the last setText, placeholder and text colours
    static int frameTime;
    /**
     * Created on first use by font() and then shared by every sprite.
     */
    private static Font font;
    /**
     * Placeholder fill colours, picked by (frame + 4 * pal) & 15; for example frame 5 with palette
     * 2 gives index 13, and the mask keeps any sum inside the 16 entries.
     */
    private static final int[] COLORS = {
        0x3060C0, 0x40A040, 0xC04040, 0xC0A030, 0x8050C0, 0x30A0A0, 0xC07030, 0x909090,
        0x6080E0, 0x70D070, 0xE07070, 0xE0D060, 0xB080E0, 0x60D0D0, 0xE0A060, 0xD0D0D0
    };
    /**
     * Text colour per palette index; drawText and drawTextWithWidths fall back to entry 0 when pal
     * is past the end.
     */
    private static final int[] TEXT_COLORS = {
        0xFFFFFF, 0xFFF0A0, 0xC0C0C0, 0x80FF80, 0x80C0FF, 0x808080, 0xFFC000, 0xFFFFFF
    };

    // Loaded data: palettes (sheets), frames, collision boxes, animations
    int frameCount = 1;
    /**
     * Current palette: the image slot drawFrame uses, and the text colour index for text.
     */
    int pal;
    private boolean isFont;
    /**
     * One slot per palette; a null slot, from an empty or undecodable PNG, makes drawFrame fill a
     * plain rectangle.
     */
    private Image[] images = new Image[1];
    /**
     * Parallel per-frame arrays indexed by frame id; frameWidth.length serves as the frame count
     * in range checks.
     */
    private short[] frameOffsetX = new short[0], frameOffsetY = new short[0], frameSourceX = new short[0], frameSourceY = new short[0];
    private short[] frameWidth = new short[0], frameHeight = new short[0];
    /**
     * Four shorts per box (x, y, w, h, relative to the hotspot) for each frame.
     */
    private short[][] boxes = new short[0][];
    /**
     * animFrames[anim][i] is a frame id and animDelays[anim][i] its delay; both rows have the same
     * length.
     */
    private short[][] animFrames = new short[0][];
    private byte[][] animDelays = new byte[0][];
    /**
     * Read cursor shared by load and readBigEndian.
     */
    private int pos;
    /**
     * Scratch rectangle reused by drawFrame so that drawing allocates nothing.
     */
    private final int[] place = new int[4];

    public Sprite() {
    }

    // Loading (big-endian)
    public void load(byte[] data, int off) {
        pos = off;
        try {
            // frameCount is the palette count but at least 1, so images always has a slot; with P
            // = 0 that one slot stays null and frames draw as rectangles.
            int p = readBigEndian(data, 1);
            frameCount = p < 1 ? 1 : p;
            images = new Image[frameCount];
            for (int i = 0; i < p; i++) {
                // A length of 0 leaves the slot null and consumes no bytes.
                int n = readBigEndian(data, 4);
                if (n > 0) {
                    try {
                        // A PNG that fails to decode leaves the slot null, while pos still skips
                        // its n bytes so the frame section is read from the right place.
                        images[i] = Image.createImage(data, pos, n);
                    } catch (Exception e) {
                        images[i] = null;
                    }
                    pos += n;
                }
            }
            int f = readBigEndian(data, 2);
            // All frame arrays are allocated before reading, so truncated data leaves zeros rather
            // than missing entries.
            frameOffsetX = new short[f];
            frameOffsetY = new short[f];
            frameSourceX = new short[f];
            frameSourceY = new short[f];
            frameWidth = new short[f];
            frameHeight = new short[f];
            boxes = new short[f][];
            for (int i = 0; i < f; i++) {
                frameOffsetX[i] = (short) readBigEndian(data, 2);
                frameOffsetY[i] = (short) readBigEndian(data, 2);
                frameSourceX[i] = (short) readBigEndian(data, 2);
                frameSourceY[i] = (short) readBigEndian(data, 2);
                frameWidth[i] = (short) readBigEndian(data, 2);
                frameHeight[i] = (short) readBigEndian(data, 2);
                // The box count byte is multiplied by 4 because each box takes four shorts.
                short[] b = new short[readBigEndian(data, 1) * 4];
                for (int j = 0; j < b.length; j++) {
                    b[j] = (short) readBigEndian(data, 2);
                }
                boxes[i] = b;
            }
            int a = readBigEndian(data, 2);
            animFrames = new short[a][];
            animDelays = new byte[a][];
            for (int i = 0; i < a; i++) {
                int n = readBigEndian(data, 1);
                animFrames[i] = new short[n];
                animDelays[i] = new byte[n];
                for (int j = 0; j < n; j++) {
                    animFrames[i][j] = (short) readBigEndian(data, 2);
                    // Stored as a signed byte; getFrameDelay masks it with 0xff to get back 0 to
                    // 255.
                    animDelays[i][j] = (byte) readBigEndian(data, 1);
                }
            }
        } catch (RuntimeException e) {
            // Data that ends early throws ArrayIndexOutOfBoundsException; what was read stays, and
            // null rows become empty arrays so later lookups see zero boxes or zero-length
            // animations instead of null.
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i] == null) {
                    boxes[i] = new short[0];
                }
            }
            for (int i = 0; i < animFrames.length; i++) {
                if (animFrames[i] == null) {
                    animFrames[i] = new short[0];
                    animDelays[i] = new byte[0];
                }
            }
        }
    }

    /**
     * Reads n bytes most significant first, advancing pos; bytes 0x01 0x2C with n = 2 give 300.
     * Results are unsigned up to 16 bits, so signed fields rely on the caller's short cast, which
     * turns 0xFFFE into -2.
     */
    private int readBigEndian(byte[] d, int n) {
        int v = 0;
        while (n-- > 0) {
            v = v << 8 | d[pos++] & 0xff;
        }
        return v;
    }

    public void setRepeat(boolean b) {
    }

    public void setLayer(int pal, int a, int b, int c) {
    }

    public void reset() {
    }

    public void loadImage(String path) {
        isFont = true;
    }

    public void setFrameIndex(int i) {
    }

    public void setSpeed(int s) {
    }

    public void setPalette(int p) {
        // Anything out of range, including negatives, selects palette 0.
        pal = p >= 0 && p < (isFont ? TEXT_COLORS.length : frameCount) ? p : 0;
    }

    // Frames and animations
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (g == null) {
            // A null Graphics means drawing onto GameCanvas.screenGraphics.
            g = GameCanvas.screenGraphics;
        }
        // An invalid frame id, such as the -1 getFrameId returns, draws nothing.
        if (g == null || frame < 0 || frame >= frameWidth.length) {
            return;
        }
        int w = frameWidth[frame];
        int h = frameHeight[frame];
        // measure already applies the flips, so place holds the final top-left corner.
        measure(place, frame, x, y, flags);
        int dx = place[0];
        int dy = place[1];
        Image img = pal < images.length ? images[pal] : null;
        if (img == null) {
            g.setColor(COLORS[(frame + 4 * pal) & 15]);
            g.fillRect(dx, dy, w, h);
            return;
        }
        int t = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        // Bit 0 mirrors horizontally and bit 1 flips vertically; MIDP expresses a vertical flip as
        // mirror plus 180-degree rotation, and both bits together as a plain rotation.
        switch (flags & 3) {
            case 1:
                t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;
            case 2:
                t = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                t = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
        }
        g.drawRegion(img, frameSourceX[frame], frameSourceY[frame], w, h, t, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        drawFrame(g, getFrameId(anim, aframe), x, y, flags, hx, hy);
    }

    /**
     * Fills rc with left, top, right and bottom (exclusive). A flip mirrors the frame around the
     * hotspot: with ox = -4, w = 16 and x = 100, the frame spans 96 to 112 unflipped and 88 to 104
     * flipped.
     */
    public void measure(int[] rc, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameWidth.length) {
            rc[0] = x;
            rc[1] = y;
            // Right and bottom one less than left and top marks an empty rectangle.
            rc[2] = x - 1;
            rc[3] = y - 1;
            return;
        }
        rc[0] = x + ((flags & 1) != 0 ? -(frameOffsetX[frame] + frameWidth[frame]) : frameOffsetX[frame]);
        rc[1] = y + ((flags & 2) != 0 ? -(frameOffsetY[frame] + frameHeight[frame]) : frameOffsetY[frame]);
        rc[2] = rc[0] + frameWidth[frame];
        rc[3] = rc[1] + frameHeight[frame];
    }

    public void getFrameBounds(int[] rc, int anim, int aframe, int x, int y, int flags) {
        measure(rc, getFrameId(anim, aframe), x, y, flags);
    }

    public int getFrameId(int anim, int aframe) {
        if (anim < 0 || anim >= animFrames.length || aframe < 0 || aframe >= animFrames[anim].length) {
            return -1;
        }
        return animFrames[anim][aframe];
    }

    public int getCollisionRectCount(int frame) {
        // Frame ids from getFrameId are checked against boxes, so -1 yields 0 boxes.
        return frame < 0 || frame >= boxes.length ? 0 : boxes[frame].length / 4;
    }

    public void getCollisionRect(int anim, int aframe, int i, int[] rc, int flags, boolean b) {
        int frame = getFrameId(anim, aframe);
        // An invalid frame or box index leaves rc unchanged.
        if (i < 0 || i >= getCollisionRectCount(frame)) {
            return;
        }
        short[] r = boxes[frame];
        // rc gets x, y, width and height relative to the hotspot, mirrored as in measure; a box at
        // x = 2 with w = 10 becomes x = -12 when flipped, covering -12 to -2.
        rc[0] = (flags & 1) != 0 ? -(r[i * 4] + r[i * 4 + 2]) : r[i * 4];
        rc[1] = (flags & 2) != 0 ? -(r[i * 4 + 1] + r[i * 4 + 3]) : r[i * 4 + 1];
        rc[2] = r[i * 4 + 2];
        rc[3] = r[i * 4 + 3];
    }

    public int getFrameDelay(int anim, int aframe) {
        if (getFrameId(anim, aframe) < 0) {
            // A missing frame reports a delay of 1 rather than 0.
            return 1;
        }
        return animDelays[anim][aframe] & 0xff;
    }

    public int getFrameCount(int anim) {
        return anim < 0 || anim >= animFrames.length ? 0 : animFrames[anim].length;
    }

    // Text, drawn with the MIDP system font
    private static Font font() {
        if (font == null) {
            font = Font.getDefaultFont();
        }
        return font;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor, boolean b) {
        if (g == null || s == null) {
            return;
        }
        Font f = font();
        s = plain(s);
        g.setFont(f);
        // drawString is always called with TOP | LEFT, so alignX and alignY turn the caller's
        // anchor into a top-left position.
        g.setColor(TEXT_COLORS[pal < TEXT_COLORS.length ? pal : 0]);
        g.drawString(s, alignX(x, f.stringWidth(s), anchor), alignY(y, f.getHeight(), anchor),
                Graphics.TOP | Graphics.LEFT);
    }

    /** the text without its colour marks (characters below 32, see GameScreen2.formatText) */
    private static String plain(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= ' ' || s.charAt(i) == '\n') {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centering subtracts half the width: x = 100 with a width of 30 draws from 85.
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        // A baseline anchor moves the top up by the font's baseline offset; with no vertical flag,
        // y is the top.
        return (anchor & Graphics.BASELINE) != 0 ? y - font().getBaselinePosition() : y;
    }

    /**
     * Returns {n, start0, end0, start1, end1, ...}. Each line takes characters while their summed
     * widths fit, then breaks at a newline or space (which is skipped) or goes back to the last
     * space. With width 18 and 6-pixel characters, "ab cd" gives {2, 0, 2, 3, 5}. A null or empty
     * string still yields one line (0, 0), because the do loop runs once.
     */
    public short[] wrapText(String s, int width) {
        Font f = font();
        int len = s == null ? 0 : s.length();
        // Every line holds at least one character, so len + 1 lines is the most the buffer must
        // hold.
        short[] r = new short[1 + 2 * (len + 1)];
        int n = 0;
        int start = 0;
        do {
            int j = start;
            int w = 0;
            int space = -1;
            while (j < len && s.charAt(j) != '\n') {
                char c = s.charAt(j);
                int cw = f.charWidth(c);
                // The j > start test gives each line at least one character even when that
                // character is wider than width, so start always advances.
                if (w + cw > width && j > start) {
                    break;
                }
                if (c == ' ') {
                    space = j;
                }
                w += cw;
                j++;
            }
            int end = j;
            int next = j;
            if (j >= len) {
                // len + 1 ends the loop even when the text ends exactly at a break.
                next = len + 1;
            } else if (s.charAt(j) == '\n' || s.charAt(j) == ' ') {
                next = j + 1;
            } else if (space > start) {
                end = space;
                next = space + 1;
            }
            r[1 + 2 * n] = (short) start;
            r[2 + 2 * n] = (short) end;
            n++;
            start = next;
        } while (start < len);
        r[0] = (short) n;
        // The result is trimmed to exactly 1 + 2n entries.
        short[] out = new short[1 + 2 * n];
        System.arraycopy(r, 0, out, 0, out.length);
        return out;
    }

    /**
     * Draws count lines starting at line first (a negative count means all the rest). Lines are
     * stacked getSpacing apart plus padding, the block is aligned vertically as a whole and each
     * line horizontally. Null lines means breaking only at newlines, using a width too large to be
     * reached.
     */
    public void drawTextWithWidths(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int max) {
        if (g == null || s == null) {
            return;
        }
        if (lines == null) {
            lines = wrapText(s, Integer.MAX_VALUE >> 1);
        }
        int n = lines[0] - first;
        if (count >= 0 && count < n) {
            n = count;
        }
        if (n <= 0) {
            return;
        }
        Font f = font();
        int h = getSpacing();
        // The block height is n * h + (n - 1) * padding, so 3 lines of height 14 give 44, and
        // VCENTER puts the top 22 above y. The baseline bit is cleared, so a baseline anchor
        // places the block's top at y.
        int top = alignY(y, n * h + (n - 1) * getPadding(), anchor & ~Graphics.BASELINE);
        g.setFont(f);
        g.setColor(TEXT_COLORS[pal < TEXT_COLORS.length ? pal : 0]);
        for (int i = 0; i < n; i++) {
            int k = first + i;
            // Both ends are clamped to the string and end is kept at least start, so a line table
            // built for a different string cannot make substring throw.
            int a = Math.min(lines[1 + 2 * k], s.length());
            int e = Math.max(a, Math.min(lines[2 + 2 * k], s.length()));
            String line = plain(s.substring(a, e));
            g.drawString(line, alignX(x, f.stringWidth(line), anchor), top + i * (h + getPadding()),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getSpacing() {
        return font().getHeight();
    }

    public int getPadding() {
        return 1;
    }

    public void setText(String s, char[] chars) {
        // frameTime receives the pixel width of s in the default font, or 0 for null.
        frameTime = s == null ? 0 : font().stringWidth(s);
    }

    // Pixel helpers for GameCanvas
    static int[] transformPixels(int[] px, int w, int h, int transform) {
        return px;
    }

    static int[] getPixelBuffer(int[] buf) {
        // A buffer with fewer than 2 entries, or null, is replaced by a new 2-element array.
        return buf != null && buf.length >= 2 ? buf : new int[2];
    }
}
