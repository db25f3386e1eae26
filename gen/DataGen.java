import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's resource files in their plainest working form: the archives
 * /F1.png ... /FMT.png (not images), the font stub /jy.png and the stage script /jy.txt.
 * Usage: java gen/DataGen.java OUTPUT_DIR. Formats: see the loaders (GameCanvas,
 * StageLoader.loadScript/runEvent/runTrack, GameScreen2.loadStageData, Sprite.load).
 */
public class DataGen {

    /** A little-endian byte writer (big-endian for sprite blobs). */
    static class B {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so every writer here takes
         * negatives in two's complement: s16(-1) writes FF FF and u8(-1) writes FF.
         */
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        B u8(int v) { out.write(v); return this; }
        /**
         * Low byte first, and i32 builds on it, so i32(0x12345678) writes 78 56 34 12.
         */
        B s16(int v) { return u8(v).u8(v >> 8); }
        B i32(int v) { return s16(v).s16(v >> 16); }
        /**
         * High byte first, used only for the sprite blobs: be32(5) writes 00 00 00 05.
         */
        B be16(int v) { return u8(v >> 8).u8(v); }
        B be32(int v) { return be16(v >> 16).be16(v); }
        B raw(byte[] b) { out.write(b, 0, b.length); return this; }
        byte[] bytes() { return out.toByteArray(); }
    }

    static File dir;

