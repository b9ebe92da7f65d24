/*
 * AssetGen - builds every asset the game loads, as plain placeholders (Java 17, JDK only).
 *
 *   java -Djava.awt.headless=true src/assets/AssetGen.java <src dir> <out dir>
 *
 * Reads  <src>/levels.txt          50 levels: a line "Lnn X", then 9 rows of 9 numbers
 *        <src>/texts/0.txt..5.txt  UTF-8 texts (EN RU DE FR ES IT); a line "@N" starts item N, the
 *                                  item is the following lines joined with LF.
 *        DejaVuSans.ttf            glyph sheets and placeholder labels
 * Writes per tier 480x800, 320x480, 240x320: res0, res3, res4, res5, res10..res13.dat, tgl/t/wo/w/d.png,
 *        buttons/bn0..9.png, bp0..9.png; common/res2.dat (sin, cos); locale/{very_very_large,
 *        very_large,large}/res6.dat (fonts 86, 87, 94 and sprite 60); locale/MULTI/res7.dat (texts);
 *        maps/res8.dat (levels); sound/music0.mid, music1.mid.
 * Pack format, sprite ids, frame counts and sizes: shared/assets/SPRITES.md; text bytes: TEXTS.md 7.1.
 * Every sprite is one plain shape per frame (plus a short label where it fits).
 * The source is kept ASCII-only: non-ASCII characters are written as Java unicode escapes.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class AssetGen {
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final String[] TIER = {"480x800", "320x480", "240x320"};
    static final String[] LOCALE = {"very_very_large", "very_large", "large"};
    static final int[][] SCREEN = {{480, 800}, {320, 480}, {240, 320}};
    static final int[] SW = {44, 34, 22}, BACKSPOT = {9, 8, 4}, S = {32, 24, 16}, SPLINTER = {12, 9, 6};
    static final int RECT = 0, OVAL = 1, ROUND = 2;
    // stones 0..6: diamond, ruby, emerald, sapphire, opal, amethyst, aquamarine
    static final Color[] STONE = {new Color(0xDDEEFF), new Color(0xE02030), new Color(0x20B040),
        new Color(0x2050E0), new Color(0xF0A020), new Color(0x9030C0), new Color(0x30D0D0)};
    static final Color GRANITE = new Color(0x808080), DARK = new Color(0x202838), FRAME = new Color(0xC89B3C),
        SHOP = new Color(0x8A5CC8), ON = new Color(0x40C040), OFF = new Color(0x707070);
    // spell icons (sprite 60 frames 1-11, SPRITES.md 4.5): the spell of each frame and one colour per spell
    static final int[] SPELL_OF_FRAME = {-1, 0, 1, -1, 2, 3, 4, 5, 6, 8, 8, 7};
    static final int[] SPELL = {0xE6194B, 0xF58231, 0xFFE119, 0xBFEF45, 0x3CB44B, 0x42D4F4, 0x4363D8, 0x911EB4, 0xF032E6};
    static Font font;
    static Path out;

    interface Art { void draw(Graphics2D g, int frame, int w, int h); }
    record Spr(int id, int fw, int fh, int[][] frames) {} // frames: {jd0, jd2, jd3, jd5, jd6, jd7}

    public static void main(String[] args) throws Exception {
        Path src = Path.of(args[0]);
        // Set before the first tier is built, because write resolves every output path against it.
        out = Path.of(args[1]);
        // Loaded from a fixed path, not from the source dir. label and fontEntry both derive from
        // this font, so it must load before any drawing.
        font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
        for (int t = 0; t < 3; t++) tier(t);
        // Each table is a 0 byte and then 629 entries for k = 0..628: the angle k / 100 radians,
        // times 100 and rounded. k = 157 gives 100. write(int) keeps only the low byte, so -100 is
        // stored as 0x9C.
        Bytes sin = new Bytes().b(0), cos = new Bytes().b(0);
        for (int k = 0; k <= 628; k++) {
            sin.write((int) Math.round(100 * Math.sin(k / 100.0)));
            cos.write((int) Math.round(100 * Math.cos(k / 100.0)));
        }
        new Pack().add(2, sin.toByteArray()).add(2, cos.toByteArray()).save("common/res2.dat");
        for (int t = 0; t < 3; t++) {
            int s = S[t];
            // The three font sizes shrink with the tier. Only 94 keeps a single-width space.
            new Pack().add(1, fontEntry(86, new int[]{20, 14, 10}[t], true))
                .add(1, fontEntry(87, new int[]{16, 11, 9}[t], true))
                .add(1, fontEntry(94, new int[]{20, 16, 10}[t], false))
                .grid(60, s, s, 12, (g, i, w, h) -> { // shop font and spell icons; frame 0 is the space
                    // Frame 0 stays transparent. A frame whose SPELL_OF_FRAME entry is -1 is drawn
                    // grey, and the shape cycles RECT, OVAL, ROUND with the frame number.
                    if (i == 0) return;
                    Color col = SPELL_OF_FRAME[i] < 0 ? OFF : new Color(SPELL[SPELL_OF_FRAME[i]]);
                    fill(g, i % 3, col, 1, 1, w - 2, h - 2);
                    label(g, "" + i, ink(col), 0, 0, w, h);
                }).save("locale/" + LOCALE[t] + "/res6.dat");
        }
        Pack texts = new Pack();
        // The index 0..5 picks the file and is also written as the language byte of its entry.
        for (int lang = 0; lang < 6; lang++) texts.add(4, textEntry(src.resolve("texts/" + lang + ".txt"), lang));
        texts.save("locale/MULTI/res7.dat");
        new Pack().add(2, levels(src.resolve("levels.txt"))).save("maps/res8.dat");
        write("sound/music0.mid", midi(60, 64, 67, 72, 67, 64));
        write("sound/music1.mid", midi(57, 60, 64, 69, 64, 60));
    }

    // ---------------------------------------------------------------- per-tier packs and images
    static void tier(int t) throws IOException {
        String d = TIER[t] + "/";
        int sw = SW[t], s = S[t], half = sw / 2, W = SCREEN[t][0], H = SCREEN[t][1];
        // The dot grows while staying centred: at s = 32 and i = 7 it is 4 + 22 = 26 px wide at x
        // = 16 - 2 - 11 = 3, so its centre is still 16.
        new Pack().grid(62, s, s, 8, (g, i, w, h) -> // loading indicator, growing dot
            fill(g, OVAL, Color.getHSBColor(i / 8f, 0.6f, 1f), w / 2 - 2 - i * w / 20, h / 2 - 2 - i * h / 20,
                4 + i * w / 10, 4 + i * h / 10)).save(d + "res0.dat");

        Pack p = new Pack(); // res3: cells, particles, cursor, shop bar
        for (int c = 0; c < 7; c++) {
            Color col = STONE[c];
            // Four shades per stone: frame i mixes in i * 12% white, so frame 3 is 36% lighter.
            p.grid(c, sw, sw, 4, (g, i, w, h) -> fill(g, OVAL, shade(col, i), 1, 1, w - 2, h - 2));
        }
        p.grid(7, sw, sw, 4, (g, i, w, h) -> fill(g, ROUND, shade(GRANITE, i), 1, 1, w - 2, h - 2));
        p.grid(8, sw, sw, 4, (g, i, w, h) -> ring(g, new Color(0x303030), w, h, Math.max(2, w / 8)));
        p.grid(9, sw, sw, 4, (g, i, w, h) -> {
            fill(g, OVAL, shade(new Color(0xFFD700), i), 1, 1, w - 2, h - 2);
            label(g, "D", Color.BLACK, 0, 0, w, h);
        });
        // Ids 10..37 hold four splinters per stone at 10 + 4c + k. For k = 3 the shape wraps back
        // to RECT because kind is k % 3.
        for (int c = 0; c < 7; c++)
            for (int k = 0; k < 4; k++) {
                Color col = STONE[c];
                int kind = k % 3;
                p.grid(10 + 4 * c + k, SPLINTER[t], SPLINTER[t], 1, (g, i, w, h) -> fill(g, kind, col, 0, 0, w, h));
            }
        String[] bonus = {"T", "R", "b", "B", "*", "5", "10", "S"}; // 38 time ... 45 self-destruct bomb
        int[] bonusRgb = {0xA0FF40, 0x000075, 0x6B3A10, 0xA9A9A9, 0xFABED4, 0xF032E6, 0x469990, 0x000000}; // none a stone colour
        for (int b = 0; b < 8; b++) {
            String txt = bonus[b];
            Color col = new Color(bonusRgb[b]);
            // Bonus ids 38..45 are half a cell wide. ink picks black or white so the label reads
            // on its disc.
            p.grid(38 + b, half, half, 4, (g, i, w, h) -> {
                fill(g, OVAL, shade(col, i), 0, 0, w, h);
                label(g, txt, ink(col), 0, 0, w, h);
            });
        }
        p.grid(47, 2 * sw, 2 * sw, 2, (g, i, w, h) -> fill(g, ROUND, i == 0 ? new Color(0x3050A0) : new Color(0x30A050), 0, 0, w, h));
        p.grid(48, 2 * sw, 2 * sw, 2, (g, i, w, h) -> ring(g, i == 0 ? Color.WHITE : Color.YELLOW, w, h, Math.max(2, w / 16)));
        p.grid(53, 3 * s, s, 4, (g, i, w, h) -> { // pearl bar, 0..3 spells bought
            fill(g, ROUND, new Color(0x2060C0), 0, 0, w, h);
            label(g, "" + i, Color.WHITE, 0, 0, w, h);
        });
        int ex = new int[]{64, 48, 32}[t];
        p.grid(54, ex, ex, 8, (g, i, w, h) -> grow(g, OVAL, new Color(0xFF9020), i, 8, w, h));
        p.grid(55, ex, ex, 8, (g, i, w, h) -> grow(g, OVAL, new Color(0xFF3010), i, 8, w, h));
        for (int k = 0; k < 3; k++) {
            Color col = new Color(new int[]{0xFFFF80, 0xFFFFFF, 0xFF80FF}[k]);
            // Drawing with 5 - i makes these shrink: frame 0 fills the box and frame 5 is a sixth
            // of it.
            p.grid(56 + k, half, half, 6, (g, i, w, h) -> grow(g, OVAL, col, 5 - i, 6, w, h));
        }
        p.grid(59, 2 * sw, 2 * sw, 8, (g, i, w, h) -> grow(g, OVAL, new Color(0xB060FF), i, 8, w, h));
        p.save(d + "res3.dat");

        int[][] hud = new int[][][]{ // 64, 65, 66, 67/68, 69 per tier
            {{90, 40}, {90, 40}, {180, 80}, {180, 80}, {90, 40}},
            {{54, 28}, {54, 28}, {108, 54}, {108, 54}, {54, 28}},
            {{96, 28}, {56, 28}, {56, 28}, {81, 28}, {96, 28}}}[t];
        p = new Pack(); // res4: HUD
        p.grid(64, hud[0][0], hud[0][1], 4, (g, i, w, h) -> { // 0 time, 1 turns, 2 frame over the bar, 3 bar
            if (i == 2) ring(g, Color.WHITE, w, h, 2);
            else fill(g, i == 3 ? RECT : ROUND, new Color(new int[]{0x305080, 0x308050, 0, 0xE0C020}[i]), 0, 0, w, h);
        });
        p.grid(65, hud[1][0], hud[1][1], 4, (g, i, w, h) -> { // lives 0..3, opaque
            fill(g, RECT, new Color(new int[]{0x502020, 0x803030, 0xB04040, 0xE05050}[i]), 0, 0, w, h);
            label(g, "" + i, Color.WHITE, 0, 0, w, h);
        });
        p.grid(66, hud[2][0], hud[2][1], 9, (g, i, w, h) -> { // 0 base, 1 base (<320), 2..8 colour ready
            if (i < 2) fill(g, RECT, i == 0 ? DARK : new Color(0x283848), 0, 0, w, h);
            else ring(g, STONE[i - 2], w, h, Math.max(2, h / 10));
        });
        // Added as a raw list-form entry. At 240 the box is 36 tall instead of 28, so each of its
        // three rows gets 12 px.
        p.add(1, hud67(t, hud[3][0], t < 2 ? hud[3][1] : 36)); // three rows of counters at 240 too
        p.grid(68, hud[3][0], hud[3][1], 1, (g, i, w, h) -> fill(g, ROUND, new Color(0x405060), 0, 0, w, h));
        p.grid(69, hud[4][0], hud[4][1], 1, (g, i, w, h) -> fill(g, ROUND, new Color(0x604040), 0, 0, w, h));
        p.save(d + "res4.dat");

        p = new Pack(); // res5: window pieces, icons, logo, patterns
        int[][] shop = {{9, 9}, {4, 4}, {4, 4}}, win = {{9, 10}, {9, 10}, {4, 4}};
        int bx = t == 0 ? 16 : 8, wbx = t == 2 ? 8 : 16;
        windowPieces(p, 71, shop[t][0], shop[t][1], bx, SHOP);
        windowPieces(p, 80, win[t][0], win[t][1], wbx, FRAME);
        int[] sel = new int[][]{{16, 24}, {12, 17}, {8, 13}}[t];
        p.grid(83, sel[0], sel[1], 5, (g, i, w, h) -> fill(g, i == 1 ? RECT : ROUND, i < 3 ? Color.YELLOW : OFF, 0, 0, w, h));
        String[] icons = {"OK", "Cancel", "Back", "Next", "Skip", "Help"};
        int ic = new int[]{64, 48, 32}[t];
        p.grid(84, ic, ic, 6, (g, i, w, h) -> {
            fill(g, ROUND, Color.getHSBColor(i / 6f, 0.6f, 0.7f), 1, 1, w - 2, h - 2);
            label(g, icons[i], Color.WHITE, 1, 1, w - 2, h - 2);
        });
        int tile = t == 2 ? 16 : 32;
        p.grid(88, tile, tile, 1, (g, i, w, h) -> fill(g, RECT, new Color(0x182030), 0, 0, w, h));
        int[] logo = new int[][]{{400, 144}, {280, 68}, {200, 68}}[t];
        p.grid(89, logo[0], logo[1], 1, (g, i, w, h) -> {
            fill(g, ROUND, new Color(0x6040A0), 0, 0, w, h);
            label(g, "TOWERS", Color.WHITE, 0, 0, w, h);
        });
        p.grid(90, 2 * tile, 2 * tile, 1, (g, i, w, h) -> fill(g, RECT, new Color(0x101820), 0, 0, w, h));
        p.grid(91, s, s, 2, (g, i, w, h) -> plusMinus(g, "+", i, w, h));
        p.grid(92, s, s, 2, (g, i, w, h) -> plusMinus(g, "-", i, w, h));
        int[] key = new int[][]{{16, 40}, {12, 26}, {8, 20}}[t];
        // Frames 0 and 2 are end caps. Frame 0 draws a shape 2w wide that the clip cuts to its
        // left half. Frame 2 starts at -w, so only its right half shows. Frame 1 is the plain
        // middle.
        p.grid(93, key[0], key[1], 3, (g, i, w, h) -> fill(g, i == 1 ? RECT : ROUND, new Color(0x305890), i == 2 ? -w : 0, 0, 2 * w, h));
        int av = new int[]{96, 64, 48}[t]; // avatars (optional, only texts' #W headers name 70)
        p.grid(70, av, av, 4, (g, i, w, h) -> {
            fill(g, OVAL, Color.getHSBColor(0.08f + i / 4f, 0.4f, 0.9f), 2, 2, w - 4, h - 4);
            label(g, "" + i, Color.BLACK, 0, 0, w, h);
        });
        p.save(d + "res5.dat");

        // A cell plus a border on both sides: 44 + 2 * 9 = 62 at 480x800.
        int spot = sw + 2 * BACKSPOT[t];
        for (int b = 0; b < 4; b++) { // background packs: levels 0-12, 13-25, 26-38, 39-49
            // Same saturation and brightness for all four packs; the hue steps by 0.1 per pack.
            Color bg = Color.getHSBColor(0.55f + b * 0.1f, 0.5f, 0.25f);
            new Pack().grid(49, spot, spot, 1, (g, i, w, h) -> ring(g, new Color(0x8090A0), w, h, 2))
                .grid(50, spot, spot, 3, (g, i, w, h) -> fill(g, ROUND, new Color(new int[]{0x404860, 0x705030, 0x607080}[i]), 0, 0, w, h))
                .grid(51, W, H, 1, (g, i, w, h) -> fill(g, RECT, bg, 0, 0, w, h))
                .save(d + "res" + (10 + b) + ".dat");
        }

        poster(d + "tgl.png", 240, 120, new Color(0x6040A0), "TOWERS", 60);
        poster(d + "t.png", W, H, new Color(0x202040), "LOADING", H / 2);
        poster(d + "wo.png", 128, 128, new Color(0x804020), "ROTATE", 64);
        // the word stands above the centred windows 17 and 14/15 that are drawn over these two
        poster(d + "w.png", W, H, new Color(0x205020), "WELL DONE", H / 5);
        poster(d + "d.png", W, H, new Color(0x502020), "GAME OVER", H / 5);
        // 0 up, 1 down, 2 left, 3 right, 4-6 unused, 7 menu, 8 rotate left, 9 rotate right
        String[] btn = {"\u2191", "\u2193", "\u2190", "\u2192", "4", "5", "6", "MENU", "\u21BA", "\u21BB"};
        // Buttons lie over the HUD, so they are see-through, and each mark sits in the part of its
        // button that shows and leaves the counters under the arrow pad clear: the top half of
        // the pad, the upper part of 7's lower half (7 is centred on the top edge, over the score),
        // the inner quarter of 8 and 9 (centred on the bottom corners, so they are twice as large).
        int[][] part = {{0, 0, 6, 3}, {0, 3, 6, 2}, {3, 0, 3, 3}, {0, 0, 3, 3}}; // in sixths: x, y, w, h
        int bs = new int[]{90, 70, 50}[t], rs = new int[]{180, 100, 60}[t];
        for (int i = 0; i < 10; i++) {
            // Buttons 0..6 share part[0], and 7, 8, 9 take part[1], part[2], part[3].
            int[] m = part[i < 7 ? 0 : i - 6];
            int size = i < 8 ? bs : rs;
            button(d + "buttons/bn" + i + ".png", size, new Color(0x3060A0), btn[i], m);
            // Both variants carry the same mark; only the fill colour differs.
            button(d + "buttons/bp" + i + ".png", size, new Color(0xE0A020), btn[i], m);
        }
    }

    /** Corners (4 frames), horizontal bar and vertical bar (6 frames each) of one window set. */
    static void windowPieces(Pack p, int id, int bw, int bh, int len, Color c) throws IOException {
        // Corners use shades 2..5. The bars use shade 0 for frames 0-2 and shade 1 for frames 3-5.
        p.grid(id, bw, bh, 4, (g, i, w, h) -> fill(g, OVAL, shade(c, i + 2), 0, 0, w, h));
        p.grid(id + 1, len, bh, 6, (g, i, w, h) -> fill(g, RECT, shade(c, i / 3), 0, 0, w, h));
        p.grid(id + 2, bw, len, 6, (g, i, w, h) -> fill(g, RECT, shade(c, i / 3), 0, 0, w, h));
    }

    static void plusMinus(Graphics2D g, String sign, int i, int w, int h) { // 0 disabled, 1 enabled
        fill(g, ROUND, i == 0 ? OFF : ON, 1, 1, w - 2, h - 2);
        label(g, sign, Color.WHITE, 0, 0, w, h);
    }

    /**
     * Sprite 67 in list form (SPRITES.md 3.3): 24 frames, each with its own box in the sheet. The box
     * has three rows: colours 1-4 in the top row, colours 5-7 in the bottom row, and the middle row
     * is left free for the overall counter. A slot frame shows only the slot of its colour, so each
     * colour's counter sits apart at the centre of its slot.
     */
    static byte[] hud67(int t, int bw, int bh) throws IOException {
        int cols = 6;
        BufferedImage im = new BufferedImage(bw * cols, bh * 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(im);
        int[][] fr = new int[24][];
        for (int i = 0; i < 24; i++) {
            // The sheet has 6 columns and 4 rows of boxes; frame i is at column i % 6, row i / 6.
            int x = i % cols * bw, y = i / cols * bh, slot, look; // slot = colour 1..7, 0 = whole box
            if (t < 2) { // 0 fill bar, 1-7 fill, 8 background, 9-15 empty, 16 unused, 17-23 completed
                // i % 8 gives slot 0 for frames 8 and 16, so those two fill the whole box.
                slot = i % 8;
                look = i < 8 ? 0 : i < 16 ? 1 : 2;
            } else { // 0 base, 1-7 fill, 8-14 completed, 15-23 unused
                slot = i >= 1 && i <= 14 ? (i - 1) % 7 + 1 : 0;
                look = i < 8 ? 0 : 2;
            }
            int[] a = slot67(slot, bw, bh);
            if (slot == 0) {
                // Only frame 0 below 240 is orange; every other whole-box frame is DARK.
                fill(g, ROUND, i == 0 && t < 2 ? new Color(0xB05A10) : DARK, x, y, bw, bh);
                for (int c = 1; c <= 7 && i == 0 && t == 2; c++) { // the base at 240 shows the empty slots
                    int[] e = slot67(c, bw, bh);
                    fill(g, RECT, mix(STONE[c - 1], DARK), x + e[0] + 1, y + e[1] + 1, e[2] - 2, e[3] - 2);
                }
            } else if (look == 0) { // fill: a ring, so the counter stays on the slot's own colour
                // ring draws from the graphics origin, so it needs a graphics translated and
                // clipped to the slot.
                Graphics2D s = (Graphics2D) g.create(x + a[0], y + a[1], a[2], a[3]);
                ring(s, STONE[slot - 1], a[2], a[3], Math.max(2, a[3] / 6));
                s.dispose();
            } else fill(g, RECT, look == 1 ? mix(STONE[slot - 1], DARK) : STONE[slot - 1], x + a[0] + 1, y + a[1] + 1, a[2] - 2, a[3] - 2);
            // Box origin, then the slot's offset and size inside it. listEntry writes the last
            // four as single bytes, so each must stay within 0..255.
            fr[i] = new int[]{x, y, a[0], a[1], a[2], a[3]};
        }
        g.dispose();
        return listEntry(im, new Spr(67, bw, bh, fr));
    }

    /** Slot of colour 1..7 in the box of sprite 67 (x, y, w, h); 0 is the whole box. */
    static int[] slot67(int slot, int bw, int bh) {
        if (slot == 0) return new int[]{0, 0, bw, bh};
        // Widths are differences of rounded edges, so the slots tile the box exactly. bw = 81 with
        // four slots gives edges 0, 20, 40, 60, 81 and widths 20, 20, 20, 21. With bh = 36, r is
        // 12, leaving a free middle row of 12.
        int n = slot <= 4 ? 4 : 3, k = slot <= 4 ? slot - 1 : slot - 5, r = bh / 3;
        return new int[]{k * bw / n, slot <= 4 ? 0 : bh - r, (k + 1) * bw / n - k * bw / n, r};
    }

    // ---------------------------------------------------------------- fonts and texts
    static final char[] B2C = new char[256]; // byte -> char, TEXTS.md 7.1
    static final Map<Character, Integer> C2B = new HashMap<>();
    static {
        String west = // 0x80-0xBF, '\u00B7' = free slot
            "\u00C0\u00B7\u00C1\u00C2\u00C4\u00C6\u00C7\u00C8\u00B7\u00C9\u00CA\u00B7\u00CB\u00CC\u00CD\u00CE"
          + "\u00CF\u00D1\u00D2\u00D3\u00D4\u00D6\u00D9\u00DA\u00B7\u00DB\u00DC\u00B7\u0152\u0178\u00B7\u00B7"
          + "\u00E0\u00A1\u00E1\u00E2\u00E4\u00E6\u00E7\u00E8\u0401\u00E9\u00EA\u00AB\u00EB\u00EC\u00ED\u00EE"
          + "\u00EF\u00F1\u00F2\u00F3\u00F4\u00F6\u00F9\u00FA\u0451\u00FB\u00FC\u00BB\u0153\u00FF\u00DF\u00BF";
        for (int b = 32; b < 256; b++) {
            // Bytes 32..0x7E map to themselves and 0x7F to '?'. 0x80..0xBF go through west, and
            // 0xC0..0xFF run from U+0410 to U+044F. B2C is never filled below 32.
            char ch = b < 0x7F ? (char) b : b == 0x7F ? '?' : b < 0xC0 ? west.charAt(b - 0x80) : (char) (0x410 + b - 0xC0);
            // Free slots read as '?' and get no reverse entry, so no text character encodes to
            // them. ASCII stays out of C2B because textEntry maps it directly.
            if (ch == '\u00B7') ch = '?';
            else if (b >= 0x80) C2B.put(ch, b);
            B2C[b] = ch;
        }
    }

    /** One list-form sprite of 224 glyphs (codes 32..255), 16 x 14 cells, white on transparent. */
    static byte[] fontEntry(int id, int px, boolean doubleSpace) throws IOException {
        Font f = font.deriveFont((float) px);
        FontMetrics fm = gfx(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(f);
        int asc = fm.getAscent(), ch = asc + fm.getDescent(), max = 1;
        int[] adv = new int[224];
        char[] glyph = new char[224];
        for (int j = 0; j < 224; j++) {
            // A character the font cannot show is replaced by '?' for both the sheet and its
            // advance.
            glyph[j] = f.canDisplay(B2C[j + 32]) ? B2C[j + 32] : '?';
            // The advance is at least 1 px. With doubleSpace, the space (code 32, j = 0) gets
            // twice its width.
            adv[j] = Math.max(1, fm.charWidth(glyph[j])) * (j == 0 && doubleSpace ? 2 : 1);
            max = Math.max(max, adv[j]);
        }
        // Every cell is as wide as the widest advance, so a 16 x 14 grid holds all 224 codes;
        // glyph j sits at column j % 16, row j / 16.
        BufferedImage im = new BufferedImage(16 * max, 14 * ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(im);
        g.setFont(f);
        g.setColor(Color.WHITE);
        int[][] fr = new int[224][];
        for (int j = 0; j < 224; j++) {
            int x = j % 16 * max, y = j / 16 * ch;
            // The clip keeps overhanging glyphs from bleeding into neighbouring cells.
            g.setClip(x, y, max, ch);
            g.drawString(String.valueOf(glyph[j]), x, y + asc);
            // The frame box is only adv wide, not the whole cell.
            fr[j] = new int[]{x, y, 0, 0, adv[j], ch};
        }
        g.dispose();
        return listEntry(im, new Spr(id, max, ch, fr));
    }

    /** TEXT entry: items encoded per TEXTS.md 7.1 and joined with CR. */
    static byte[] textEntry(Path file, int lang) throws IOException {
        List<String> items = parseItems(file);
        // Fewer than 137 items is an error; extra items are written as they are.
        if (items.size() < 137) throw new IllegalArgumentException(file + ": " + items.size() + " items, need 137 (0..136)");
        // Header: a 0 byte, the language, then the last item index, which is 136 for exactly 137
        // items.
        Bytes b = new Bytes().b(0).b(lang).u16(items.size() - 1);
        for (int n = 0; n < items.size(); n++) {
            // Items are separated by CR, which is why parseItems refuses CR in the source. LF
            // inside an item is written as byte 10.
            if (n > 0) b.write(13);
            for (char ch : items.get(n).toCharArray()) {
                // ASCII maps to itself; any other character needs a C2B entry.
                Integer v = ch < 0x80 ? Integer.valueOf(ch) : C2B.get(ch);
                if (v == null) throw new IllegalArgumentException(String.format("%s: item %d: character U+%04X has no byte in TEXTS.md 7.1", file, n, (int) ch));
                // Tab and every other control byte below 32, except LF, is refused.
                if (v < 32 && v != 10) throw new IllegalArgumentException(String.format("%s: item %d: forbidden control byte 0x%02X", file, n, v));
                b.write(v);
            }
        }
        return b.toByteArray();
    }

    static List<String> parseItems(Path file) throws IOException {
        String all = Files.readString(file, StandardCharsets.UTF_8);
        // Without this, a leading BOM would count as text before @0 and be rejected.
        if (all.startsWith("\uFEFF")) all = all.substring(1);
        if (all.indexOf('\r') >= 0) throw new IllegalArgumentException(file + ": contains CR (byte 13); use LF line ends only");
        // The limit -1 keeps trailing empty strings, so blank lines at the end of an item survive.
        List<String> lines = new ArrayList<>(Arrays.asList(all.split("\n", -1)));
        if (all.endsWith("\n")) lines.remove(lines.size() - 1); // the final line break ends the last line
        List<List<String>> items = new ArrayList<>();
        for (String line : lines) {
            // Only a line that is exactly @ plus digits is a marker, and leading zeros are
            // accepted (@007 is item 7). Markers must run 0, 1, 2 ... with no gaps or repeats.
            if (line.matches("@[0-9]+")) {
                int n = Integer.parseInt(line.substring(1));
                if (n != items.size()) throw new IllegalArgumentException(file + ": marker @" + n + " where @" + items.size() + " was expected");
                items.add(new ArrayList<>());
            } else if (items.isEmpty()) {
                throw new IllegalArgumentException(file + ": text before the first marker @0");
            } else {
                items.get(items.size() - 1).add(line);
            }
        }
        List<String> res = new ArrayList<>();
        // A marker with no lines after it gives the empty string.
        for (List<String> it : items) res.add(String.join("\n", it));
        return res;
    }

    // ---------------------------------------------------------------- levels and music
    static byte[] levels(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        // Blank lines anywhere are dropped and the rest are trimmed, so spacing between blocks
        // does not matter.
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) if (!l.isBlank()) lines.add(l.trim());
        if (lines.size() != 500) throw new IllegalArgumentException(file + ": expected 50 blocks of 10 lines, got " + lines.size() + " lines");
        // One byte per value: the leading 0 plus 50 * 81 = 4051 bytes.
        Bytes b = new Bytes().b(0);
        for (int k = 0; k < 50; k++) {
            String head = lines.get(k * 10);
            // The header needs L, the level number with optional leading zeros, and one more
            // token. That token is checked but not written.
            if (!head.matches("L0*" + k + "\\s+\\S+")) throw new IllegalArgumentException(file + ": bad header '" + head + "', expected L" + k);
            for (int r = 0; r < 9; r++) {
                String[] v = lines.get(k * 10 + 1 + r).split("\\s+");
                if (v.length != 9) throw new IllegalArgumentException(file + ": level " + k + " row " + r + ": need 9 values");
                for (String x : v) {
                    int n = Integer.parseInt(x);
                    if (n < 0 || n > 119) throw new IllegalArgumentException(file + ": level " + k + ": value " + n + " outside 0..119");
                    b.write(n);
                }
            }
        }
        return b.toByteArray();
    }

    /** A tiny format-0 Standard MIDI File: one track, one quarter note per pitch. */
    static byte[] midi(int... notes) {
        Bytes trk = new Bytes();
        // Every event here has delta time 0: a tempo meta event, then program change 0 on channel
        // 0.
        trk.a(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0});
        // Note on at velocity 96, then note off after 96 ticks. With the 96 ticks per quarter set
        // in the header, that is one quarter note per pitch.
        for (int n : notes) trk.a(new byte[]{0, (byte) 0x90, (byte) n, 96, 96, (byte) 0x80, (byte) n, 64});
        trk.a(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        Bytes m = new Bytes();
        // Header chunk of length 6: format 0, one track, 96 ticks per quarter. The track length is
        // the byte count of trk.
        m.a("MThd".getBytes()).i(6).u16(0).u16(1).u16(96).a("MTrk".getBytes()).i(trk.size()).a(trk.toByteArray());
        return m.toByteArray();
    }

    // ---------------------------------------------------------------- pack writing
    static class Bytes extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so these checks are what stop out-of-range values.
         * s and u16 are big-endian; i is unchecked.
         */
        Bytes b(int v) { check(v, 0, 255); write(v); return this; }
        Bytes s(int v) { check(v, -32768, 32767); write(v >> 8); write(v); return this; }
        Bytes u16(int v) { check(v, 0, 65535); write(v >> 8); write(v); return this; }
        Bytes i(int v) { write(v >>> 24); write(v >> 16); write(v >> 8); write(v); return this; }
        Bytes a(byte[] x) { writeBytes(x); return this; }
        static void check(int v, int lo, int hi) { if (v < lo || v > hi) throw new IllegalArgumentException("value " + v + " outside " + lo + ".." + hi); }
    }

    static class Pack {
        final List<Integer> types = new ArrayList<>();
        final List<byte[]> bodies = new ArrayList<>();

        /**
         * types and bodies are parallel lists, written by save in the order they were added.
         */
        Pack add(int type, byte[] body) { types.add(type); bodies.add(body); return this; }

        /** Grid entry of n equal frames in one row (H = 13, pngFlags 0x04, controlFlag 0). */
        Pack grid(int id, int fw, int fh, int n, Art art) throws IOException {
            // The width fw * n goes out as a signed 16-bit value, so it must stay at or below
            // 32767.
            BufferedImage im = new BufferedImage(fw * n, fh, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < n; i++) {
                // A fresh Graphics per frame, so translate, clip, colour and stroke set in one
                // frame do not carry into the next.
                Graphics2D g = gfx(im);
                g.translate(i * fw, 0);
                g.clipRect(0, 0, fw, fh);
                art.draw(g, i, fw, fh);
                g.dispose();
            }
            byte[] png = png(im);
            // H = 13 counts the bytes after it, up to the PNG: 1 + 1 + 2 + 2 + 1 + 1 + 1 + 1 + 2 +
            // 1.
            return add(1, new Bytes().s(13).b(0).b(id).s(im.getWidth()).s(fh).b(n).b(1).b(4).b(8).s(0).b(0).a(png).toByteArray());
        }

        void save(String rel) throws IOException {
            // The index comes first: its length, then 5 bytes per entry (one type byte and a
            // 4-byte body length). The bodies follow in the same order.
            Bytes b = new Bytes().i(5 * types.size());
            for (int k = 0; k < types.size(); k++) b.b(types.get(k)).i(bodies.get(k).length);
            for (byte[] body : bodies) b.a(body);
            write(rel, b.toByteArray());
        }
    }

    /** List entry (specialTypeFlag 1): sprites sharing one PNG, H = 11 + sum(6 + 8F + 1). */
    static byte[] listEntry(BufferedImage im, Spr... sprites) throws IOException {
        // 11 header bytes, then per sprite 6 bytes, 8 per frame and a closing 0. One sprite of 24
        // frames gives 11 + 6 + 192 + 1 = 210.
        int h = 11;
        for (Spr s : sprites) h += 6 + 8 * s.frames().length + 1;
        // The entry header repeats the first sprite's id.
        Bytes b = new Bytes().s(h).b(1).b(sprites[0].id()).s(im.getWidth()).s(im.getHeight()).b(4).b(8).s(0).b(sprites.length);
        for (Spr s : sprites) {
            b.b(s.id()).s(s.fw()).s(s.fh()).b(s.frames().length);
            for (int[] f : s.frames()) {
                // Frame position plus offset plus size must fit inside the sheet on both axes.
                if (f[0] + f[2] + f[4] > im.getWidth() || f[1] + f[3] + f[5] > im.getHeight()) throw new IllegalStateException("frame outside PNG, sprite " + s.id());
                b.s(f[0]).s(f[1]).b(f[2]).b(f[3]).b(f[4]).b(f[5]);
            }
            b.b(0);
        }
        // The total is 2 + h because the short that holds h is not counted in h.
        if (b.size() != 2 + h) throw new IllegalStateException("header length mismatch");
        return b.a(png(im)).toByteArray();
    }

    // ---------------------------------------------------------------- drawing helpers
    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void fill(Graphics2D g, int kind, Color c, int x, int y, int w, int h) {
        g.setColor(c);
        if (kind == RECT) g.fillRect(x, y, w, h);
        else if (kind == OVAL) g.fillOval(x, y, w, h);
        else g.fillRoundRect(x, y, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2);
    }

    /** Outline rounded rect, transparent inside (overlays drawn over stones). */
    static void ring(Graphics2D g, Color c, int w, int h, int th) {
        g.setColor(c);
        g.setStroke(new BasicStroke(th));
        // The stroke is centred on the path, so insetting it by th / 2 keeps it inside w x h.
        g.drawRoundRect(th / 2, th / 2, w - th, h - th, Math.min(w, h) / 3, Math.min(w, h) / 3);
    }

    /** Centred shape whose size grows with the frame number (particles). */
    static void grow(Graphics2D g, int kind, Color c, int i, int n, int w, int h) {
        // Frame i of n covers (i + 1) / n of the box, at least 2 px: on 64 px with n = 8, frame 0
        // is 8 px and frame 7 fills the box.
        int sw = Math.max(2, w * (i + 1) / n), sh = Math.max(2, h * (i + 1) / n);
        fill(g, kind, c, (w - sw) / 2, (h - sh) / 2, sw, sh);
    }

    static Color ink(Color c) { // a label colour that reads on c
        // Blue is ignored: 0x000075 gives white and 0xA0FF40 gives black.
        return c.getRed() + c.getGreen() < 200 ? Color.WHITE : Color.BLACK;
    }

    static Color mix(Color c, Color d) { // a third of c, two thirds of d
        return new Color((c.getRed() + 2 * d.getRed()) / 3, (c.getGreen() + 2 * d.getGreen()) / 3, (c.getBlue() + 2 * d.getBlue()) / 3);
    }

    static Color shade(Color c, int i) { // frame variant: mixes in i * 12 % white
        // k reaches 1 at i = 8. Above that, any component below 255 goes past 255 and the Color
        // constructor throws; callers here pass at most 5.
        float k = i * 0.12f;
        return new Color((int) (c.getRed() + (255 - c.getRed()) * k), (int) (c.getGreen() + (255 - c.getGreen()) * k), (int) (c.getBlue() + (255 - c.getBlue()) * k));
    }

    /** Centred text, shrunk to fit the box; left out when it would be smaller than 6 px. */
    static void label(Graphics2D g, String s, Color c, int x, int y, int w, int h) {
        // Starts at 60% of the box height and steps down 1 px until the text is no wider than 90%
        // of the box.
        for (float size = h * 0.6f; size >= 6; size -= 1) {
            FontMetrics fm = g.getFontMetrics(font.deriveFont(size));
            if (fm.stringWidth(s) > w * 0.9) continue;
            g.setFont(fm.getFont());
            g.setColor(c);
            // Centres ascent plus descent in the box, then moves down to the baseline.
            g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
            return;
        }
    }

    /** A picture of one colour with its word centred on the line cy. */
    static void poster(String rel, int w, int h, Color bg, String word, int cy) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gfx(im);
        fill(g, RECT, bg, 0, 0, w, h);
        // The label box is min(h, w / 2) tall and centred on cy. tgl.png at 240 x 120 gets a box
        // 120 tall starting at y = 0.
        label(g, word, Color.WHITE, 0, cy - Math.min(h, w / 2) / 2, w, Math.min(h, w / 2));
        g.dispose();
        write(rel, png(im));
    }

    /** A see-through touch button with its mark in the part m (x, y, w, h in sixths of its size). */
    static void button(String rel, int size, Color bg, String mark, int[] m) throws IOException {
        BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(im);
        // & binds before |, so this is the colour's RGB with alpha 0x80, half see-through.
        fill(g, RECT, new Color(bg.getRGB() & 0xFFFFFF | 0x80000000, true), 0, 0, size, size);
        // Size in sixths: at 90 px, part {0, 3, 6, 2} is the box at x 0, y 45, 90 wide and 30
        // tall.
        label(g, mark, Color.WHITE, m[0] * size / 6, m[1] * size / 6, m[2] * size / 6, m[3] * size / 6);
        g.dispose();
        write(rel, png(im));
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    static void write(String rel, byte[] data) throws IOException {
        Path p = out.resolve(rel);
        // Creates the tier, buttons, locale and other subfolders as needed.
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }
}
