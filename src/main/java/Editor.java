/*
 * Keeps a text file in memory as a list of lines that can be loaded from a Reader, edited by
 * index, searched and written back. find and tokenize split lines with the same delimiter regex,
 * and both treat '#' as a comment marker.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Editor {
	/**
	 * Regex used by split; the default splits on any run of whitespace.
	 */
	private String delim = "\\s+";
	private List<String> lines = new ArrayList<String>();
	
	public Editor() { }

	public Editor(String delim) {
		this.delim = delim;
	}
	
	public void load(Reader r) throws IOException {
		lines.clear();
		BufferedReader in = new BufferedReader(r);
		String line;
		while ((line = in.readLine()) != null) {
			lines.add(line);
		}
		in.close();
	}

	public void store(Writer w) throws IOException {
		BufferedWriter out = new BufferedWriter(w);
		for (String line : lines) {
			// Null entries, which add or set may store, are skipped rather than written.
			if (line != null) {
				out.write(line);
				out.newLine();
			}
		}
		out.close();
	}
	
	public void set(int index, String line) {
		lines.set(index, line);
	}
	
	public int size() {
		return lines.size();
	}
	
	public int find(int index, String value) {
		Pattern pattern = Pattern.compile(value);
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line != null) {
				// Trimming first keeps leading blanks from making an empty first field: "  tank
				// /a" gives ["tank", "/a"], so find(1, "/a") matches that line.
				String[] fields = line.trim().split(delim);
				if (fields[0].startsWith("#"))
					continue;
				if (index < fields.length) {
					Matcher matcher = pattern.matcher(fields[index]);
					if (matcher.matches()) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	public String get(int index) {
		return lines.get(index);
	}
	
	public String[] tokenize(int index) {
		String line = lines.get(index);
		if (line == null)
			return null;
		// Text from the first '#' onward is dropped before splitting, and the line is not trimmed.
		int i = line.indexOf('#');
		if (i > -1)
			line = line.substring(0, i);
		return line.split(delim);
	}

	public void add(String line) {
		lines.add(line);
	}
	
	public void clear() {
		lines.clear();
	}
	
	@Override
	public String toString() {
		StringWriter w = new StringWriter();
		try {
			store(w);
		} catch (IOException e) { 
			
		}
		return w.toString();
	}
	
}