    /**
     * args[0] is required, so with no argument this throws before anything is written. Each step
     * below writes its own files and reads none of the others, so their order only decides which
     * files exist if a step fails.
     */
    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        // The result of mkdirs is ignored. An existing directory is fine, and one that cannot be
        // made shows up as an IOException from the first write.
        dir.mkdirs();
        tables();
        boot();
        menu();
        strings();
        sprites();
        level();
        stageScript();
    }

    /** A single-part archive: u16 N, u16 1, u16 0, i32 off[N+1], then each entry as a prefix byte + payload. */
    static void archive(String name, byte[]... entries) throws IOException {
        // Offsets count from the start of the file and point at each entry's prefix byte, so the
        // first entry starts after the 6-byte header and the N + 1 offsets. Two entries of 3 and 5
        // bytes give offsets 18, 22 and 28.
        int n = entries.length;
        B b = new B().s16(n).s16(1).s16(0);
        int off = 6 + 4 * (n + 1);
        for (byte[] e : entries) {
            b.i32(off);
            off += 1 + e.length;
        }
        // The closing offset equals the file length, so entry i's size, prefix byte included, is
        // off[i + 1] - off[i].
        b.i32(off);
        for (byte[] e : entries) {
            // The prefix byte is always 0 here, and the offsets above already count it.
            b.u8(0).raw(e);
        }
        write(name, b.bytes());
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file of that name is overwritten.
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(data);
        f.close();
    }

    static byte[] cat(byte[]... parts) {
        B b = new B();
        for (byte[] p : parts) b.raw(p);
        return b.bytes();
    }

    /**
     * A zero-length entry for slots that carry nothing; in an archive it becomes just its prefix
     * byte.
     */
    static final byte[] EMPTY = new byte[0];

    /** F1: [0] int[65] cosine quadrant (x4096), [1] int[256] square roots (floor(sqrt(256 i))). */
    static void tables() throws IOException {
        // i runs 0-64 at an angle of i * pi / 128, so the table spans a quarter turn of a 256-step
        // circle: i = 0 gives 4096, i = 32 gives 2896 and i = 64 gives 0. The count is one byte
        // here but two in the square-root table.
        B cos = new B().u8(0x12).u8(65);
        for (int i = 0; i <= 64; i++) cos.s16((int) Math.round(4096 * Math.cos(i * Math.PI / 128)));
        B sqrt = new B().u8(0x1A).s16(256);
        // floor(sqrt(256 i)) is 16 sqrt(i) rounded down: i = 2 gives 22 and i = 255 gives 255, so
        // every value fits a byte though it is written as s16.
        for (int i = 0; i < 256; i++) sqrt.s16((int) Math.floor(Math.sqrt(256.0 * i)));
        archive("F1.png", cos.bytes(), sqrt.bytes());
    }

    // ---- script records (StageLoader.loadScript) and events (StageLoader.runEvent) ----

    /** record 2: main map, start event */
    static byte[] levelInfo(int mainMap, int startEvent) {
        return new B().u8(2).u8(mainMap).s16(0).s16(startEvent).s16(0).bytes();
    }

    /** event 81: kind > 100 goes to that state code, otherwise starts level kind (-1 = next) */
    static byte[] ev81(int id, int kind) { return new B().u8(81).s16(id).u8(kind).bytes(); }

    /** event 112: show (8) or hide (64) a page and its items, focus one */
    static byte[] ev112(int id, int page, int flags, int focus) { return new B().u8(112).s16(id).s16(page).s16(flags).s16(focus).bytes(); }

    /** event 83: sound flag (channel, mode 0 = toggle) */
    static byte[] ev83(int id, int channel, int mode) { return new B().u8(83).s16(id).u8(channel).u8(mode).bytes(); }

    /** event 66: run up to three events */
    static byte[] ev66(int id, int a, int b, int c) { return new B().u8(66).s16(id).s16(a).s16(b).s16(c).bytes(); }

    /** event 80: 1 = menu state over the frozen level, 0 = back to play */
    static byte[] ev80(int id, int flag) { return new B().u8(80).s16(id).u8(flag).bytes(); }

    /** event 82: 0 = continue after a game over */
    static byte[] ev82(int id, int mode) { return new B().u8(82).s16(id).u8(mode).bytes(); }

    /** event 62: play cinematic chunk */
    static byte[] ev62(int id, int chunk) { return new B().u8(62).s16(id).s16(chunk).s16(0).u8(0).u8(0).bytes(); }

    /** record 113: which 0 in-game menu event, 1 game-over event, 2 main-menu chunk, 3 debrief chunk */
    static byte[] rec113(int which, int id) { return new B().u8(113).u8(which).s16(id).bytes(); }

    /** record 110: a menu layer (type 5 = page, 9 = item, 7 = On/Off option, 0 = item playing a chunk, 11 = text box) */
    static byte[] layer(int id, int x, int y, int type, int vis, int text, int up, int down, int left, int right, int action) {
        return new B().u8(110).s16(id).s16(x).s16(y).u8(type).s16(-1).s16(-1).s16(vis).s16(text)
                .s16(up).s16(down).s16(left).s16(right).s16(action).s16(-1).u8(0).u8(0).bytes();
    }

    /** record 111: a text box layer (mode 2 = top-left text, 6 = typed in, centred) */
    static byte[] textBox(int id, int x, int y, int text, int w, int h, int mode) {
        return new B().u8(111).s16(id).s16(x).s16(y).s16(64).s16(text).s16(w).s16(h).u8(0).u8(mode).s16(1).s16(0).bytes();
    }

    /** F11 (slot 0), F12 (byte table, boot event, boot level info) */
    static void boot() throws IOException {
        archive("F11.png", EMPTY);
        // The start event 1 of this level info is the ev81 with id 1 beside it, whose kind 104 is
        // over 100 and so goes to state code 104.
        archive("F12.png", new B().u8(1).u8(4).u8(22).bytes(), ev81(1, 104), levelInfo(0, 1));
    }

    static final int PAGE = 100, START = 101, LEVEL1 = 102, LEVEL2 = 103, SOUND = 104, MORE = 105, EXIT = 106;
    /**
     * MORE_CHUNK and EXIT_CHUNK are also the actions of type 0 items, which play a chunk instead
     * of running an event.
     */
    static final int MAIN_CHUNK = 200, MORE_CHUNK = 201, EXIT_CHUNK = 202, DEBRIEF_CHUNK = 203;
    /**
     * Debrief layer ids; 301-304 are its four text boxes.
     */
    static final int DEBRIEF = 300, NEXT = 305, DEBRIEF_MENU = 306;

    /** F13 (slots 2-5), F15: [0] the menu page and its items, [1] its events and start, [2] its cinematics */
    static void menu() throws IOException {
        archive("F13.png", EMPTY, EMPTY, EMPTY, EMPTY);
        // Focus wraps: Start's up is Exit and Exit's down is Start, and Level 1 and Level 2 reach
        // each other with left and right. An item's action is an event id (11-14, 20, 21) or, for
        // type 0 items, a chunk id.
        byte[] page = cat(
                layer(PAGE, 0, 0, 5, 64, -1, -1, -1, -1, -1, -1),
                layer(START, 88, 50, 9, 64, 140, EXIT, LEVEL1, -1, -1, 11),
                layer(LEVEL1, 58, 75, 9, 64, 141, START, SOUND, -1, LEVEL2, 12),
                layer(LEVEL2, 118, 75, 9, 64, 142, START, SOUND, LEVEL1, -1, 13),
                layer(SOUND, 88, 100, 7, 64, 143, LEVEL1, MORE, -1, -1, 14),
                layer(MORE, 88, 125, 0, 64, 144, SOUND, EXIT, -1, -1, MORE_CHUNK),
                layer(EXIT, 88, 150, 0, 64, 145, MORE, START, -1, -1, EXIT_CHUNK),
                rec113(2, MAIN_CHUNK),
                // the debrief after a level: its counts (strings 132-138) and where to go on
                layer(DEBRIEF, 0, 0, 5, 64, -1, -1, -1, -1, -1, -1),
                textBox(301, 40, 30, 132, 120, 16, 2),
                textBox(302, 40, 50, 133, 120, 16, 2),
                textBox(303, 40, 70, 135, 120, 16, 2),
                textBox(304, 40, 90, 138, 120, 16, 2),
                layer(NEXT, 88, 140, 9, 64, 150, DEBRIEF_MENU, DEBRIEF_MENU, -1, -1, 20),
                layer(DEBRIEF_MENU, 88, 165, 9, 64, 147, NEXT, NEXT, -1, -1, 21),
                rec113(3, DEBRIEF_CHUNK));
        // The start event 15 plays MAIN_CHUNK, whose op 82 runs event 10 to show the page focused
        // on Start. Start and Level 1 both start level 0, Level 2 starts level 1, and Sound
        // toggles channel 1. The debrief chunk runs event 23. Next level runs 20, and Main menu
        // runs 21, which hides the debrief and replays 15.
        byte[] events = cat(
                ev112(10, PAGE, 8, START),
                ev81(11, 0),
                ev81(12, 0),
                ev81(13, 1),
                ev83(14, 1, 0),
                ev62(15, MAIN_CHUNK),
                ev81(20, -1),
                ev66(21, 22, 15, -1),
                ev112(22, DEBRIEF, 64, -1),
                ev112(23, DEBRIEF, 8, NEXT),
                levelInfo(0, 15));
        // main menu: the level buttons (op 89), then show the page (op 82 runs event 10)
        byte[] main = entry(0, 0, 0, section(0, new B().u8(89).s16(LEVEL1).s16(LEVEL2).s16(0).s16(0).s16(0).s16(0).s16(0).s16(0).s16(0).s16(0).bytes(),
                new B().u8(82).s16(0).s16(10).bytes()));
        // MORE and EXIT are each a single op 95 and differ only in its byte, 0 or 1.
        byte[] more = entry(0, 0, 0, section(0, new B().u8(95).u8(0).bytes()));
        byte[] exit = entry(0, 0, 0, section(0, new B().u8(95).u8(1).bytes()));
        byte[] debrief = entry(0, 0, 0, section(0, new B().u8(82).s16(0).s16(23).bytes()));
        // The chunk ids and the entry arrays are matched by position.
        archive("F15.png", page, events, cinematics(new int[] {MAIN_CHUNK, MORE_CHUNK, EXIT_CHUNK, DEBRIEF_CHUNK},
                new byte[][] {main}, new byte[][] {more}, new byte[][] {exit}, new byte[][] {debrief}));
    }

    /** FMT: [0] the 158 base strings, [1 + L] the strings of level L */
    static void strings() throws IOException {
        // Exactly 158 base strings. Level string n is addressed as 158 + n, so changing this count
        // shifts every level string id.
        String[] s = new String[158];
        // Unused ids get "-" so that no string is empty.
        for (int i = 0; i < s.length; i++) s[i] = "-";
        s[5] = "Skip";
        s[8] = "Pause";
        s[19] = "On";
        s[20] = "Off";
        s[34] = "Got %s0";
        s[59] = "Buy the full game to play on";
        s[69] = "Purchased";
        s[72] = "Purchase failed";
        s[74] = "All levels unlocked";
        s[86] = "Already bought";
        s[113] = "Green Hills";
        s[114] = "Dark Caves";
        s[123] = "Stage %s0";
        s[124] = "Potion";
        s[125] = "Elixir";
        s[132] = "Items: ";
        s[133] = "Kills: ";
        s[135] = "Deaths: ";
        s[138] = "Score: ";
        s[140] = "Start";
        s[141] = "Level 1";
        s[142] = "Level 2";
        s[143] = "Sound";
        s[144] = "More games";
        s[145] = "Exit";
        s[146] = "Resume";
        s[147] = "Main menu";
        s[148] = "Retry";
        s[149] = "Game over";
        s[150] = "Next level";
        s[126] = "Scroll";
        String[] level1 = {"Hello, traveller.", "Open the gate?", "Yes", "No", "The gate opens.", "The gate stays shut.", "Well done!", "Too slow!"};
        // Entry 1 holds level 0's strings: "Hello, traveller." is 158, "Open the gate?" 159,
        // "Yes"/"No" 160/161, "Well done!" 164 and "Too slow!" 165, as stage1() and cinematics1()
        // use them. Entry 2, for level 1, is empty.
        archive("FMT.png", stringTable(s), stringTable(level1), stringTable(new String[0]));
    }

    /**
     * The layout is an i32 count, then the i32 end offset of each string's UTF-8 bytes in the text
     * block, then the text. {"Yes", "No"} gives 2, 3, 5, then "YesNo". Offsets count bytes, so a
     * non-ASCII character adds more than one.
     */
    static byte[] stringTable(String[] s) {
        B text = new B();
        B b = new B().i32(s.length);
        for (String t : s) {
            text.raw(t.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            b.i32(text.out.size());
        }
        return b.raw(text.bytes()).bytes();
    }

    // ---- sprites (Sprite.load, big-endian): u8 P, P x {s32 n, n bytes of PNG}; u16 F, F x {s16 ox, oy; u16 sx, sy, w, h; u8 R, R x {s16 x, y, w, h}}; u16 A, A x {u8 N, N x {u16 frame, u8 delay}} ----

    /** a placeholder sprite: P palettes without PNG (plain rectangles), the frames {ox, oy, w, h} with one box each, and animations of frame lists */
    static byte[] sprite(int palettes, int[][] frames, int[][] anims) {
        // Each palette gets a PNG length of 0 and no bytes.
        B b = new B().u8(palettes);
        for (int p = 0; p < palettes; p++) b.be32(0);
        b.be16(frames.length);
        for (int[] f : frames) {
            // With 8 values the hit box is given on its own; with 4 it repeats the frame
            // rectangle. Fewer than 4 values throws.
            int k = f.length >= 8 ? 4 : 0; // {ox, oy, w, h} (the box is the rect) or {ox, oy, w, h, boxX, boxY, boxW, boxH}
            // sx and sy are always 0, and every frame gets exactly one box.
            b.be16(f[0]).be16(f[1]).be16(0).be16(0).be16(f[2]).be16(f[3]).u8(1).be16(f[k]).be16(f[k + 1]).be16(f[k + 2]).be16(f[k + 3]);
        }
        b.be16(anims.length);
        for (int[] a : anims) {
            // The frame count is one byte, so an animation holds at most 255 frames, each with a
            // delay of 2.
            b.u8(a.length);
            for (int f : a) b.be16(f).u8(2);
        }
        return b.bytes();
    }

    /** F16 (HUD: slot 15, -, loading bar: slot 17), F17 (actor sprites, slots 18-30), F19 (tilesets) */
    static void sprites() throws IOException {
        byte[] hud = sprite(1, new int[][] {{0, 0, 1, 1}, {2, 2, 62, 14}, {4, 4, 50, 4}, {4, 10, 50, 4}}, new int[][] {{0}});
        int[][] barFrames = new int[9][];
        // Frame i is 10 i px wide from x -40, so frame 0 is empty and frame 8 spans -40 to +40.
        for (int i = 0; i < 9; i++) barFrames[i] = new int[] {-40, -3, 10 * i, 6};
        byte[] bar = sprite(2, barFrames, new int[][] {{0}});
        // The middle entry is empty, so slot 16 carries nothing.
        archive("F16.png", hud, EMPTY, bar);
        // slot 18: anims 0-19 the player, 20-39 enemies, 40-49 items, 50-59 props; frames 0 player, 1 enemy, 2 item, 3 prop
        int[][] anims = new int[60][];
        // a / 20 maps 0-19 to frame 0 and 20-39 to frame 1; 40-49 take frame 2 and 50-59 frame 3.
        // The overrides follow.
        for (int a = 0; a < 60; a++) anims[a] = new int[] {a / 20 < 2 ? a / 20 : a < 50 ? 2 : 3};
        anims[5] = new int[] {4, 4};  // player attack (SpellCaster mode 22, action 1): frame 4, its box in front
        anims[6] = new int[] {5, 5};  // player casting (actions 4-6)
        anims[19] = new int[] {2};    // fireball in flight (effect 1)
        anims[51] = new int[] {3, 3}; // a prop rustling (record 27); anim 52 has no frames
        anims[52] = new int[0];
        // Frame 4 has its own box (x 6 to 22) in front of the actor; frame 5 is the casting pose.
        byte[] actors = sprite(1, new int[][] {{-6, -20, 12, 24}, {-7, -16, 14, 20}, {-4, -4, 8, 8}, {-8, -28, 16, 32},
                {-6, -20, 28, 24, 6, -18, 16, 16}, {-10, -24, 20, 28}}, anims);
        // slot 19: the enemy (Unit: anims 1 idle/ready, 2 patrol/chase, 3 attack, 7 hurt, 8 dying)
        byte[] enemy = sprite(1, new int[][] {{-7, -16, 14, 20}, {-7, -16, 20, 20}, {-7, -14, 14, 18}, {-8, -6, 16, 10}},
                new int[][] {{0}, {0}, {0}, {1, 1}, {0}, {0}, {0}, {2, 2}, {3, 3, 3, 3}});
        // slot 23: key prompt icons (anims 16-45)
        int[][] keyAnims = new int[46][];
        // Key anim a shows frame a % 3, so 16 shows frame 1 and 17 frame 2.
        for (int a = 0; a < 46; a++) keyAnims[a] = new int[] {a % 3};
        byte[] keys = sprite(1, new int[][] {{-8, -8, 16, 16}, {-8, -8, 16, 16}, {-6, -6, 12, 12}}, keyAnims);
        byte[][] f17 = new byte[13][];
        // Index i is sprite slot 18 + i: 0 is slot 18, 1 is slot 19 and 5 is slot 23. The rest
        // stay empty.
        for (int i = 0; i < 13; i++) f17[i] = i == 0 ? actors : i == 1 ? enemy : i == 5 ? keys : EMPTY;
        archive("F17.png", f17);
        int[][] tiles = new int[8][];
        // Eight 8 x 8 frames cover the tile indices 3-7 that the maps use.
        for (int i = 0; i < 8; i++) tiles[i] = new int[] {0, 0, 8, 8};
        archive("F19.png", sprite(1, tiles, new int[0][]));
    }

    /**
     * 48 x 28 tiles of 8 px make a 384 x 224 px map, which matches the camera wall's height of
     * 224.
     */
    static final int COLS = 48, ROWS = 28;

    /** one F9 map layer: sizes, tile indices, flips */
    static byte[][] mapLayer(int[][] map) {
        B sizes = new B().s16(COLS).s16(ROWS);
        byte[] tiles = new byte[COLS * ROWS];
        // The byte cast stores index 255 as 0xFF, which the layer reader treats as no tile.
        for (int r = 0; r < ROWS; r++) for (int c = 0; c < COLS; c++) tiles[r * COLS + c] = (byte) map[r][c];
        // The flag array stays all zero, so no tile is flipped.
        return new byte[][] {sizes.bytes(), tiles, new byte[COLS * ROWS]};
    }

    /** the first level's map: the ground (rows 24-27), a platform (row 19, columns 12-19) and a wall (columns 26-27, rows 21-23) */
    static int[][] map(int ground, int platform, int wall, int empty) {
        int[][] m = new int[ROWS][COLS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // The tests run in order, so the ground takes rows 24-27 and the wall only fills
                // rows 21-23, standing on the ground.
                m[r][c] = r >= 24 ? ground : r == 19 && c >= 12 && c < 20 ? platform : r >= 21 && c >= 26 && c < 28 ? wall : empty;
            }
        }
        return m;
    }

    /** record 1: tilesets (far, mid, near), far map, scroll mode, stage + 1 */
    static byte[] stageInfo(int stage) { return new B().u8(1).u8(0).u8(0).u8(0).u8(0).u8(0).u8(stage + 1).bytes(); }

    /** record 4: the player (id 999) */
    static byte[] player(int x, int y, int hp, int mp) {
        // The player's id is always 999, which the cinematic entry for the player refers to.
        return new B().u8(4).s16(999).s16(x).s16(y).u8(0).s16(0x2040).u8(0).u8(0).u8(0).u8(0).s16(hp).s16(mp).s16(0).s16(0).bytes();
    }

    /** record 10: action row id (actorTable; the player queues 1 = fire/'5', 4 = '7', 5 = '9', 6 = '0'; an enemy its upgrade):
     *  effect spawned on start (-1 none), kind (1 = hits each frame of the action, 0 = no melee), hit rect (1 = square of
     *  +-size around the actor, 2 = box 0 of the current anim frame, 3 = box 0 of frame 0, 4 = frame bounds), damage,
     *  anim (-1 = the default: player 5, enemy 3), mana cost */
    static byte[] action(int id, int effect, int kind, int rect, int size, int damage, int anim, int cost) {
        return new B().u8(10).u8(id).u8(effect).s16(-1).s16(0).s16(0).s16(0).u8(0).u8(0).u8(0).u8(kind).u8(rect)
                .s16(size).s16(damage).u8(-1).u8(anim).u8(cost).bytes();
    }

    /** record 6: effect row id (rowTable, 0-14), a projectile: sprite + anim in flight, hit rect (as in action) and
     *  damage, vanishes at the first hit, flies at speed px/s up to range px, starting at dx, dy from the caster */
    static byte[] effect(int id, int sprite, int anim, int rect, int size, int damage, int speed, int range, int dx, int dy) {
        // The write order differs from the parameters: sprite and anim come before id.
        return new B().u8(6).u8(sprite).u8(anim).u8(id).u8(rect).s16(size).s16(damage).s16(-1).s16(-1).u8(0).u8(0)
                .s16(speed).s16(range).s16(dx).s16(dy).bytes();
    }

    /** record 50: item def k (1, 2, ... in script order): sprite, anim, kind (0 HP, 5 MP), name and text (string 124 + n), amount */
    static byte[] itemDef(int sprite, int anim, int kind, int name, int amount) {
        // name is written twice, so an item's name and its text are the same string.
        return new B().u8(50).u8(sprite).s16(anim).u8(kind).u8(name).u8(name).u8(0).s16(amount).bytes();
    }

    /** record 7: a waypoint and the next one */
    static byte[] waypoint(int id, int x, int y, int next) { return new B().u8(7).s16(id).s16(x).s16(y).s16(next).bytes(); }

    /** record 5: an enemy (Unit) on sprite slot 18 + sprite, falling, with hp, a sight box (x, y, w, h from its feet), its
     *  action (upgrade), the item def it drops (0 none), its first waypoint (0 stands), and its patrol/chase speed px/s */
    static byte[] enemy(int id, int x, int y, int sprite, int hp, int sx, int sy, int sw, int sh, int action, int drop, int waypoint, int speed) {
        // speed is one byte, so it is limited to 0-255 px/s.
        return new B().u8(5).s16(id).s16(x).s16(y).u8(0).u8(sprite).u8(1).s16(hp).s16(0).s16(0).s16(0x1010)
                .s16(sx).s16(sy).s16(sw).s16(sh).u8(0).u8(action).u8(drop).s16(waypoint).u8(0).u8(0)
                .s16(0).s16(0).s16(0).s16(0).u8(1).u8(speed).bytes();
    }

    /** record 27: a prop on sprite slot 18 + sprite, idle anim looped; when the player touches it (its frame: no hit box) it
     *  plays the touch anim once, then, once the player is off it, the leave anim once (an anim with no frames: none) */
    static byte[] prop(int id, int x, int y, int sprite, int idle, int touch, int leave) {
        return new B().u8(27).s16(id).s16(x).s16(y).u8(0).s16(sprite).s16(idle).s16(0).s16(0).s16(0).s16(0).u8(touch).u8(leave).u8(0).bytes();
    }

    /** record 13: a camera wall (sides 1 = the view stays left of it until the player passes) */
    static byte[] cameraWall(int id, int x, int y, int w, int h, int sides) {
        return new B().u8(13).s16(id).s16(x).s16(y).s16(w).s16(h).u8(sides).u8(0).bytes();
    }

    /** F2 (shared and global events), the level archives F3 and F4, F9 (map layers) */
    static void level() throws IOException {
        // global events: pause (1000), resume (1002), to the main menu (1003), game over (1004), retry (1005)
        byte[] global = cat(rec113(0, 1000), rec113(1, 1004),
                ev66(1000, 1010, 1011, -1), ev80(1010, 1), ev112(1011, PAUSE, 8, 401),
                ev66(1002, 1012, 1013, -1), ev112(1012, PAUSE, 64, -1), ev80(1013, 0),
                ev81(1003, 101),
                ev66(1004, 1010, 1014, -1), ev112(1014, OVER, 8, 411),
                ev66(1005, 1015, 1016, 1013), ev112(1015, OVER, 64, -1), ev82(1016, 0),
                ev81(1006, 102));
        // shared defs (before any record 4, which queues actions 1, 4, 5, 6): the player's attack and spells, the
        // enemy's attack, the fireball, the items
        byte[] defs = cat(action(1, -1, 1, 2, 0, 10, 5, 0),
                action(4, -1, 1, 1, 40, 30, 6, 40),
                action(5, 1, 0, 1, 0, 0, 6, 40),
                action(6, -1, 1, 1, 64, 30, 6, 40),
                action(2, -1, 1, 1, 12, 25, -1, 0),
                effect(1, 0, 19, 1, 6, 30, 160, 120, 0, -10),
                itemDef(0, 40, 0, 0, 30),
                itemDef(0, 41, 5, 1, 40),
                countItemDef(0, 42, 2, 1));
        archive("F2.png", defs, global);
        // The enemy starts at x 272 between waypoints 51 and 52, which point at each other. It
        // attacks with action 2 and drops item def 1, the Potion. Trigger 31 at x 290 disables
        // camera wall 30. Trigger 32 runs event 1006, which goes to state code 102.
        byte[] stage0 = cat(stageInfo(0), levelInfo(2, -1), player(40, 170, 100, 100), cameraWall(30, 330, 0, 8, 224, 1), pages(),
                waypoint(51, 248, 187, 52), waypoint(52, 304, 187, 51),
                enemy(40, 272, 187, 1, 30, -48, -40, 96, 48, 2, 1, 51, 40),
                trigger(31, 290, 170, 16, 80, -1, -1, -1, 30, -1), trigger(32, 372, 170, 16, 80, -1, 1006, -1, -1, -1));
        // Entry 2 is a single zero byte, a cinematics table with no chunks for stage 0. Entry 3 is
        // stage 0 with its jobs, entry 4 is stage 1's cinematics and entry 5 is stage 1.
        archive("F3.png", EMPTY, EMPTY, new byte[1], cat(stage0, stage0Jobs()), cinematics1(), stage1());
        // Level 1 reuses stage 0 without its jobs and has no level strings.
        archive("F4.png", EMPTY, EMPTY, new byte[1], stage0);
        byte[][] empty = mapLayer(map(255, 255, 255, 255));
        byte[][] main = mapLayer(map(6, 7, 5, 255));
        byte[][] collision = mapLayer(map(4, 3, 4, 255));
        byte[][] none = {EMPTY, EMPTY, EMPTY};
        // Five triplets become 15 entries, with triplet k in entries 3k to 3k + 2. The second
        // triplet is three empty arrays.
        archive("F9.png", cat3(empty, none, empty, main, collision));
    }

    /** record 23: a trigger zone (hit box around x, y) that plays chunk p1, runs event p2, enables p3, disables p4, removes p5; one-shot */
    static byte[] trigger(int id, int x, int y, int w, int h, int chunk, int event, int enable, int disable, int remove) {
        // The hit box offset -w/2, -h/2 centres it on x, y: w 16 and h 80 give -8, -40. The event
        // is written last, after remove.
        return new B().u8(23).s16(id).s16(x).s16(y).u8(0).u8(0).s16(w).s16(h).s16(chunk).s16(enable).s16(disable).s16(remove)
                .s16(-w / 2).s16(-h / 2).s16(-19).s16(0).u8(0).s16(event).bytes();
    }

    // ---- the first level's jobs: pickups, a warp between stages 0 and 1, a dialog with a choice, a key prompt, a cinematic ----

    /** record 50, an item that counts (kind 2: nothing on touch; stackable, so addSpell adds amount); item defs count 1, 2, ... per script */
    static byte[] countItemDef(int sprite, int anim, int name, int amount) {
        // This differs from itemDef only in kind 2 and the 1 byte before amount.
        return new B().u8(50).u8(sprite).s16(anim).u8(2).u8(name).u8(name).u8(1).s16(amount).bytes();
    }

    /** record 11: a pickup (p0 = -1, shown) of item def k on sprite slot 18 + sprite, taken when the player's box meets the middle band of its frame */
    static byte[] pickup(int id, int x, int y, int sprite, int anim, int def) {
        // Item defs count from 1 in script order: 1 is the Potion, 2 the Elixir and 3 the counted
        // Scroll.
        return new B().u8(11).s16(id).s16(x).s16(y).u8(0).u8(sprite).s16(anim).s16(-1).s16(0).s16(0).s16(0).u8(def).u8(0).s16(0).bytes();
    }

    /** record 24: a warp the player touches: to stage (0-based) of this level, the player set beside actor target there
     *  (an actor with a hit box: 23, 24, 26, 27; target <= 0 or stage < 0 ends the level instead) */
    static byte[] warp(int id, int x, int y, int sprite, int anim, int hitX, int hitY, int hitW, int hitH, int stage, int target) {
        // stage + 1 is written, so stage -1 is written as 0.
        return new B().u8(24).s16(id).s16(x).s16(y).u8(0).s16(sprite).s16(anim).u8(0)
                .s16(hitX).s16(hitY).s16(hitW).s16(hitH).u8(stage + 1).s16(target).bytes();
    }

    /** event 60: a dialog box with string text (the id as is: 158 + n = level string n); next event after it closes (-1 none) */
    static byte[] ev60(int id, int text, int next) { return new B().u8(60).s16(id).s16(text).s16(0).s16(0).s16(next).bytes(); }

    /** event 61: stage text: level string n (string 158 + n) for ms */
    static byte[] ev61(int id, int n, int ms) { return new B().u8(61).s16(id).s16(n).s16(ms).bytes(); }

    /** event 63: key prompt, up to three keys (1-10 = '0'-'9', 13-17 = up/down/left/right/fire, 32-36 = up/down/left/right/fire
     *  or its digit 2/8/4/6/5, 11/12 = '*'/'#' (no icon); 0 = none), ms per key, success and fail events (these must give control back) */
    static byte[] ev63(int id, int k1, int k2, int k3, int ms, int success, int fail) {
        // ms is the time allowed per key, not for the whole prompt.
        return new B().u8(63).s16(id).s16(k1).s16(k2).s16(k3).s16(ms).s16(success).s16(fail).bytes();
    }

    /** a cinematic entry: type 0 timer, 1 camera, 2 existing actor (its id), 3 temporary actor (hud index: 0-12 = sprite slots 18-30);
     *  flags 1 = moves are interpolated towards the next section's move */
    static byte[] entry(int type, int flags, int actor, byte[]... sections) {
        B b = new B().u8(type).u8(flags);
        // Only types 2 and 3 carry an actor id; for types 0 and 1 the actor argument is dropped.
        if (type == 2 || type == 3) b.s16(actor);
        b.s16(sections.length);
        for (byte[] s : sections) b.raw(s);
        return b.bytes();
    }

    /** one section of an entry: its time (x 100 ms from the start) and its commands */
    static byte[] section(int time, byte[]... ops) {
        // Time is in 100 ms units, so 35 is 3.5 s. The command count is one byte.
        B b = new B().s16(time).u8(ops.length);
        for (byte[] op : ops) b.raw(op);
        return b.bytes();
    }

    /** a stage's cinematics (level file entry 2 + 2 stage): chunks, each an id and its entries */
    static byte[] cinematics(int[] ids, byte[][]... entries) {
        // All chunk headers (id and entry count) come first, then every entry back to back, so a
        // reader finds entry boundaries only by parsing them. The chunk count is one byte.
        B b = new B().u8(ids.length);
        for (int i = 0; i < ids.length; i++) b.s16(ids[i]).u8(entries[i].length);
        for (byte[][] chunk : entries) for (byte[] e : chunk) b.raw(e);
        return b.bytes();
    }

    /** op 11: camera (top left) to x, y px; < 0 keeps that axis */
    static byte[] opCamera(int x, int y) { return new B().u8(11).s16(x).s16(y).bytes(); }
    /** op 21 (type 2 entry) / 41 (type 3 entry): its actor to x, y px */
    static byte[] opMove(int op, int x, int y) { return new B().u8(op).s16(x).s16(y).bytes(); }
    /** op 22: its actor plays anim (looped) */
    static byte[] opAnim(int anim) { return new B().u8(22).s16(anim).bytes(); }
    /** op 62: fade; type 1 = letterbox bars grow to bar px in ms and stay to the end, 2 = they shrink; all tracks wait ms.
     *  A skip fast-forwards over it. */
    static byte[] opFade(int type, int bar, int ms) { return new B().u8(62).u8(type).s16(bar).s16(ms).bytes(); }
    /** op 66: the left soft key skips the cinematic (string 5 is shown) */
    static byte[] opSkippable() { return new B().u8(66).u8(1).bytes(); }
    /** op 67: give count of item def k with its notice (SpellCaster.getAttackRect = addSpell(k, count, true)) */
    static byte[] opGive(int def, int count) { return new B().u8(67).s16(0).u8(def).u8(count).bytes(); }
    /** op 61: a choice box: question and options (string ids as is, -1 none); option number `option` runs eventA, the others eventB */
    static byte[] opChoice(int text, int[] options, int option, int eventA, int eventB) {
        B b = new B().u8(61).s16(text).s16(0).s16(0);
        // There are always five option slots, and unused ones get -1.
        for (int i = 0; i < 5; i++) b.s16(i < options.length ? options[i] : -1);
        return b.s16(option).s16(eventA).s16(eventB).bytes();
    }

    static final int INTRO = 300, ASK = 301;

    /** stage 0 additions: a health and a mana pickup on the walk path, a warp left of the start to stage 1 (the player comes back beside it) */
    static byte[] stage0Jobs() {
        // Warp 23 names actor 60 in stage 1 as its target, and warp 60 names 23 in stage 0, so
        // each arrival is beside the other warp.
        return cat(pickup(21, 60, 181, 0, 40, 1), pickup(22, 76, 181, 0, 41, 2),
                warp(23, 12, 187, 0, 50, -4, -24, 8, 24, 1, 60));
    }

    /** stage 1 (level file entry 5): the warp back (the player arrives right of it), a dialog with a choice, a key prompt,
     *  a cinematic, a pickup, a harmless creature, a bush; its events */
    static byte[] stage1() {
        // The player record and pages() are repeated for each stage because menu list 1 is cleared
        // at every stage entry.
        return cat(stageInfo(1), levelInfo(2, -1), player(40, 170, 100, 100), pages(),
                warp(60, 12, 187, 0, 50, -4, -24, 8, 24, 0, 23),
                trigger(61, 70, 170, 16, 80, -1, 10, -1, -1, -1),
                trigger(62, 110, 170, 16, 80, -1, 20, -1, -1, -1),
                trigger(63, 150, 170, 16, 80, -1, 30, -1, -1, -1),
                pickup(64, 180, 181, 0, 41, 2),
                enemy(65, 96, 187, 1, 30, -48, -40, 96, 48, 0, 0, 0, 0), // a creature that only stands: no action, so no attack box
                prop(66, 56, 187, 0, 50, 51, 52),        // a bush that rustles as the player walks through it
                ev60(10, 158, 11),                       // trigger 61: "Hello, traveller.", then the choice
                ev62(11, ASK),                           // the choice
                ev61(13, 4, 2000),                       // "Yes": "The gate opens."
                ev61(14, 5, 2000),                       // "No": "The gate stays shut."
                ev63(20, 32, 36, 11, 3000, 21, 22),      // trigger 62: up/2, fire/5, '*'
                ev60(21, 164, -1),                       // "Well done!"
                ev60(22, 165, -1),                       // "Too slow!"
                ev62(30, INTRO));                        // trigger 63
    }

    /** stage 1's cinematics (level file entry 4): the intro (skippable: letterbox in and out, camera pan, a temporary
     *  actor walking, the player stepping back, a Scroll given at 4 s) and the choice */
    static byte[] cinematics1() {
        // The letterbox grows over 400 ms from 0 s and shrinks from 3.5 s, so it is gone by 3.9 s.
        // The Scroll (item def 3) is given at 4 s.
        byte[] timer = entry(0, 0, 0, section(0, opSkippable(), opFade(1, 32, 400)), section(35, opFade(2, 32, 400)), section(40, opGive(3, 1)));
        // With flags 1 the camera and the actors glide from their 0 s positions to their 3 s ones;
        // -1 keeps the camera's y.
        byte[] camera = entry(1, 1, 0, section(0, opCamera(0, -1)), section(30, opCamera(150, -1)));
        // Hud index 0 is sprite slot 18, where anims 20 and 21 are enemy anims showing frame 1.
        byte[] walker = entry(3, 1, 0, section(0, opMove(41, 20, 187), opAnim(20)), section(30, opMove(41, 180, 187), opAnim(21)));
        byte[] player = entry(2, 1, 999, section(0, opMove(21, 150, 187), opAnim(2)), section(30, opMove(21, 130, 187), opAnim(1)));
        // Option 0, "Yes" (string 160), runs event 13; "No" runs event 14.
        byte[] ask = entry(0, 0, 0, section(0, opChoice(159, new int[] {160, 161}, 0, 13, 14)));
        return cinematics(new int[] {INTRO, ASK}, new byte[][] {timer, camera, walker, player}, new byte[][] {ask});
    }

    /**
     * level() uses these earlier in the file, which is allowed for static final constants.
     */
    static final int PAUSE = 400, OVER = 410;

    /** the in-game pages (menu list 1 is cleared at every stage entry): pause and game over */
    static byte[] pages() {
        // Both pages are two-item loops, with up and down of each item leading to the other. Pause
        // runs 1002 (resume) or 1003 (main menu), and game over runs 1005 (retry) or 1003.
        return cat(layer(PAUSE, 0, 0, 5, 64, -1, -1, -1, -1, -1, -1),
                layer(401, 88, 90, 9, 64, 146, 402, 402, -1, -1, 1002),
                layer(402, 88, 115, 9, 64, 147, 401, 401, -1, -1, 1003),
                layer(OVER, 0, 0, 5, 64, -1, -1, -1, -1, -1, -1),
                textBox(413, 60, 50, 149, 80, 16, 6),
                layer(411, 88, 90, 9, 64, 148, 412, 412, -1, -1, 1005),
                layer(412, 88, 115, 9, 64, 147, 411, 411, -1, -1, 1003));
    }

    static byte[][] cat3(byte[][]... triplets) {
        byte[][] all = new byte[triplets.length * 3][];
        // Each triplet must hold at least three arrays, or this throws.
        for (int i = 0; i < all.length; i++) all[i] = triplets[i / 3][i % 3];
        return all;
    }

    /** the JY stage script read by GameScreen through JYWrapper */
    static void stageScript() throws IOException {
        // Sections start with a [NAME] header followed by KEY=VALUE lines, and every section's N
        // is END.
        String script = "[CNF]\nCACH=0\n"
                + "[BEG]\nT=1\nD=1500\nN=END\nPC=1\nP0=Loading...\nPX0=50\nPY0=50\nA0=17\nC0=16777215\n"
                + "[PAY0]\nT=3\nN=END\nKC=0\nPC=1\nP0=Buy the full game\nPX0=50\nPY0=50\nA0=17\nC0=16777215\n"
                + "[MOREGAME]\nT=2\nN=END\nKC=2\nK0=18\nR0=1\nK1=19\nR1=0\nPC=3\nP0=More games?\nPX0=50\nPY0=40\nA0=17\nC0=16777215\n"
                + "P1=Left soft key: yes (quit)\nPX1=50\nPY1=55\nA1=17\nC1=16777215\nP2=Right soft key: no\nPX2=50\nPY2=65\nA2=17\nC2=16777215\n"
                + "[EXIT]\nT=1\nD=300\nN=END\nPC=1\nP0=Goodbye\nPX0=50\nPY0=50\nA0=17\nC0=16777215\n";
        // getBytes("UTF-8") can throw only UnsupportedEncodingException, an IOException, which
        // main's throws clause covers.
        write("jy.txt", script.getBytes("UTF-8"));
        write("jy.png", EMPTY);
    }
}
