/*
 * Compiles the text sources under data into binary resource files. main feeds every line, file by
 * file in name order, to line(), which appends bytes to the current output file's buffer while
 * tracking entry offsets, named numbers and a text table shared by all files. Entry lengths stay
 * open until close() seals them at the next file, entry or index line, and once more after the
 * last source. Only then are the buffers written out.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's binary data files from the readable sources in data/*.txt (read in name order).
 * Run from the project root: java tools/DataGen.java
 *
 * Source lines ('#' starts a comment):
 *   file NAME          following values go to src/main/resources/NAME
 *   entry [LABEL]      starts an indexed record of the current file (see idx.all)
 *   def NAME VALUE     a named number, usable as a value below
 *   b|s|i|l V...       bytes, shorts, ints, longs; a value may be NAME, 0x.., or V*N for N copies
 *   z V...             booleans (true/false or 1/0)
 *   u "text"...        modified UTF-8 strings (DataOutputStream.writeUTF)
 *   repeat N VAR ... end  the enclosed lines N times, with VAR = 0 .. N-1 (blocks may nest)
 *   t ID "text"        defines text ID (for the strings directive)
 *   strings N "PFX"    a text table: N (short), then texts 0 .. N-1 (writeUTF), each PFX + its text, or PFX + "Text ID"
 *                      when undefined
 *   index              writes the index: the number of other files (short), then per file, in the order files appear, its name (writeUTF), its
 *                      entry count (short), then each entry's offset and length (int, int)
 * A value may also be a sum: A+B+C (each part a number or a NAME).
 */
public class DataGen {
	/**
	 * Insertion order decides both the order in which files are written and the order in which the
	 * index lists them.
	 */
	static Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
	/**
	 * Holds, per file, one {offset, length} pair per entry; the length stays -1 until close()
	 * fills it in.
	 */
	static Map<String, List<int[]>> entries = new HashMap<>();
	/**
	 * Names from def lines, entry labels and repeat variables share one namespace, and a later
	 * definition overwrites an earlier one.
	 */
	static Map<String, Long> defs = new HashMap<>();
	static String current;
	static Map<Integer, String> texts = new HashMap<>();
	/**
	 * Raw lines of a repeat block still being collected; depth counts the repeat lines not yet
	 * matched by an end.
	 */
	static List<String> block;
	static int depth;

	public static void main(String[] args) throws IOException {
		File[] srcs = new File("data").listFiles((d, n) -> n.endsWith(".txt"));
		Arrays.sort(srcs);
		for (File f : srcs) {
			int n = 0;
			for (String line : Files.readAllLines(f.toPath())) {
				n++;
				try {
					line(line);
				} catch (RuntimeException e) {
					// Runtime failures, such as an unknown name or a value line before any file
					// line, are reported with the source path and line number.
					throw new IOException(f + ":" + n + ": " + e.getMessage(), e);
				}
			}
		}
		close();
		for (Map.Entry<String, ByteArrayOutputStream> e : files.entrySet()) {
			File out = new File("src/main/resources", e.getKey());
			try (FileOutputStream o = new FileOutputStream(out)) {
				e.getValue().writeTo(o);
			}
			System.out.println(out + ": " + e.getValue().size() + " bytes");
		}
	}

	/**
	 * Seals the open entry of the current file: its length becomes the bytes written since its
	 * offset. An entry starting at 10 in a file now 24 bytes long gets 14.
	 */
	static void close() {
		List<int[]> list = current == null ? null : entries.get(current);
		if (list != null && !list.isEmpty()) {
			int[] last = list.get(list.size() - 1);
			if (last[1] < 0) last[1] = files.get(current).size() - last[0];
		}
	}

