/*
 * Tests the rules behind the user tasks on the sample data: filtering a student's lessons and
 * laying group lessons into lanes, cycling week pages, reading the stored settings record, and the
 * dictionary's text helpers. The settings test writes a hand-built record into "roz" and restarts
 * the app, so loading runs exactly as at a real start. Each check compares sorted grid strings or
 * app fields against fixed expectations.
 */
package sk.sollaza.me.rozvrhy;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.ResourceDictionary;

/** Pravidlá, na ktorých úlohy stoja: pruhy a filter žiaka, cyklus týždňov, záznam nastavení, texty. */
public class TimetableRulesTest extends MidletHarness {

	@Test
	public void studentWhoTakesTheSeminarSeesItAndGroupLessonsKeepTheirLanes() throws Exception {
		choose(app.mainMenu, "Žiaci");
		choose(app.classListWithStudents, "1.A");
		choose(app.classMemberList, "Cyril Horváth");
		// Cyril takes the seminar, so his grid equals the whole class grid, Friday lanes included.
		assertEquals(ViewingAppTest.CLASS_1A, cells());
	}

	@Test
	public void weekCycleShowsALessonOnItsPagesOnlyAndPagesWrapAround() throws Exception {
		choose(app.mainMenu, "Učebne");
		choose(app.groupList, "Učebňa 101");
		// Room 101, first page; the first FIRE moves to a page without the Tuesday 2B lesson, and
		// the second wraps back to the first page, so this cycle has two pages.
		java.util.List<String> firstWeek = asList("Po 1+1 1A 0-0/1", "Po 2+1 2B 0-0/1", "Ut 1+2 1A 0-0/1", "Ut 3+1 2B 0-0/1", "Št 3+1 1A 0-0/1");
		assertEquals(firstWeek, cells());
		keys(Canvas.FIRE, 1);
		assertEquals(ViewingAppTest.without(firstWeek, "Ut 3+1 2B 0-0/1"), cells());
		keys(Canvas.FIRE, 1);
		assertEquals(firstWeek, cells());
	}

	/**
	 * Layout: two header bytes, the font size, three bytes of 1 and one of 0, then shorts for the
	 * class, a fixed -1, the member, the count of nested values and the values themselves.
	 */
	static byte[] record(int fontSize, int selectedClass, int member, int... nested) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(out);
		dos.write(new byte[] { (byte) 0xBE, (byte) 0xCE, (byte) fontSize, 1, 1, 1, 0 });
		dos.writeShort(selectedClass);
		dos.writeShort(-1);
		dos.writeShort(member);
		dos.writeShort(nested.length);
		for (int value : nested) {
			dos.writeShort(value);
		}
		return out.toByteArray();
	}

	static void startWithRecord(byte[] stored) throws Exception {
		RecordStore store = RecordStore.openRecordStore("roz", true);
		store.addRecord(stored, 0, stored.length);
		store.closeRecordStore();
		restartApp();
	}

	@Test
	public void storedRecordIsReadBackAndOneFailingItsChecksResetsToDefaults() throws Exception {
		// A valid record: font 3, class 0, member 1 and three nested values; with a class stored,
		// the menu starts with "Môj rozvrh".
		startWithRecord(record(3, 0, 1, -1, 1, 1));
		assertEquals(asList(3, 0, 1), asList(app.fontSize, app.selectedClass, app.selectedNestedMember));
		assertEquals("Môj rozvrh", app.mainMenu.getString(0));

		byte[] badMagic = record(3, 0, 1, -1, 1, 1);
		badMagic[0] = 0;
		// Rejected variants: zeroed first header byte, font size 4, class 2, member 3, only two
		// nested values, a nested value of 2, and a record cut off after three bytes.
		byte[][] failing = { badMagic, record(4, -1, -1), record(3, 2, -1), record(3, 0, 3, -1, 1, 1), record(3, 0, 1, -1, 1),
				record(3, 0, 1, -1, 2, 1), new byte[] { (byte) 0xBE, (byte) 0xCE, 3 } };
		for (byte[] stored : failing) {
			clearStore();
			startWithRecord(stored);
			// Every rejection must restore all defaults: size 2, style 1, zoom 1 and 1, shade 0,
			// no class, section or member, and no nested values.
			assertEquals(asList(2, 1, 1, 1, 0, -1, -1, -1, 0),
					asList(app.fontSize, app.fontStyle, app.zoomH, app.zoomV, app.shadeLevel, app.selectedClass, app.selectedSection,
							app.selectedNestedMember, app.selectedNestedValues.length));
			assertEquals("Triedy", app.mainMenu.getString(0));
		}
	}

	@Test
	public void infoOnAnEmptyCellShowsNothing() throws Exception {
		openClassGrid("1.A");
		command(app.timetableCanvas, Command.SCREEN);
		// A fixed sleep, since no screen change is expected to wait for.
		Thread.sleep(300);
		assertSame(app.timetableCanvas, javax.microedition.lcdui.Display.getDisplay(app).getCurrent());
		assertNull(app.elementList);
		// The starting cursor cell holds no lesson, so SCREEN neither changes the screen nor
		// builds a choice list.
		assertEquals(0, app.timetableCanvas.visibleIds.length);
	}

	@Test
	public void truncatedDayNamesKeepTheirTrailingDigits() {
		ResourceDictionary dictionary = new ResourceDictionary();
		dictionary.words = new String[] { "Pondelok", "Deň7", "Hodina12", "Ut" };
		// Trailing digits are kept within the width: "Deň7" gives "D7", "Hodina12" gives "12" at
		// width 2 and "H12" at width 3; "Ut" is already short.
		assertEquals(asList("Po", "D7", "12", "Ut", "H12"), asList(dictionary.getTruncatedWord(0, 2), dictionary.getTruncatedWord(1, 2),
				dictionary.getTruncatedWord(2, 2), dictionary.getTruncatedWord(3, 2), dictionary.getTruncatedWord(2, 3)));
	}

	@Test
	public void decodeStringReadsTwoAndThreeByteCharacters() {
		// Entry 2 contains the en dash and arrows, read as three-byte characters; entry 9 starts
		// with "Ž", a two-byte one.
		assertEquals("Rozvrhy \u2013 prehliadač rozvrhov hodín školy, šípky \u2190\u2192\u2191\u2193 posúvajú kurzor", app.schedule.decodeString(2));
		assertEquals("Žiaci", app.schedule.decodeString(9));
	}
}
