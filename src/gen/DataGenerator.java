// Writes the game's data files into the build's classes output, in the formats GameCanvas loads:
// /p palettes, /i sprite tiles and icons, /e battle frames, /f.png box corners, /r sprite and map
// tables with the map blob /r1, /t0 the map tile set, /s the script and its data, and the logos.
// Art is a placeholder: every tile, frame and picture is a plain block of one colour.
// The Maven build runs it before packaging: java src/gen/DataGenerator.java target/classes
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class DataGenerator {

    // ---- the script: bytecode for runScript, data chars for the interpreter ----

    static File dir;

    static final ByteArrayOutputStream code = new ByteArrayOutputStream();
    static final Map<String, Integer> labels = new HashMap<>();
    // code position of a 2-byte operand, the label it names, and whether it is relative to the
    // opcode before it
    static final List<Object[]> codeFixups = new ArrayList<>();
    // data position that holds the code address of a label
    static final List<Object[]> dataFixups = new ArrayList<>();
    static final char[] data = new char[16384];
    // data 0 stays 0: text id 0 is no text
    static int top = 1;

    // The script variable table, read through loadVar and written by storeVar.
    static final int VARS = alloc(new int[69]);

    static int var(int index) {
        return VARS + index;
    }

    // the initial value of script variable index
    static void put(int index, int value) {
        data[VARS + index] = (char) value;
    }

    // opcodes of runScript
    static final int ADD = 1, SUB = 2, MUL = 3, LOAD = 18, STORE = 19, DROP = 22, DUP = 23, YIELD = 24,
            RETURN = 28, CALL = 27, JUMP = 31, IF_NOT_ZERO = 32, IF_ZERO = 33;

    static void emit(int... bytes) {
        for (int b : bytes) {
            code.write(b);
        }
    }

    static void emitShort(int value) {
        emit(value & 0xff, value >> 8 & 0xff);
    }

    static void push(int n) {
        if (n >= -16 && n <= 15) {
            emit(n - 112);
        } else if (n >= 16 && n <= 24591) {
            emit(-1 - (n - 16 >> 8), n - 16 & 0xff);
        } else {
            emit(17);
            emitShort(n);
        }
    }

    // natives 0 to 28 as the one-byte opcode 127 - n
    static void nat(int n) {
        emit(127 - n);
    }

    static void label(String name) {
        labels.put(name, code.size());
    }

    // JUMP, IF_NOT_ZERO or IF_ZERO (which pop the value they test); offsets are relative to the
    // opcode
    static void jump(int op, String target) {
        emit(op);
        codeFixups.add(new Object[]{code.size(), target, true});
        emitShort(0);
    }

    static void call(String target) {
        emit(CALL);
        codeFixups.add(new Object[]{code.size(), target, false});
        emitShort(0);
    }

    static void load(int address) {
        push(address);
        emit(LOAD);
    }

    // stores the value on top of the stack
    static void store(int address) {
        push(address);
        emit(STORE);
    }

    static void set(int address, int value) {
        push(value);
        store(address);
    }

    static void pause() {
        emit(YIELD);
    }

    static void ret() {
        emit(RETURN);
    }

    static int alloc(int... values) {
        int at = top;
        for (int v : values) {
            data[top++] = (char) v;
        }
        return at;
    }

    // a count, then the values
    static int list(int... values) {
        int at = alloc(values.length);
        alloc(values);
        return at;
    }

    // a length char, then the chars; the id is its position
    static int text(String s) {
        int at = alloc(s.length());
        for (char c : s.toCharArray()) {
            data[top++] = c;
        }
        return at;
    }

    static int script(String label) {
        int at = alloc(0);
        dataFixups.add(new Object[]{at, label});
        return at;
    }

    static byte[] scriptFile() {
        byte[] bytes = code.toByteArray();
        for (Object[] f : codeFixups) {
            int pos = (Integer) f[0];
            int target = labels.get((String) f[1]);
            int value = (Boolean) f[2] ? target - (pos - 1) : target;
            bytes[pos] = (byte) value;
            bytes[pos + 1] = (byte) (value >> 8);
        }
        for (Object[] f : dataFixups) {
            data[(Integer) f[0]] = (char) (int) labels.get((String) f[1]);
        }
        Out out = new Out();
        out.shorts(bytes.length);
        out.bytes(bytes);
        out.shorts(top);
        for (int i = 0; i < top; i++) {
            out.shorts(data[i]);
        }
        return out.toByteArray();
    }

    // ---- little-endian writer ----

    static class Out extends ByteArrayOutputStream {
        Out bytes(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Out bytes(byte[] values) {
            write(values, 0, values.length);
            return this;
        }

        Out shorts(int... values) {
            for (int v : values) {
                write(v);
                write(v >> 8);
            }
            return this;
        }

        // n bytes of one colour index in both nibbles
        Out block(int n, int nibble) {
            for (int i = 0; i < n; i++) {
                write(nibble * 17);
            }
            return this;
        }
    }

    static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(bytes);
        }
    }

    static void png(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(dir, name));
    }

    // 12-bit 0xRGB colours, written as 4444 with full alpha
    static void palette(Out out, int... rows) {
        for (int i = 0; i < 256; i++) {
            out.shorts(i < rows.length ? 0xf000 | rows[i] : 0xf000);
        }
    }

    // ---- art ----

    // map palette, row 0: 1 floor, 2 wall, 3 and 4 water's two frames, 5 over tiles, 6 the tick
    // icon
    static final int FLOOR = 1, WALL = 2, OVER = 3, WATER = 128;

    // sprite palette rows; each actor, frame and number style picks a row, colour index 1
    static int[] spriteColours() {
        int[] rows = new int[256];
        int[] row = {0xfff, 0xf00, 0xfd0, 0x0cf, 0xf0f, 0x0f0, 0xf80, 0xf44, 0x4f4, 0x888, 0xff8, 0x80f, 0x088,
                0xfc4, 0x840, 0xccc};
        for (int r = 0; r < 16; r++) {
            rows[r * 16 + 1] = row[r];
        }
        return rows;
    }

    static void art() throws IOException {
        Out p = new Out();
        palette(p, 0x000, 0x6a4, 0x766, 0x24c, 0x48f, 0x252, 0xfff);
        palette(p, spriteColours());
        write("p", p.toByteArray());

        // one sprite tile, colour index 1; one 8x8 tick icon in white
        Out i = new Out().bytes(1, 1);
        i.block(128, 1);
        i.block(32, 6);
        write("i", i.toByteArray());

        // frames: 1-5 battle commands, 6 the pointer, 7-16 digits 0-9, 17 the slime, 18 the
        // wolf king, 19 and 20 the two frames of the effect animations
        int[][] sizes = new int[21][];
        sizes[17] = new int[]{24, 16, 0};
        sizes[18] = new int[]{32, 24, 0};
        sizes[19] = new int[]{16, 16, 0};
        sizes[20] = new int[]{8, 8, 0};
        for (int f = 1; f <= 5; f++) {
            sizes[f] = new int[]{16, 16, 0};
        }
        sizes[6] = new int[]{8, 8, 0};
        for (int f = 7; f <= 16; f++) {
            sizes[f] = new int[]{6, 8, 0};
        }
        int total = 0;
        for (int f = 1; f < sizes.length; f++) {
            total += sizes[f][0] * sizes[f][1] / 2;
        }
        Out e = new Out().bytes(sizes.length - 1).shorts(total);
        for (int f = 1; f < sizes.length; f++) {
            e.bytes(sizes[f][0], sizes[f][1], sizes[f][2]);
            e.block(sizes[f][0] * sizes[f][1] / 2, 1);
        }
        write("e", e.toByteArray());

        png("f.png", 16, 4, 0xcc9933);
        png("logo-1.png", 128, 64, 0x2040a0);
        png("l0.png", 96, 48, 0xc02020);
        png("l1.png", 96, 48, 0x20a040);

        // 130 map tiles, each one colour of map palette row 0, then their attributes: bit 0
        // walkable
        Out t = new Out().bytes(130);
        int[] colour = new int[130];
        int[] walk = new int[130];
        colour[FLOOR] = 1;
        walk[FLOOR] = 1;
        colour[WALL] = 2;
        colour[OVER] = 5;
        walk[OVER] = 1;
        colour[WATER] = 3;
        colour[WATER + 1] = 4;
        walk[0] = 1;
        for (int n = 0; n < 130; n++) {
            t.block(128, colour[n]);
        }
        for (int n = 0; n < 130; n++) {
            t.bytes(walk[n]);
        }
        write("t0", t.toByteArray());
    }

    // ---- sprites and maps ----

    // 12 frames of one tile for a 16x16 actor; the overlay word holds the portrait tile
    static void sprites(Out r, int count) {
        r.bytes(count);
        for (int s = 0; s <= count; s++) {
            r.shorts(s * 12);
        }
        for (int s = 0; s < count; s++) {
            r.bytes(1);
            for (int f = 0; f < 12; f++) {
                r.shorts(1, 1);
            }
        }
    }

    // rows of a map: '#' wall, '.' floor, '~' water, '^' floor under an over tile
    static byte[] map(String[] rows, String[] texts) {
        int w = rows[0].length();
        int h = rows.length;
        Out m = new Out().bytes(w, h, 0, 0);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                m.bytes(c == '#' ? WALL : c == '~' ? WATER : FLOOR, 0);
            }
        }
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                m.bytes(c == '^' ? OVER : 0, 0);
            }
        }
        // every cell on layer 1
        for (int n = 0; n < w * h; n += 4) {
            m.bytes(0x55);
        }
        // the text bank: offsets, then the texts as length and chars; id -n is text n
        int size = 0;
        for (String s : texts) {
            size += s.length() + 1;
        }
        m.shorts(texts.length + 1, size + 1, 0);
        int at = 1;
        for (String s : texts) {
            m.shorts(at);
            at += s.length() + 1;
        }
        m.shorts(0);
        for (String s : texts) {
            m.shorts(s.length());
            for (char c : s.toCharArray()) {
                m.shorts(c);
            }
        }
        return m.toByteArray();
    }

    // an actor entry: palette row and sprite, name text, direction (1 up, 2 down, 3 left, 4
    // right) and behaviour bits, the tile it stands on, its script
    static void actor(int palette, int name, int dir, int behavior, int col, int row, String script) {
        alloc(palette, name, dir | behavior << 8, col | (row + 1) << 8, 0);
        if (script != null) {
            dataFixups.add(new Object[]{top - 1, script});
        }
    }

    // a trigger: its tile rectangle, the direction it wants (0 any), kind 0 on entry or 1 on the
    // right soft key, its script
    static void trigger(int left, int top, int right, int bottom, int dir, int kind, String script) {
        alloc(left | top << 8, right | bottom << 8, dir | kind << 8);
        script(script);
    }

    static final List<byte[]> maps = new ArrayList<>();

    // adds a map to the blob and its 5 chars to the map table: the actor list a new game spawns,
    // the trigger list, the encounter table, an unused char, the name text
    static void addMap(int name, String[] rows, String[] texts, int actors, int triggers, int encounters) {
        maps.add(map(rows, texts));
        alloc(actors, triggers, encounters, 0, name);
    }

    static void mapFiles() throws IOException {
        Out blob = new Out();
        Out r = new Out();
        sprites(r, 1);
        Out entries = new Out().bytes(maps.size());
        for (byte[] m : maps) {
            entries.bytes(1, 0).shorts(blob.size());
            blob.bytes(m);
        }
        r.bytes(1).shorts(blob.size());
        r.bytes(entries.toByteArray());
        write("r", r.toByteArray());
        write("r1", blob.toByteArray());
    }

    // ---- the game's data and script ----

    // data cells the script keeps for itself
    static final int ENTRY = alloc(0);
    static final int HERB = 1;

    static void content() {
        // The first run fixes the table base and yields; initGame snapshots the state here, and
        // new games and loads go on from it.
        push(VARS);
        nat(7);
        pause();
        // the starting map (var 34) with the actor list of its map table entry
        push(mapTable - 5);
        load(var(34));
        push(5);
        emit(MUL, ADD, LOAD);
        store(ENTRY);
        call("enter");
        label("main");
        call("menu");
        // a random encounter, where the map has a table: 0 after a defeat ends the game
        nat(25);
        jump(IF_ZERO, "walk");
        load(var(33));
        nat(24);
        jump(IF_NOT_ZERO, "walk");
        nat(17);
        label("walk");
        pause();
        jump(JUMP, "main");

        // each frame on the map: the field menu on the left soft key
        label("menu");
        set(var(2), 4);
        set(var(3), 0);
        nat(2);
        ret();

        // loads map var 34, spawns the actor list at ENTRY with the camera on the player, fades
        // in and shows the name
        label("enter");
        load(var(34));
        emit(DUP);
        store(var(32));
        nat(18);
        emit(DROP);
        nat(3);
        load(ENTRY);
        nat(4);
        set(var(37), 1);
        // once she has joined, the girl of the scene stays hidden
        push(1);
        nat(13);
        jump(IF_ZERO, "entered");
        push(6 << 8);
        nat(10);
        label("entered");
        nat(19);
        nat(27);
        ret();

        label("chief");
        push(-1);
        nat(5);
        ret();

        // asks for a herb: each row and the cancel answer differently
        label("elder");
        push(-2);
        nat(5);
        push(list(text("给他"), text("不给")));
        nat(6);
        emit(DUP);
        jump(IF_ZERO, "give");
        emit(DUP);
        push(1);
        emit(SUB);
        jump(IF_ZERO, "refuse");
        emit(DROP);
        push(-5);
        nat(5);
        ret();
        label("give");
        emit(DROP);
        push(1);
        push(HERB);
        nat(15);
        jump(IF_ZERO, "no herb");
        push(-3);
        nat(5);
        ret();
        label("no herb");
        push(-6);
        nat(5);
        ret();
        label("refuse");
        emit(DROP);
        push(-4);
        nat(5);
        ret();

        label("sign");
        push(-7);
        push(-8);
        nat(26);
        ret();

        // the girl comes up, turns to the player, gives two herbs and joins; once only, by flag 1.
        // Her spent trigger runs every frame the player stands on it, in place of the map's own
        // frame, so it keeps the field menu there.
        label("girl");
        push(1);
        nat(13);
        jump(IF_ZERO, "girl comes");
        jump(JUMP, "menu");
        label("girl comes");
        push(1);
        push(1);
        nat(14);
        push(12 | 13 << 8);
        push(6);
        nat(9);
        push(6 << 8 | 1);
        nat(10);
        push((-4 & 0xff) << 8);
        push(6 << 8 | 4);
        nat(8);
        push(8);
        nat(0);
        push(6 << 8 | 1);
        nat(12);
        push(1);
        nat(0);
        push(-9);
        nat(5);
        push(2);
        push(HERB);
        nat(16);
        push(1);
        nat(22);
        push(6 << 8);
        nat(10);
        ret();

        label("shop");
        push(list(HERB, 2, 4));
        nat(21);
        ret();

        // the wolf king: a battle with no escape; a defeat ends the game
        label("guardian");
        push(2);
        nat(13);
        jump(IF_NOT_ZERO, "beaten");
        push(-1);
        nat(5);
        set(var(51), 1);
        push(alloc(2, 0, 0));
        nat(24);
        set(var(51), 0);
        jump(IF_NOT_ZERO, "won");
        nat(17);
        ret();
        label("won");
        push(1);
        push(2);
        nat(14);
        label("beaten");
        push(-2);
        nat(5);
        ret();

        // the end of the sample story: the girl goes home, and the password for the party shows
        label("hermit");
        push(-3);
        nat(5);
        push(1);
        nat(13);
        jump(IF_ZERO, "alone");
        push(1);
        nat(23);
        label("alone");
        nat(28);
        ret();

        label("to forest");
        nat(20);
        set(var(34), 2);
        set(ENTRY, forestFromVillage);
        call("enter");
        ret();

        label("to village");
        nat(20);
        set(var(34), 1);
        set(ENTRY, villageFromForest);
        call("enter");
        ret();

        int none = text("无");
        put(7, alloc(none));
        put(10, 1);
        put(13, text("这是一个在手机上运行的\n角色扮演游戏的示例。\n\n操作：\n方向键或2、4、6、8\n键移动，\n左软键确认，\n右软键返回或对话，\n5键在标题画面开始。\n\n关于页面可以用方向键\n上下左右滚动。\n\n示例移动 代理发行"));
        put(26, list(text("新游戏"), text("读取进度"), text("关于"), text("退出"), text("输入密码"), text("设定")));
        put(28, alloc(0, text("确定"), text("取消"), text("返回"), text("菜单"), 0, text("调查")));
        put(31, mapTable);

        put(12, text("左软键打开主菜单。\n\n物品：使用药草等。\n法术：选择施法者、\n法术和目标。\n状态：左右翻页，\n第二页可以更换装备。\n保存：记录进度。"));
        put(45, list(text("下一级"), text("生命"), text("法力"), text("力量"), text("速度"), text("魔力")));
        put(46, list(text("攻击"), text("防御")));
        int accessory = text("饰品");
        put(47, alloc(text("武器"), text("防具"), accessory, accessory));
        put(48, list(text("物品"), text("法术"), text("状态"), text("帮助"), text("保存"), text("标题")));
        put(50, list(text("生命"), text("法力"), text("力量"), text("速度"), text("魔力")));

        // items: name, price, effect (0x8000 usable, 0x4000 battle only, 0x2000 enemy side,
        // 0x1000 a whole side; kind 0x100 heal or weapon, 0x300 armour, 0x400 magic hit, 0x500
        // accessory), amount, animation, bonus
        put(9, alloc(0, 0, 0, 0, 0, 0,
                text("药草"), 2, 0x8101, 128, 2, 0,
                text("圣水"), 30, 0x9101, 32, 2, 0,
                text("火焰瓶"), 20, 0xe401, -20, 3, 0,
                text("铁剑"), 50, 0x100, 10, 0, 0,
                text("皮甲"), 40, 0x300, 6, 0, 0,
                text("护身符"), 60, 0x507, 32, 0, 0,
                text("钥匙"), 0, 0, 0, 0, 0));
        // spells: name, mp, effect (0x200 adds the status bits in its low nibble and 0x300
        // sub type 1 clears them, each when a roll is at most its chance nibble * 16 + 15),
        // amount, animation; 8 to 11 are the enemies'
        put(25, alloc(0, 0, 0, 0, 0,
                text("治疗"), 3, 0x101, 128, 2,
                text("群疗"), 6, 0x1101, 80, 2,
                text("火球"), 4, 0x6401, -16, 3,
                text("冰风暴"), 6, 0x7402, -8, 3,
                text("睡眠"), 3, 0x62f1, 0, 3,
                text("毒雾"), 4, 0x72f8, 0, 3,
                text("净化"), 2, 0x43f1, 0, 2,
                text("火花"), 0, 0x2401, 0, 3,
                text("麻痹"), 0, 0x22f2, 0, 3,
                text("毒牙"), 0, 0x22f8, 0, 3,
                text("寒气"), 0, 0x3402, 0, 3,
                text("雷击"), 5, 0x6403, -24, 3));
        // enemies: gold, exp, name, hp, frame and palette row, attack, speed, magic, element,
        // drop (item, chance), two spells (spell, threshold)
        put(14, alloc(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                8, 70, text("史莱姆"), 40, 17 | 5 << 8, 9, 4, 4, 2, HERB | 128 << 8, 8 | 64 << 8, 9 | 128 << 8,
                100, 80, names[7], 90, 18 | 11 << 8, 40, 12, 10, 1, 0, 10 | 64 << 8, 11 | 128 << 8));
        // element against resistance: fire (1) hurts ice (2) half again, and fire half as much
        int[] elements = new int[36];
        elements[1 * 6 + 2] = 64;
        elements[1 * 6 + 1] = -64;
        put(24, alloc(elements));
        // effects: type (its own number), life, x and y offsets, x and y motion, as bytes
        put(16, alloc(new int[6]));
        alloc(2 | 6 << 8, 4 | (-8 & 0xff) << 8, (-1 & 0xff) << 8);
        alloc(3 | 6 << 8, 4, 0);
        // animations: frame count and palette row, then the frames
        int heal = alloc(2 | 8 << 8, 19, 20);
        int fire = alloc(2 | 2 << 8, 19, 20);
        put(40, alloc(0, 0, heal, fire));
        put(33, alloc(0, 0, 0));
        put(49, alloc(text("攻击"), text("法术"), text("物品"), text("防御"), text("逃跑")));
        put(44, list(text("经验"), text("金钱")));
        put(43, list(text("数量"), text("金额")));
        put(27, list(text("买入"), text("卖出"), text("离开")));

        // What a new game restores and a save keeps: party list, inventory, flags, units and
        // their spell lists.
        int swordsman = text("剑士");
        int mage = text("法师");
        int state = top;
        put(11, alloc(0, 0, 0, 0));
        put(17, alloc(HERB | 95 << 8, 2 | 1 << 8, 3 | 2 << 8, 4 | 1 << 8, 5 | 1 << 8, 6 | 1 << 8, 7 | 1 << 8));
        top += 84 - 7;
        put(36, alloc(0, 0));
        int[] spells = {list(1, 2, 3, 4, 5, 6, 7, 12 | 2 << 8), list(1, 2, 3), list(), list(3)};
        // units: hp, mp, name, max hp, max mp, attack, speed, magic, class bits, exp high and
        // low, spell list, equipment
        put(8, alloc(45, 40, names[0], 60, 40, 14, 10, 6, 0, 0, 0, spells[0], 0, 0, 0, 0,
                30, 5, names[5], 40, 20, 8, 12, 12, 0, 0, 0, spells[1], 0, 0, 0, 0,
                80, 0, swordsman, 80, 0, 18, 8, 2, 0, 0, 0, spells[2], 0, 0, 0, 0,
                36, 30, mage, 36, 30, 6, 9, 16, 0, 0, 0, spells[3], 0, 0, 0, 0));
        put(23, alloc(1, state, top - state));
    }

    static int mapTable, villageFromForest, forestFromVillage;
    static int[] names;

    static void world() {
        String[] village = {
                "################",
                "#~~~~#.........#",
                "#~..~#.^^^.....#",
                "#~..~#.^^^.....#",
                "#~~~~#.........#",
                "######.........#",
                "#..............#",
                "#..............#",
                "#.....#.#.......",
                "#.....#.#......#",
                "#..............#",
                "#..............#",
                "#..............#",
                "################"};
        String[] villageTexts = {
                "\f2你好，年轻人。\n北方的\n\b2魔王\n\b1又出现了。\n请你多加小心。",
                "\f3能给我一个\n药草吗？",
                "\f3谢谢你！\n这下我的病能好了。",
                "\f3好吧，\n那我再忍一忍。",
                "\f3……",
                "\f3你没有药草啊。",
                "告示牌",
                "东边：森林\n西边：池塘\n\n村里禁止奔跑。",
                "\f6等一等！\n我叫小玲，\n带上我一起去吧。\n这两个药草给你。"};
        names = new int[]{text("勇者"), text("村长"), text("老人"), text("小狗"), text("风车"), text("小玲"), text("商人"), text("狼王"), text("隐士")};
        int start = villageActors(names, 2, 7, 2);
        villageFromForest = villageActors(names, 14, 8, 3);
        int villageTriggers = top;
        alloc(3);
        trigger(15, 8, 15, 8, 0, 0, "to forest");
        trigger(10, 6, 10, 6, 0, 1, "sign");
        trigger(11, 10, 13, 10, 0, 0, "girl");

        String[] forest = {
                "##########",
                "#........#",
                "#........#",
                ".........#",
                "#........#",
                "#........#",
                "##########"};
        String[] forestTexts = {
                "\f2想过去，\n先打败我！",
                "\f2你很强，\n过去吧。",
                "\f3旅程到此结束。\n小玲该回家了。\n记下密码，\n下次再继续吧。"};
        forestFromVillage = top;
        alloc(3);
        actor(1, names[0], 4, 0, 1, 3, null);
        actor(11, names[7], 2, 1, 1, 2, "guardian");
        actor(9, names[8], 1, 1, 1, 4, "hermit");
        int forestTriggers = top;
        alloc(1);
        trigger(0, 3, 0, 3, 0, 0, "to village");
        // slimes only, a check in 48 of 256 frames while the player walks
        int encounters = alloc(48 | 1 << 8, 1 | 255 << 8);

        int villageName = text("村庄");
        int forestName = text("森林");
        mapTable = top;
        addMap(villageName, village, villageTexts, start, villageTriggers, 0);
        addMap(forestName, forest, forestTexts, forestFromVillage, forestTriggers, encounters);
    }

    // the village's actors, with the player on the given tile facing dir
    static int villageActors(int[] names, int col, int row, int dir) {
        int at = alloc(7);
        actor(1, names[0], dir, 0, col, row, null);
        actor(2, names[1], 2, 1, 4, 6, "chief");
        actor(3, names[2], 2, 1, 4, 11, "elder");
        actor(4, names[3], 2, 2, 2, 2, null);
        actor(5, names[4], 2, 6, 12, 2, null);
        actor(6, names[5], 3, 0, 14, 12, null);
        actor(7, names[6], 2, 1, 13, 4, "shop");
        return at;
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        art();
        world();
        content();
        mapFiles();
        write("s", scriptFile());
    }
}
