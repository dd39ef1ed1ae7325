import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Build step, not part of the MIDlet: packs the plain-text sources of src/main/res into the
 * /resource.bin that CCanvas reads, and writes the placeholder images (/rNNNN.png) and sounds.
 * Usage: java Pack.java RES_DIR Resource.java OUT_DIR
 */
public final class Pack
{
	static final int LENGTH_RES = 0x60;
	static final int FIRST_TEXT = 63;
	static final int FIRST_LEVEL = 68;
	static final int FIRST_SOUND = 88;
	static final int RES_ABSENT = 1 << 1;
	// The language files in localisation order (Resource.LOCALISATION_*).
	static final String[] LANGUAGES = { "en", "fr", "de", "es", "it" };
	// Lines that help_paint's icon_start needs in buildings_you_can_lay, per language.
	static final int[][] BUILDINGS_LINES = { { 27, 29 }, { 31, 33 }, { 27, 29 }, { 29, 31 }, { 25, 27 } };
	// Map characters and the tile each stands for; A and B mark a worm of side one and two on sky.
	static final String TILE_CHARS = ".=#X~";
	static final int TILE_FOUNDATIONS = 10;
	static final int LEVEL_MAP_OFFSET = 44;

	/**
	 * Placeholder anims 0..62: frame width, frame height, frames across, rows, colour. Building
	 * and tile groups are tinted per scheme.
	 */
	static final int[][] ANIMS = {
		{ 120, 40, 1, 1, 0xC08040 }, { 100, 50, 1, 1, 0x3060A0 }, { 100, 50, 1, 1, 0xE0E0E0 },
		{ 8, 6, 2, 1, 0xFFFFFF }, { 64, 8, 1, 1, 0x202020 }, { 9, 9, 1, 1, 0xFF2020 },
		{ 12, 12, 1, 1, 0x9A6A30 }, { 12, 16, 6, 2, 0xF0A0B0 }, { 12, 16, 5, 2, 0xF090A0 },
		{ 16, 16, 1, 2, 0xF0A0B0 }, { 16, 16, 1, 2, 0xF0A0B0 }, { 16, 16, 1, 2, 0xF0A0B0 },
		{ 8, 8, 1, 1, 0xE0E0E0 }, { 8, 8, 1, 1, 0x406020 }, { 4, 4, 1, 1, 0x406020 },
		{ 6, 6, 1, 1, 0x205020 }, { 8, 10, 1, 1, 0xF8F8F8 }, { 6, 6, 1, 1, 0x303030 },
		{ 6, 8, 1, 1, 0xE02010 }, { 8, 8, 1, 1, 0xF0E040 }, { 5, 5, 1, 1, 0xF0E040 },
		{ 8, 8, 1, 1, 0xF0D000 }, { 10, 8, 1, 2, 0xB0B0C0 }, { 12, 12, 1, 1, 0x808080 },
		{ 12, 4, 1, 1, 0x6A4A20 },
		{ 24, 24, 1, 1, 0x404878 }, { 24, 24, 1, 1, 0x404878 }, { 24, 24, 1, 1, 0x404878 },
		{ 24, 24, 1, 1, 0x404878 }, { 24, 24, 1, 1, 0x505890 }, { 24, 24, 1, 1, 0x404878 },
		{ 24, 24, 1, 1, 0x404878 }, { 24, 24, 1, 1, 0x404878 }, { 24, 24, 1, 1, 0x404878 },
		{ 16, 16, 1, 1, -1 }, { 16, 16, 1, 1, 0x80000000 }, { 16, 16, 16, 1, 0xD0C040 },
		{ 16, 16, 5, 1, 0xC09060 }, { 16, 16, 5, 1, 0xD0B070 }, { 16, 16, 5, 1, 0xE0E0D0 }, { 16, 16, 5, 1, 0x909090 },
		{ 16, 48, 1, 1, 0xA04030 }, { 16, 48, 1, 1, 0xC8A860 }, { 16, 48, 1, 1, 0xE8E8E0 }, { 16, 48, 1, 1, 0x808080 },
		{ 32, 48, 1, 1, 0xA04030 }, { 32, 48, 1, 1, 0xC8A860 }, { 32, 48, 1, 1, 0xE8E8E0 }, { 32, 48, 1, 1, 0x808080 },
		{ 48, 64, 1, 1, 0xA04030 }, { 48, 64, 1, 1, 0xC8A860 }, { 48, 64, 1, 1, 0xE8E8E0 }, { 48, 64, 1, 1, 0x808080 },
		{ 32, 32, 1, 1, 0x903828 }, { 32, 32, 1, 1, 0xB89850 }, { 32, 32, 1, 1, 0xD8D8D0 }, { 32, 32, 1, 1, 0x707070 },
		{ 10, 10, 5, 1, 0xE03030 }, { 12, 12, 2, 1, 0x20C020 },
		{ 16, 16, 1, 11, 0 }, { 16, 16, 1, 11, 1 }, { 16, 16, 1, 11, 2 }, { 16, 16, 1, 11, 3 },
	};
	static final int FIRST_TILES = 59;
	// Tile colours 0..10: sky, grass, earth, rock, water, five unused, foundations.
	static final int[] TILE_COLOURS = { 0x88C8F8, 0x38A038, 0x8B5A2B, 0x707070, 0x2050D0,
		0x88C8F8, 0x88C8F8, 0x88C8F8, 0x88C8F8, 0x88C8F8, 0xB0A080 };