	static void line(String line) throws IOException {
		List<String> t = tokens(line);
		if (t.isEmpty()) return;
		String op = t.get(0);
		if (block != null) {
			if (op.equals("repeat")) depth++;
			// Only the end that brings depth to zero closes the block. Inner repeat and end lines
			// are stored, then collected again when the body is replayed.
			if (!op.equals("end") || --depth > 0) {
				block.add(line);
				return;
			}
			List<String> body = block;
			block = null;
			String[] head = tokens(body.get(0)).toArray(new String[0]);
			// The count is evaluated once, when the block closes, and the loop variable stays
			// defined afterwards at its last value.
			for (long k = 0, n = value(head[1]); k < n; k++) {
				defs.put(head[2], k);
				for (String b : body.subList(1, body.size())) line(b);
			}
			return;
		}
		if (op.equals("repeat")) {
			block = new ArrayList<>();
			block.add(line);
			depth = 1;
			return;
		}
		if (op.equals("t")) {
			texts.put((int) value(t.get(1)), t.get(2));
			return;
		}
		DataOutputStream out = current == null ? null : new DataOutputStream(files.get(current));
		switch (op) {
		case "file":
			close();
			current = t.get(1);
			files.put(current, new ByteArrayOutputStream());
			entries.put(current, new ArrayList<>());
			return;
		case "entry":
			close();
			entries.get(current).add(new int[] {files.get(current).size(), -1});
			// A label holds the entry's index within its file, so the third entry's label is 2.
			if (t.size() > 1) defs.put(t.get(1), (long) entries.get(current).size() - 1);
			return;
		case "def":
			defs.put(t.get(1), value(t.get(2)));
			return;
		case "strings":
			int count = (int) value(t.get(1));
			out.writeShort(count);
			for (int i = 0; i < count; i++) {
				String x = texts.get(i);
				out.writeUTF(t.get(2) + (x != null ? x : "Text " + i));
			}
			return;
		case "index":
			close();
			// Lists every file except the one holding the index, each name prefixed with a slash;
			// only files named before this line appear.
			out.writeShort(files.size() - 1);
			for (String name : files.keySet()) {
				if (name.equals(current)) continue;
				out.writeUTF("/" + name);
				out.writeShort(entries.get(name).size());
				for (int[] e : entries.get(name)) {
					out.writeInt(e[0]);
					out.writeInt(e[1]);
				}
			}
			return;
		}
		for (String v : t.subList(1, t.size())) {
			if (op.equals("u")) {
				out.writeUTF(v);
				continue;
			}
			int copies = 1;
			int star = v.lastIndexOf('*');
			// Only a '*' after the first character splits off a count, so 0*4 gives four zeros.
			if (star > 0) {
				copies = (int) value(v.substring(star + 1));
				v = v.substring(0, star);
			}
			long x = op.equals("z") ? (v.equals("true") || v.equals("1") ? 1 : 0) : value(v);
			for (int c = 0; c < copies; c++) {
				switch (op) {
				// Narrowing keeps the low bits: b 300 writes 44, and s 70000 writes 4464.
				case "b": case "z": out.writeByte((int) x); break;
				case "s": out.writeShort((int) x); break;
				case "i": out.writeInt((int) x); break;
				case "l": out.writeLong(x); break;
				default: throw new IllegalArgumentException("unknown op " + op);
				}
			}
		}
	}

	static long value(String v) {
		// A '+' after the first character makes a sum, so -A+B adds the negated A to B.
		if (v.indexOf('+') > 0) {
			long sum = 0;
			for (String part : v.split("\\+")) sum += value(part);
			return sum;
		}
		if (defs.containsKey(v)) return defs.get(v);
		boolean neg = v.startsWith("-");
		String a = neg ? v.substring(1) : v;
		if (defs.containsKey(a)) return -defs.get(a);
		long x = a.startsWith("0x") ? Long.parseLong(a.substring(2), 16) : Long.parseLong(a);
		return neg ? -x : x;
	}

	static List<String> tokens(String line) {
		List<String> t = new ArrayList<>();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			// A '#' ends the line only where a token would start; inside quotes or a bare word it
			// is kept.
			if (c == '#') break;
			if (Character.isWhitespace(c)) { i++; continue; }
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; i < n && line.charAt(i) != '"'; i++) {
					char d = line.charAt(i);
					// A backslash keeps the next character literally, except that n becomes a
					// newline; an unclosed quote runs to the end of the line.
					if (d == '\\' && i + 1 < n) {
						d = line.charAt(++i);
						if (d == 'n') d = '\n';
					}
					sb.append(d);
				}
				i++;
				t.add(sb.toString());
				continue;
			}
			int j = i;
			while (j < n && !Character.isWhitespace(line.charAt(j))) j++;
			t.add(line.substring(i, j));
			i = j;
		}
		return t;
	}
}
