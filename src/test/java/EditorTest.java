/*
 * Tests Editor on a four-line text that load restores before each test: a comment line, a one-word
 * line, an indented line with a trailing comment, and a plain two-field line.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditorTest {
	Editor editor = new Editor();

	@BeforeEach
	void load() throws Exception {
		editor.load(new StringReader("# name value\nshort\n  alpha 1 # note\nbeta 2\n"));
	}

	@Test
	void editsALineFoundByField() {
		int i = editor.find(0, "beta");
		editor.set(i, "beta 3");
		editor.add("gamma 4");
		assertEquals("# name value\nshort\n  alpha 1 # note\nbeta 3\ngamma 4\n", editor.toString());
	}

	@Test
	void findMatchesWholeFieldsAndSkipsCommentsAndShortLines() {
		assertEquals(2, editor.find(0, "alpha"));
		assertEquals(-1, editor.find(0, "alp"));
		assertEquals(-1, editor.find(1, "name"));
		assertEquals(2, editor.find(1, ".*"));
	}

	@Test
	void tokenizeDropsCommentAndKeepsLeadingEmptyToken() {
		assertArrayEquals(new String[] { "", "alpha", "1" }, editor.tokenize(2));
	}

	@Test
	void nullLinesAreSkipped() {
		editor.set(1, null);
		editor.add(null);
		assertNull(editor.tokenize(1));
		assertEquals(-1, editor.find(0, "short"));
		assertEquals("# name value\n  alpha 1 # note\nbeta 2\n", editor.toString());
	}
}