	public static void main(String[] args) throws IOException
	{
		File res = new File(args[0]);
		File out = new File(args[2]);
		out.mkdirs();
		byte[][] entries = new byte[LENGTH_RES][];

		// ANIMS must keep exactly FIRST_TEXT (63) rows: more would be overwritten by the texts,
		// fewer would leave absent ids among the images.
		for (int id = 0; id < ANIMS.length; id++)
		{
			// An anim entry holds only the flags byte, frames across and rows; its pixels go to
			// the png.
			entries[id] = new byte[] { 0, (byte)ANIMS[id][2], (byte)ANIMS[id][3] };
			ImageIO.write(image(id), "png", new File(out, name("r", id, ".png")));
		}

		List<String> names = textNames(new File(args[1]));
		for (int l = 0; l < LANGUAGES.length; l++)
		{
			entries[FIRST_TEXT + l] = flagged(stringTable(new File(res, "text/" + LANGUAGES[l] + ".txt"), names, l));
		}
		// Twenty levels fill ids 68..87, five per scheme in scheme order, since Ingame loads
		// level_01 + scheme * 5 + level.
		for (int level = 0; level < 20; level++)
		{
			entries[FIRST_LEVEL + level] = flagged(level(new File(res, String.format("levels/level_%02d.txt", level + 1))));
		}
		for (int s = 0; s < 5; s++)
		{
			// Notes 60, 64, 68, 72 and 76.
			entries[FIRST_SOUND + s] = flagged(midi(60 + s * 4));
		}
		// Ids no loop filled, 93..95 here, get just the absent flag so every id still has an
		// entry.
		for (int id = 0; id < LENGTH_RES; id++)
		{
			if (entries[id] == null)
			{
				entries[id] = new byte[] { RES_ABSENT };
			}
		}

		// Index of LENGTH_RES + 1 little-endian absolute offsets, then the entries.
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		// The first entry starts just past the index of (96 + 1) words, at byte 194.
		int offset = (LENGTH_RES + 1) * 2;
		// One more offset than entries, so each entry's length is the next offset minus its own,
		// and the last offset is the file's end.
		for (int id = 0; id <= LENGTH_RES; id++)
		{
			word(bin, offset);
			if (id < LENGTH_RES)
			{
				offset += entries[id].length;
			}
		}
		// Offsets are written as 16-bit words, so the final offset, the file length, has to fit in
		// one.
		if (offset > 0xFFFF)
		{
			throw new IllegalStateException("resource.bin is over 64 KB: " + offset);
		}
		for (int id = 0; id < LENGTH_RES; id++)
		{
			bin.write(entries[id]);
		}
		Files.write(new File(out, "resource.bin").toPath(), bin.toByteArray());
	}

