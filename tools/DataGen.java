import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources under src/main/resources/data in the layouts the game's
 * loaders read. Run from the repository root: java tools/DataGen.java
 */
public class DataGen {
    static final Path ROOT = Paths.get("src/main/resources/data");
    static final int STAGES = 68, NPCS = 29, BASE = 60;
    /** Boss enemy type per stage (0 = the stage's usual 9 + s % 20). */
    static final int[] BOSS_ON = new int[STAGES];
    static {
        int[][] boss = {{0, 22}, {39, 23}, {44, 22}, {48, 25}, {47, 28}, {6, 25}, {54, 26}};
        for (int[] b : boss) BOSS_ON[b[0]] = b[1];
    }

    public static void main(String[] a) throws IOException {
        // Sprite packs: int32 count, int32 sizes, PNG bytes each stored + 7.
        for (int id = 0; id < 45; id++) {
            int n = id == 0 ? 3 : id == 11 ? 6 : id == 33 ? 2 : id >= 13 && id <= 20 ? 64 : 1;
            byte[][] imgs = new byte[n][];
            for (int i = 0; i < n; i++) {
                boolean ground = id >= 13 && id <= 20 && i == 0;
                int w = ground ? 480 : id == 0 ? 120 : id == 11 ? 60 : id == 33 ? 16 : n > 1 ? 32 : 24;
                imgs[i] = png(w, ground ? 320 : id == 0 ? 60 : w == 24 ? 32 : w, id);
            }
            Out o = new Out();
            o.i(n);
            for (byte[] b : imgs) o.i(b.length);
            for (byte[] b : imgs) for (byte x : b) o.write(x + 7);
            write("pic/" + id + ".png", o);
        }
        write("pic/b.png", png(63, 14, 50));
        write("pic/x.png", png(240, 32, 51));
        write("pic/s.png", png(240, 32, 52));
        write("pic/DL.png", png(120, 60, 53));

        // Sheet rectangles m<id>.data for the sheets the constructor loads: -N, N x {x, y, w, h}.
        for (int id = 1; id < 43; id++) {
            if (id >= 13 && id <= 20 || id == 33) continue;
            Out o = new Out().s(-128);
            for (int i = 0; i < 128; i++) o.s(0, 0, 24, 32);
            data("other/m" + id + ".data", o);
        }

        // NPC files: body boxes, attack boxes, frames of parts, 16 state sequences (counts negated).
        for (int npc = 0; npc < NPCS; npc++) {
            Out o = new Out().s(-2, -10, -40, 10, 0, -10, -40, 10, 0);
            o.s(-2, 0, 0, 0, 0, 0, -30, 30, -10);
            // The player (npc 0) needs frames 79 and 80 too (arena lineup pose).
            int frames = npc == 0 ? 81 : 2;
            o.s(-frames);
            for (int f = 0; f < frames; f++) o.s(-1, 0, 0, -12, -32, 0);
            o.s(-16);
            for (int q = 0; q < 16; q++) {
                if (q >= 8 && q <= 10 || q == 15) o.s(-3, 0, 2, 1, 3, 0, 2);
                else o.s(-1, 0, 4);
            }
            data("npc/n" + npc + ".data", o);
        }

        // Effects and props: one part list, 64 one-step sequences. The food's (effect 4) step lasts
        // 0 ticks: eaten, it turns into 8 on its next advance, so it refills only once.
        for (String f : new String[]{"effect", "prop"}) {
            Out o = new Out().s(-1, -1, 0, 0, -12, -16, 0, -64);
            for (int i = 0; i < 64; i++) o.s(-1, 0, f.equals("effect") && i == 4 ? 0 : 4);
            data("other/" + f + ".data", o);
        }

        // map.data: records, layer flags, layers, exits, (empty) tasks, objects, triggers.
        Out m = new Out().s(STAGES);
        for (int s = 0; s < STAGES; s++) m.s(480, 320, 0, 10, 470, 100, 300, 200, 0, 0);
        m.s(STAGES);
        for (int s = 0; s < STAGES; s++) m.s(1, 0, 0, 0, 0);
        m.s(STAGES);
        for (int s = 0; s < STAGES; s++) {
            int sheet = s <= 5 ? 13 : s <= 14 ? 16 : s <= 43 ? 18 : s <= 47 ? 19 : 20;
            m.s(5, 1, 0, 0, 0, sheet, 0, 0, 0, 0, 0, 0);
        }
        m.s(STAGES);
        for (int s = 0; s < STAGES; s++) {
            boolean car = s == 17 || s == 31;
            m.s(s == BASE ? 6 : car ? 3 : 2);
            m.s(0, 10, 100, 20, 300, s > 0 ? 1 : -2, s - 1, -1, 0, 10, 200);
            m.s(0, 460, 100, 470, 300, s < STAGES - 1 ? 0 : -2, s + 1, -1, 2, 450, 200);
            // The car stops at the top edge of stages 17 and 31 (row 2 on both, where the player steps
            // out) and rides to the other one.
            if (car) m.s(0, 200, 100, 280, 104, 2, 48 - s, -1, 1, 230, 100);
            if (s == BASE) {
                int[] shops = {21, 25, 26, 24};
                for (int k = 0; k < 4; k++)
                    m.s(0, 60 + k * 80, 100, 100 + k * 80, 120, -1, -1, shops[k], 1, 70 + k * 80, 100);
            }
        }
        // Objects {raw type, x, y, side, phase, 0...}: off the base stage a crate (raw 0 = type 8,
        // breaks into food 4) and a bottle (raw 3 = type 0, a pick-up).
        m.s(0, STAGES);
        for (int s = 0; s < STAGES; s++) {
            if (s == BASE) m.s(0);
            else m.s(2, 0, 200, 260, 0, 1, 0, 0, 0, 0, 0, 3, 150, 160, 0, 1, 0, 0, 0, 0, 0);
        }
        m.s(STAGES);
        for (int s = 0; s < STAGES; s++) m.s(0);
        data("other/map.data", m);

        // Task files t0..t10: per stage, units {type, x, y, ai, dir, action, door, group, 0, 0}.
        // Each area's boss mission (rooms 7, 16, ..., 61) asks to kill one enemy of a type; that
        // type stands on the room's entry stage (room 43's on its end stage 47, since 44 has 25's).
        for (int t = 0; t <= 10; t++) {
            Out o = new Out().s(STAGES);
            for (int s = 0; s < STAGES; s++) {
                if (s == BASE) {
                    int[] doors = {20, 27, 29, 31};
                    o.s(4);
                    for (int k = 0; k < 4; k++) o.s(9 + k, 100 + k * 80, 140, 4, 0, 0, doors[k], 0, 0, 0);
                } else o.s(1, BOSS_ON[s] > 0 ? BOSS_ON[s] : 9 + s % 20, 360, 200, 0, 1, 0, 0, 0, 0, 0);
            }
            data("task/t" + t + ".data", o);
        }

        // Int tables (no header): rows, then per row int16 length and int32 values.
        // BOX<tier>: 9 rounds (the schedule's 9 entries, the last the final), each two fights of
        // one enemy: {1, type, 1, type, -1}.
        for (int tier = 0; tier < 3; tier++) {
            Out o = new Out().s(9);
            for (int r = 0; r < 9; r++)
                o.s(5).i(1).i(9 + (tier * 9 + r) % 19).i(1).i(9 + (tier * 9 + r + 1) % 19).i(-1);
            write("num/BOX" + tier + ".UFO", o);
        }
        write("num/zhibiao.UFO", new Out().s(0));
        for (int r = 0; r < 5; r++) write("mapf/ml" + r + ".UFO", new Out().s(0));

        // Texts: UTF-8, CRLF between lines, no line end after the last.
        // Notice lines: queueMessage ids up to 43 index this file (drawGame).
        text("police", 44, i -> i < 3 ? new String[]{"任务成功", "任务失败", "警察来了"}[i] : "消息" + i);
        text("tips", 4, i -> "小提示" + (i + 1));
        text("dialog", 87, i -> "对话" + i);
        text("c_word_long", 189, i -> i % 3 == 0 ? "任务" + (i / 3 + 1)
                : i % 3 == 1 ? "前往目的地，打倒所有敌人。" : "打倒敌人");
        text("tishi", 25, i -> "提示" + i);
        text("help", 68, i -> "帮助" + i);
        text("dx", 9, i -> new String[]{"获得太刀", "子弹无限", "开启技能升级", "获得100000金钱",
                "获得10000金钱", "开启职业拳赛", "开启任务传送", "复活并获得5000金钱", "满血复活"}[i]);

        // Music codes 0..8: one-note MIDI files.
        for (int n = 0; n <= 8; n++) {
            Out o = new Out();
            o.write("MThd".getBytes());
            o.i(6).s(0, 1, 96);
            o.write("MTrk".getBytes());
            o.i(12);
            o.write(new byte[]{0, (byte) 0x90, (byte) (60 + n), 64, 96, (byte) 0x80, (byte) (60 + n), 64, 0, (byte) 0xFF, 0x2F, 0});
            write("mid/" + n + ".mid", o);
        }
    }

    static class Out extends ByteArrayOutputStream {
        DataOutputStream d = new DataOutputStream(this);
        Out s(int... v) throws IOException { for (int x : v) d.writeShort(x); return this; }
        Out i(int v) throws IOException { d.writeInt(v); return this; }
    }

    static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(seed / 54f, 0.5f, 0.8f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** The .data container: int32 total length (counting itself), then the body. */
    static void data(String name, Out body) throws IOException {
        Out o = new Out().i(body.size() + 4);
        body.writeTo(o);
        write(name, o);
    }

    static void text(String name, int n, java.util.function.IntFunction<String> line) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(i > 0 ? "\r\n" : "").append(line.apply(i));
        write("other/" + name + ".txt", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(String name, Out o) throws IOException { write(name, o.toByteArray()); }

    static void write(String name, byte[] b) throws IOException {
        Path p = ROOT.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }
}
