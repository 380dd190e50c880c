/*
 * Reads the case text into named section files whose elements are lists of strings or bytes, and
 * derives the person, question and location sections from its location and person directives. It
 * then checks sizes and characters and writes every section, a bitmap font, image packs, flat PNGs
 * and a silent MIDI file into the output folder. The static files map is shared: parse and
 * buildSteps fill it, check reads it, and writeFont adds the font sections before main writes them
 * all. writeFont also sets advances, which fits needs, so main's call order must be kept.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the section files of data/case.txt in
 * ResourceStore.readSection's format, the font (/fd, /fi) rendered from a font of the JDK, the
 * image packs in ImageLoader's format, flat placeholder PNGs and a silent MIDI file.
 * Run from the project folder: java data/DataGen.java
 */
public class DataGen {

	/**
	 * The printable ASCII characters from space to tilde, 95 in all. A character's position here
	 * is its index in advances and the order of its cell in the font strip.
	 */
	static final String GLYPHS;
	static {
		StringBuilder sb = new StringBuilder();
		for (char c = 32; c < 127; c++)
			sb.append(c);
		GLYPHS = sb.toString();
	}

	// One section file: its elements, each a List<String> or a List<Integer> (bytes)
	static final Map<String, List<List<Object>>> files = new LinkedHashMap<>();

	/**
	 * Filled by parse in file order; buildSteps gives the people consecutive slot numbers in this
	 * same order.
	 */
	static final List<Location> locations = new ArrayList<>();

	/**
	 * A location directive: place holds the numbers of its data line, of which buildSteps reads
	 * kind, x, y, mode and check, and writeArt reads kind.
	 */
	static class Location {
		String name;
		Map<String, Integer> place;
		List<Person> persons = new ArrayList<>();
	}

	/**
	 * A person directive. slot holds the numbers of its slot line, and texts holds every other
	 * line keyed by its first word. groups holds each group's question and answer pairs, whose
	 * answer stays null until a later line sets it.
	 */
	static class Person {
		String name;
		Map<String, Integer> slot;
		Map<String, String> texts = new LinkedHashMap<>();
		List<List<String[]>> groups = new ArrayList<>();
	}

	static File out;
	/**
	 * Glyph advances in pixels, indexed as GLYPHS; set by writeFont, so fits can run only after
	 * it.
	 */
	static byte[] advances;

	/**
	 * The first argument is the case file and the second the output folder. check throws before
	 * anything is written, and writeFont runs before the loop so fd and fi are written with the
	 * parsed sections.
	 */
	public static void main(String[] args) throws Exception {
		out = new File(args.length > 1 ? args[1] : "src/main/resources");
		out.mkdirs();
		parse(new File(args.length > 0 ? args[0] : "data/case.txt"));
		buildSteps();
		check();
		writeFont();
		for (Map.Entry<String, List<List<Object>>> f : files.entrySet())
			writeSection(f.getKey(), f.getValue());
		writeArt();
		writeMidi();
	}