	static String name(String prefix, int id, String suffix)
	{
		// Four octal digits of the id, so id 59 (0o73) names r0073.png; ids above 4095 would lose
		// their high bits.
		return prefix + ((id >> 9) & 7) + ((id >> 6) & 7) + ((id >> 3) & 7) + (id & 7) + suffix;
	}

	/**
	 * Byte 0 of every entry is its flags byte, left 0 here; absent entries carry RES_ABSENT in it.
	 */
	static byte[] flagged(byte[] data)
	{
		byte[] entry = new byte[data.length + 1];
		System.arraycopy(data, 0, entry, 1, data.length);
		return entry;
	}

	static void word(ByteArrayOutputStream out, int w)
	{
		out.write(w & 0xFF);
		out.write((w >> 8) & 0xFF);
	}

	/**
	 * A flat colour per frame, shifted frame by frame so frames tell apart. Colour -1 is
	 * an outline (the menu selection); an alpha in the colour keeps it (the menu mask).
	 */
	static BufferedImage image(int id)
	{
		int[] a = ANIMS[id];
		int w = a[0], h = a[1];
		BufferedImage img = new BufferedImage(w * a[2], h * a[3], BufferedImage.TYPE_INT_ARGB);
		for (int fy = 0; fy < a[3]; fy++)
		{
			for (int fx = 0; fx < a[2]; fx++)
			{
				// Tile anims (59..62) have one row per tile 0..10, coloured from TILE_COLOURS and
				// XORed by a multiple of the scheme number in a[4], so scheme 0 keeps the plain
				// colours. The opaque alpha skips the per-frame shift below.
				int colour = (id >= FIRST_TILES) ? 0xFF000000 | (TILE_COLOURS[fy] ^ (a[4] * 0x100810)) : a[4];
				// Only colours with no alpha byte are shifted per frame, so -1 and the 0x80000000
				// mask stay as given.
				if (colour != -1 && (colour >>> 24) == 0)
				{
					colour = 0xFF000000 | (colour ^ ((fx + fy * 3) * 0x081018));
				}
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++)
					{
						boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
						// Colour -1 draws a one-pixel yellow border around a transparent frame.
						img.setRGB(fx * w + x, fy * h + y, (colour != -1) ? colour : (edge ? 0xFFFFFF00 : 0));
					}
				}
			}
		}
		return img;
	}

	/**
	 * The text ids of Resource.java in order: each one that is the previous + 0x2000.
	 */
	static List<String> textNames(File resource) throws IOException
	{
		List<String> names = new ArrayList<String>();
		// Only declarations of exactly this form are found, and their order in the file gives each
		// text's index in the table.
		Matcher m = Pattern.compile("int (\\w+) = \\w+ \\+ 0x2000;").matcher(new String(Files.readAllBytes(resource.toPath()), StandardCharsets.US_ASCII));
		while (m.find())
		{
			names.add(m.group(1));
		}
		return names;
	}

	/**
	 * A multi-string entry: one more 16-bit offset than strings, into the entry's own data.
	 */
	static byte[] stringTable(File file, List<String> names, int language) throws IOException
	{
		Map<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
		StringBuilder cur = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII))
		{
			if (line.startsWith("# "))
			{
				continue;
			}
			if (line.startsWith("["))
			{
				cur = new StringBuilder();
				// A repeated [name] replaces the earlier text.
				texts.put(line.substring(1, line.indexOf(']')), cur);
			}
			else
			{
				// Lines of one text are joined with newlines. Empty lines before the first
				// non-empty one leave the text empty, so they are dropped.
				cur.append(cur.length() == 0 ? "" : "\n").append(line);
			}
		}
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		int[] offsets = new int[names.size() + 1];
		for (int n = 0; n < names.size(); n++)
		{
			StringBuilder text = texts.get(names.get(n));
			if (text == null)
			{
				throw new IllegalStateException(file + " has no [" + names.get(n) + "]");
			}
			offsets[n] = strings.size();
			strings.write(text.toString().getBytes(StandardCharsets.US_ASCII));
		}
		offsets[names.size()] = strings.size();
		// The -1 limit keeps trailing empty lines in the count, which must be one of the
		// language's two BUILDINGS_LINES values.
		int lines = texts.get("buildings_you_can_lay").toString().split("\n", -1).length;
		if (lines != BUILDINGS_LINES[language][0] && lines != BUILDINGS_LINES[language][1])
		{
			throw new IllegalStateException(file + ": buildings_you_can_lay has " + lines + " lines");
		}
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (int n = 0; n < offsets.length; n++)
		{
			// Offsets count from the start of the entry's data, past its own table. With three
			// names the four words take 8 bytes and the first string starts at 8.
			word(table, offsets[n] + offsets.length * 2);
		}
		table.write(strings.toByteArray());
		return table.toByteArray();
	}

	/**
	 * Level layout: byte 0 worms a side, 1 width, 2 height, then from byte 3 the cells (column,
	 * row) of side one's worms and of side two's, the map from LEVEL_MAP_OFFSET, a byte a cell.
	 */
	static byte[] level(File file) throws IOException
	{
		List<String> rows = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII))
		{
			if (!line.startsWith("# "))
			{
				rows.add(line);
			}
		}
		// The width comes from the first row, and width and height are stored as one byte each.
		int w = rows.get(0).length(), h = rows.size();
		byte[] data = new byte[LEVEL_MAP_OFFSET + w * h];
		data[1] = (byte)w;
		data[2] = (byte)h;
		ByteArrayOutputStream[] worms = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				char c = rows.get(y).charAt(x);
				// A is side one and B side two; the cell itself becomes sky.
				int side = "AB".indexOf(c);
				if (side >= 0)
				{
					// Cells are scanned row by row, so each side's worms are listed top to bottom,
					// then left to right.
					worms[side].write(x);
					worms[side].write(y);
					c = '.';
				}
				// 'F' is foundations; any character not in TILE_CHARS is stored as -1.
				data[LEVEL_MAP_OFFSET + y * w + x] = (byte)(c == 'F' ? TILE_FOUNDATIONS : TILE_CHARS.indexOf(c));
			}
		}
		data[0] = (byte)(worms[0].size() / 2);
		// A side's worm bytes are two per worm, and both sides must fit between byte 3 and
		// LEVEL_MAP_OFFSET: 3 + 2 * 20 <= 44, so at most ten worms a side.
		if (worms[0].size() != worms[1].size() || 3 + worms[0].size() * 2 > LEVEL_MAP_OFFSET)
		{
			throw new IllegalStateException(file + ": both sides need the same number of worms");
		}
		System.arraycopy(worms[0].toByteArray(), 0, data, 3, worms[0].size());
		System.arraycopy(worms[1].toByteArray(), 0, data, 3 + worms[0].size(), worms[1].size());
		return data;
	}

	/**
	 * A placeholder sound: a standard MIDI file of one short note.
	 */
	static byte[] midi(int note)
	{
		byte[] track = { 0, (byte)0x90, (byte)note, 0x60, 0x30, (byte)0x80, (byte)note, 0x40, 0, (byte)0xFF, 0x2F, 0 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The track length goes only into the header's last byte, so the track has to stay under
		// 256 bytes.
		out.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0, (byte)track.length }, 0, 22);
		out.write(track, 0, track.length);
		return out.toByteArray();
	}
}
