/*
 * Builds an RTF document through DroidDBRtf with two coloured text runs and thirty further
 * colours, saves it to a temporary folder, and checks the colour table and the \cf references in
 * the saved text.
 */
package com.fenlatra.droiddb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The RTF writer's colour table: each colour once, in the order of use, named by \cf. */
public class RtfTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void colourTableListsEachColourOnceAndGrows() throws Exception {
		DroidDBRtf rtf = new DroidDBRtf();
		rtf.RcgTextColor(0xFF0000, true);
		rtf.RcgInsertText("red");
		rtf.RcgTextColor(0x0000FF, true);
		rtf.RcgInsertText("blue");
		rtf.RcgTextColor(0xFF0000, true);
		// i runs from 0 to 29, giving 0x000101 up to 0x1D0101 (red 29, green 1, blue 1). None of
		// these repeats red or blue, so the table grows to 32 entries and the last one is \cf31.
		for (int i = 0; i < 30; i++)
			rtf.RcgTextColor(0x010000 * i + 0x0101, true);
		File file = new File(folder.getRoot(), "report.rtf");
		rtf.RcgSaveFile(file.getPath());
		rtf.RcgEndDoc();
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).replaceAll("\\s", "");
		assertTrue(text, text.contains("{\\colortbl\\red255\\green0\\blue0;\\red0\\green0\\blue255;\\red0\\green1\\blue1;\\red1\\green1\\blue1;"));
		assertTrue(text, text.contains("\\red29\\green1\\blue1;}"));
		assertTrue(text, text.contains("\\cf0red\\cf1blue\\cf0\\cf2\\cf3"));
		assertTrue(text, text.contains("\\cf31"));
	}
}