	/**
	 * A line beginning with two equals signs and a space opens a directive and sets the mode;
	 * other non-empty lines not starting with a hash are data for the latest directive. A strings
	 * or bytes element joins the newest file, so a file directive must come first, as a location
	 * must precede a person and a person a group. Data lines in file mode, or before any
	 * directive, match no case and are dropped.
	 */
	static void parse(File file) throws IOException {
		List<Object> element = null;
		Location location = null;
		Person person = null;
		List<String[]> group = null;
		String mode = "";
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("== ")) {
				String[] d = line.substring(3).split(" ", 2);
				mode = d[0];
				switch (mode) {
					case "file":
						files.put(d[1], new ArrayList<>());
						break;
					case "strings":
					case "bytes":
						element = new ArrayList<>();
						files.get(last(files)).add(element);
						break;
					case "location":
						location = new Location();
						location.name = d[1];
						locations.add(location);
						break;
					case "person":
						person = new Person();
						person.name = d[1];
						location.persons.add(person);
						break;
					case "group":
						group = new ArrayList<>();
						person.groups.add(group);
						break;
					default:
						throw new IllegalArgumentException("unknown directive: " + line);
				}
				continue;
			}
			// The key is the first word and kv[1] the rest; a person or group line with no space
			// fails at kv[1].
			String[] kv = line.split(" ", 2);
			switch (mode) {
				case "strings":
					// The whole line is one string, spaces kept, with each backslash-n pair turned
					// into a line break.
					element.add(line.replace("\\n", "\n"));
					break;
				case "bytes":
					for (String n : line.trim().split("\\s+"))
						element.add(Integer.valueOf(n));
					break;
				case "location":
					// A second data line under one location replaces the numbers of the first.
					location.place = numbers(kv[1]);
					break;
				case "person":
					if (kv[0].equals("slot"))
						person.slot = numbers(kv[1]);
					else
						person.texts.put(kv[0], kv[1]);
					break;
				case "group":
					// A q line opens a pair. Any other line sets or replaces the answer of the
					// last pair, and such a line before the first q fails at index -1.
					if (kv[0].equals("q"))
						group.add(new String[] { kv[1], null });
					else
						group.get(group.size() - 1)[1] = kv[1];
					break;
			}
		}
	}

	/**
	 * The map keeps insertion order, so the last key seen is the newest file; an empty map gives
	 * null.
	 */
	static String last(Map<String, ?> map) {
		String key = null;
		for (String k : map.keySet())
			key = k;
		return key;
	}

	/**
	 * Turns "kind=2 x=10" into kind 2, then x 10; a token without an equals sign, or with a
	 * non-integer value, throws.
	 */
	static Map<String, Integer> numbers(String s) {
		Map<String, Integer> m = new LinkedHashMap<>();
		for (String p : s.trim().split("\\s+")) {
			String[] kv = p.split("=");
			m.put(kv[0], Integer.valueOf(kv[1]));
		}
		return m;
	}

	/** /conf, /lp and /qa, in the order ResourceStore.buildConfigs and populateEntries read them. */
	static void buildSteps() {
		// Per person, slotHeaders gets icon, picture, enabled, the group count, each group's size,
		// the first question's index, flags and states. groupHeaders gets six numbers per
		// location. assign gets each location's person count followed by their slot numbers, so
		// locations of 2 and 1 people give 2, 0, 1, 1, 2.
		List<Object> slotHeaders = new ArrayList<>(), groupHeaders = new ArrayList<>(), assign = new ArrayList<>();
		List<Object> slotTexts = new ArrayList<>(), names = new ArrayList<>();
		List<Object> questions = new ArrayList<>(), answers = new ArrayList<>();
		int slot = 0;
		for (Location l : locations) {
			Map<String, Integer> p = l.place;
			add(groupHeaders, p.get("kind"), p.get("x"), p.get("y"), 0, p.get("mode"), p.get("check"));
			names.add(l.name);
			assign.add(l.persons.size());
			for (Person person : l.persons) {
				assign.add(slot++);
				Map<String, Integer> s = person.slot;
				add(slotHeaders, s.get("icon"), s.get("picture"), s.get("enabled"), person.groups.size());
				for (List<String[]> g : person.groups) {
					if (g.isEmpty())
						throw new IllegalStateException(person.name + ": a state group without questions");
					slotHeaders.add(g.size());
				}
				// questions.size() is this person's first question index. Element bytes go out
				// through writeByte, which keeps only the low 8 bits, so the index must fit a
				// signed byte.
				if (questions.size() > 127)
					throw new IllegalStateException(person.name + ": first question index past 127");
				add(slotHeaders, questions.size(), s.get("flags"), s.get("states"));
				slotTexts.add(person.name);
				// Each person adds six strings, the name and these five, which check relies on
				// with its count of 19 times 6.
				for (String key : new String[] { "text", "caption", "hint", "description", "iconPath" })
					slotTexts.add(require(person.texts.get(key), person.name + " " + key));
				for (List<String[]> g : person.groups)
					for (String[] qa : g) {
						questions.add(qa[0]);
						answers.add(require(qa[1], person.name + ": answer to " + qa[0]));
					}
			}
		}
		files.put("conf", list(slotHeaders, groupHeaders, assign));
		files.put("lp", list(slotTexts, names));
		files.put("qa", list(questions, answers));
	}

	/**
	 * A key absent from a place or slot line adds null here, which fails only when writeSection
	 * unboxes it.
	 */
	static void add(List<Object> l, Object... values) {
		for (Object v : values)
			l.add(v);
	}

	static String require(String s, String what) {
		if (s == null)
			throw new IllegalStateException("missing: " + what);
		return s;
	}

	/**
	 * Copies the elements into a resizable list whose order is the element order in the written
	 * section.
	 */
	@SafeVarargs
	static List<List<Object>> list(List<Object>... elements) {
		return new ArrayList<>(java.util.Arrays.asList(elements));
	}

	/** The counts the code relies on, and no empty or unprintable text. */
	static void check() {
		// An absent section or element fails here with a null or index exception rather than this
		// method's message.
		expect("main", 0, 78);
		expect("main", 1, 14);
		expect("main", 2, 13);
		expect("main", 3, 3);
		expect("gt", 0, 21);
		expect("gt", 1, 21);
		expect("intro", 0, 13);
		expect("lp", 1, 12);
		expect("lp", 0, 19 * 6);
		// fs element 0 needs one entry per pair of entries in main element 5, so an odd size
		// rounds down.
		expect("fs", 0, files.get("main").get(5).size() / 2);
		if (files.get("mp").get(0).size() < 16 || files.get("mp").get(0).size() % 4 != 0)
			throw new IllegalStateException("/mp needs at least 4 records of 4 strings");
		// Covers every section present so far, conf, lp and qa included; fd and fi are added later
		// by writeFont.
		for (Map.Entry<String, List<List<Object>>> f : files.entrySet())
			for (List<Object> e : f.getValue())
				for (Object o : e)
					if (o instanceof String) {
						String s = (String) o;
						if (s.isEmpty())
							throw new IllegalStateException("/" + f.getKey() + ": empty text");
						for (char c : s.toCharArray())
							if (c != '\n' && GLYPHS.indexOf(c) < 0)
								throw new IllegalStateException("/" + f.getKey() + ": no glyph for '" + c + "' in " + s);
					}
	}

	static void expect(String file, int element, int count) {
		int n = files.get(file).get(element).size();
		if (n != count)
			throw new IllegalStateException("/" + file + " [" + element + "] has " + n + " entries, not " + count);
	}

	/**
	 * One byte gives the element count. Each element then has an int entry count, a type byte (0
	 * for strings, 1 for bytes) and its entries: strings in writeUTF's two-byte-length form,
	 * numbers as one byte each. A file with one element holding "ab" gives 01 00 00 00 01 00 00 02
	 * 61 62.
	 */
	static void writeSection(String name, List<List<Object>> elements) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeByte(elements.size());
		for (List<Object> e : elements) {
			// The first entry decides the type, so an empty element is written as strings with a
			// count of 0.
			boolean strings = e.isEmpty() || e.get(0) instanceof String;
			dos.writeInt(e.size());
			dos.writeByte(strings ? 0 : 1);
			for (Object o : e) {
				if (strings)
					dos.writeUTF((String) o);
				else
					dos.writeByte((Integer) o);
			}
		}
		write(name, bytes.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(new File(out, name))) {
			fos.write(data);
		}
	}

	/** /fd: glyph advances and characters; /fi: the glyph strip and the palettes of sizes 2, 3. */
	static void writeFont() throws IOException {
		// Measures each glyph's advance and draws all glyphs side by side into one strip as tall
		// as ascent plus descent. The strip is then packed at 1 bit a pixel into the font pack.
		Font font = new Font("DejaVu Sans", Font.PLAIN, 9);
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = probe.getFontMetrics(font);
		advances = new byte[GLYPHS.length()];
		int width = 0;
		for (int i = 0; i < advances.length; i++) {
			advances[i] = (byte) fm.charWidth(GLYPHS.charAt(i));
			width += advances[i];
		}
		int height = fm.getAscent() + fm.getDescent();
		BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = strip.createGraphics();
		// Without antialiasing each pixel is either white or black, so the threshold below meets
		// no grey.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		for (int i = 0, x = 0; i < advances.length; x += advances[i++]) {
			// each glyph stays in its own cell, or an overhang shows beside its neighbour
			g.setClip(x, 0, advances[i], height);
			g.drawString(GLYPHS.substring(i, i + 1), x, fm.getAscent());
		}

		// 1 bit a pixel: index 0 is the (transparent) ground, index 1 the text
		byte[][] rows = new byte[height][(width + 7) / 8];
		// Pixels are packed most significant bit first, so x 10 goes into byte 1 as mask 0x20; a
		// bright blue channel marks text.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if ((strip.getRGB(x, y) & 0xff) > 127)
					rows[y][x >> 3] |= 0x80 >> (x & 7);

		List<Object> widths = new ArrayList<>();
		for (byte b : advances)
			widths.add((int) b);
		List<Object> chars = new ArrayList<>();
		chars.add(GLYPHS);
		// fd has two elements: the advances as numbers and GLYPHS as one string.
		files.put("fd", list(widths, chars));

		// size 1: light text on dark blue; size 2: dark text on light boxes; size 3: grey on blue
		byte[] pack = pack(new int[] { 0x334466, 0xFFFFFF }, 1,
				new Object[] { tile(width, height, rows, new byte[] { 0 }) });
		// Element 0 is the strip's pack with its own palette; elements 1 and 2 are bare six-byte
		// palettes of two colours each.
		List<List<Object>> fi = new ArrayList<>();
		fi.add(bytes(pack));
		fi.add(bytes(palette(new int[] { 0xEEEEEE, 0x111111 })));
		fi.add(bytes(palette(new int[] { 0x334466, 0xBBBBCC })));
		files.put("fi", fi);

		// Runs only once advances is filled; both hlp elements must hold strings.
		for (String line : files.get("hlp").get(0).toArray(new String[0]))
			fits(line);
		for (String line : files.get("hlp").get(1).toArray(new String[0]))
			fits(line);
	}

	/** Help lines are drawn as they are, 110 pixels wide. */
	static void fits(String line) {
		// Sums the advances of the line's characters; a character outside GLYPHS, a newline
		// included, gives index -1 and an exception. A width of exactly 110 still passes.
		int w = 0;
		for (char c : line.toCharArray())
			w += advances[GLYPHS.indexOf(c)];
		if (w > 110)
			throw new IllegalStateException("help line wider than 110 pixels: " + line);
	}

	/**
	 * Values keep Java's sign, so 0xFF becomes -1; writeByte writes it back as 0xFF.
	 */
	static List<Object> bytes(byte[] data) {
		List<Object> l = new ArrayList<>();
		for (byte b : data)
			l.add((int) b);
		return l;
	}

	/**
	 * Three bytes per colour, red, green, blue: 0x334466 gives 0x33, 0x44, 0x66.
	 */
	static byte[] palette(int[] colours) {
		byte[] p = new byte[colours.length * 3];
		for (int i = 0; i < colours.length; i++) {
			p[i * 3] = (byte) (colours[i] >> 16);
			p[i * 3 + 1] = (byte) (colours[i] >> 8);
			p[i * 3 + 2] = (byte) colours[i];
		}
		return p;
	}

	/** A tile: width, height, rows of packed pixels, tRNS bytes. */
	static Object[] tile(int w, int h, byte[][] rows, byte[] trns) {
		return new Object[] { w, h, rows, trns };
	}

	/** A flat tile of one palette index. */
	static Object[] flat(int w, int h, int index, int depth) {
		byte[][] rows = new byte[h][(w * depth + 7) / 8];
		int perByte = 8 / depth;
		int b = 0;
		for (int i = 0; i < perByte; i++)
			b = (b << depth) | index;
		for (byte[] row : rows)
			java.util.Arrays.fill(row, (byte) b);
		return tile(w, h, rows, new byte[0]);
	}

	/** An image pack in ImageLoader.loadImages' format. */
	static byte[] pack(int[] colours, int depth, Object[] tiles) throws IOException {
		// 12 colours at depth 4 pass, since 16 slots hold them; 3 colours at depth 1 fail.
		if (colours.length > 1 << depth)
			throw new IllegalStateException("palette larger than 2^" + depth);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		byte[] palette = palette(colours);
		dos.writeShort(palette.length);
		dos.write(palette);
		dos.writeByte(tiles.length);
		for (Object o : tiles) {
			Object[] t = (Object[]) o;
			byte[] trns = (byte[]) t[3];
			dos.writeByte(depth);
			dos.writeByte(trns.length);
			dos.write(trns);
			dos.writeShort((Integer) t[0]);
			dos.writeShort((Integer) t[1]);
			// The try block closes the deflater, which finishes the stream, before z.size() is
			// read; read earlier, the size would lack the end of the data.
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9))) {
				for (byte[] row : (byte[][]) t[2]) {
					dz.write(0); // filter: none
					dz.write(row);
				}
			}
			dos.writeShort(z.size());
			dos.write(z.toByteArray());
		}
		return bytes.toByteArray();
	}

	static void png(String name, int w, int h, int colour) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "png", new File(out, name + ".png"));
	}

	/** Blank placeholders, one flat colour each, in the sizes the drawing code assumes. */
	static void writeArt() throws IOException {
		png("dsp", 100, 60, 0x334466);
		png("sp", 132, 176, 0x556677);
		png("bm", 132, 12, 0x223344);
		png("m", 120, 129, 0x667755);
		png("ch", 32 * 19, 33, 0x997755);
		// One backdrop per location kind, each kind adding 0x0a to red and green, so kind 2 gives
		// 0x586966. Locations sharing a kind rewrite the same file.
		for (Location l : locations)
			png("b" + l.place.get("kind"), 80, 38, 0x445566 + 0x0a0a00 * l.place.get("kind"));

		write("pr.img", pack(new int[] { 0x223344 }, 1, new Object[] { flat(100, 60, 0, 1) }));

		// c.img: scroll-bar ends, map cursor, not-done mark, spot, answer mark, topic icon,
		// option icons, special topic rows, pop-up icon, evidence icons, side tile
		int[] colours = { 0x999999, 0xCC3333, 0xEECC00, 0xFFFFFF, 0x33AA33, 0x6688AA, 0x3366CC,
				0xAA6633, 0x777777, 0x111111, 0x88AA88, 0x443322 };
		// Width, height and palette index of each of the 16 tiles, in the order listed above. Tile
		// 2, 11 pixels of index 1, is the map cursor that ImageLoaderTest checks.
		int[][] c = { { 3, 3, 0 }, { 3, 3, 0 }, { 11, 11, 1 }, { 5, 5, 2 }, { 9, 9, 3 }, { 9, 5, 4 },
				{ 15, 15, 5 }, { 15, 15, 6 }, { 15, 15, 6 }, { 15, 15, 7 }, { 15, 15, 8 },
				{ 15, 15, 10 }, { 12, 12, 9 }, { 15, 15, 4 }, { 15, 15, 8 }, { 22, 16, 11 } };
		Object[] tiles = new Object[c.length];
		for (int i = 0; i < c.length; i++)
			tiles[i] = flat(c[i][0], c[i][1], c[i][2], 4);
		write("c.img", pack(colours, 4, tiles));

		// Five 15-pixel tiles, tile i in palette colour i.
		tiles = new Object[5];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = flat(15, 15, i, 4);
		write("pda.img", pack(new int[] { 0x667755, 0xAA6633, 0x6688AA, 0x997755, 0x3366CC }, 4, tiles));
	}

	/** A valid MIDI file of one silent track. */
	static void writeMidi() throws IOException {
		// A header chunk of length 6 gives format 0, one track and 96 ticks a quarter note. A
		// four-byte track follows, holding only the end-of-track event at delta 0.
		write("s.mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });
	}
}
