/*
 * Drives the app end to end through its menus on the sample data, one test per user task, and
 * checks screen texts or sorted grid cells. CLASS_1A is the reference grid of class 1.A; the
 * student tests here and in TimetableRulesTest derive their expectations from it by removing
 * cells. Settings chosen through the menus are stored in "roz", and the persistence test relies on
 * restartApp keeping that store, which the harness clears only at the start of each test.
 */
package sk.sollaza.me.rozvrhy;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.TableCanvas;

/** Jeden test na každú úlohu z jobs.md, na vzorových dátach /data/data.txt. */
public class ViewingAppTest extends MidletHarness {
	/**
	 * Sorted as plain strings, so Friday ("Pi") comes first. Friday column 5 has three lanes: ANJ
	 * spanning 4–5 in lane 1, SEM in lane 2 and INF spanning 5–6 in lane 0; Thursday column 3
	 * splits ANJ and NEJ into two lanes.
	 */
	static final java.util.List<String> CLASS_1A = asList("Pi 1+1 INF 0-0/1", "Pi 4+2 ANJ 1-1/3", "Pi 5+1 SEM 2-2/3", "Pi 5+2 INF 0-0/3",
			"Po 1+1 MAT 0-0/1", "Po 5+1 SEM 0-0/1", "St 2+1 MAT 0-0/1", "St 4+1 TSV 0-0/1", "Ut 1+2 SJL 0-0/1", "Št 3+1 ANJ 0-0/2", "Št 3+1 NEJ 1-1/2");

	static java.util.List<String> without(java.util.List<String> cells, String... removed) {
		java.util.List<String> rest = new ArrayList<String>(cells);
		// Works on a copy, so the shared CLASS_1A is never changed.
		rest.removeAll(asList(removed));
		return rest;
	}

	/** Nastavenia z predvolených hodnôt: Veľkosť, Vzhľad, zväčšenie zvislé a vodorovné, jas; každá voľba sa uloží. */
	static void changeDisplaySettings(String size, String style, String zoomV, String zoomH, String shade) throws Exception {
		// Entries are found by their default labels "Veľkosť: 2", "Vzhľad: 1" and "+0", so this
		// works only from default settings. Both zoom entries show percentages that can be equal,
		// so they are chosen by position: 3 is vertical and 4 is horizontal.
		choose(app.mainMenu, "Nastavenia");
		choose(app.configMenu, "Veľkosť: 2");
		choose(app.configList, size);
		choose(app.configMenu, "Vzhľad: 1");
		choose(app.configList, style);
		choose(app.configMenu, 3);
		choose(app.configList, zoomV);
		choose(app.configMenu, 4);
		choose(app.configList, zoomH);
		choose(app.configMenu, "+0");
		choose(app.configList, shade);
	}

	@Test
	public void startShowsSplashThenMenuFollowingTheData() throws Exception {
		// startApp is called again here because the harness restart has already passed the splash;
		// this catches the splash before it turns into the menu.
		app.startApp();
		waitFor(app.baseForm);
		assertEquals("Rozvrhy", app.baseForm.getTitle());
		assertEquals(asList("Verzia 10.12.2026"), lines(app.baseForm));
		waitFor(app.mainMenu);
		assertEquals(asList("Triedy", "Učitelia", "Učebne", "Žiaci", "Nastavenia", "O programe"), entries(app.mainMenu));
	}

	@Test
	public void classTimetableSplitsGroupsIntoLanesAndBackSelectsTheClass() throws Exception {
		choose(app.mainMenu, "Triedy");
		assertEquals(asList("1.A", "2.B"), entries(app.classList));
		choose(app.classList, "1.A");
		assertEquals(CLASS_1A, cells());
		command(app.timetableCanvas, Command.BACK);
		waitFor(app.classList);
		// After BACK the class that was opened, 1.A at index 0, is selected again.
		assertEquals(0, app.classList.getSelectedIndex());
	}

	@Test
	public void teacherTimetableIsLabelledWithClassShortNames() throws Exception {
		choose(app.mainMenu, "Učitelia");
		choose(app.sectionList, "Ing. Peter Hudák");
		// A teacher's lessons carry class short names; a lesson held for two classes lists both,
		// as in "1A 2B".
		assertEquals(asList("St 4+1 1A 2B 0-0/1", "Ut 1+2 1A 0-0/1", "Št 3+1 1A 0-0/1"), cells());
	}

	@Test
	public void roomTimetableShowsOnlyTheLessonsHeldThere() throws Exception {
		choose(app.mainMenu, "Učebne");
		assertEquals(asList("Učebňa 101", "Laboratórium", "Telocvičňa"), entries(app.groupList));
		choose(app.groupList, "Laboratórium");
		assertEquals(asList("Pi 1+1 1A 0-0/1", "Po 5+1 1A 0-0/1", "St 2+1 1A 0-0/1", "Št 3+1 1A 0-0/1"), cells());
	}

	@Test
	public void studentTimetableLeavesOutLessonsTheStudentDoesNotTake() throws Exception {
		choose(app.mainMenu, "Žiaci");
		// Only 1.A has students, so 2.B is not offered.
		assertEquals(asList("1.A"), entries(app.classListWithStudents));
		choose(app.classListWithStudents, "1.A");
		choose(app.classMemberList, "Beáta Kováčová");
		// Beáta takes neither seminar nor the Friday group lessons; Thursday keeps both languages
		// in two lanes because no group is chosen.
		assertEquals(without(CLASS_1A, "Pi 4+2 ANJ 1-1/3", "Pi 5+1 SEM 2-2/3", "Pi 5+2 INF 0-0/3", "Po 5+1 SEM 0-0/1"), cells());
		command(app.timetableCanvas, Command.BACK);
		waitFor(app.classMemberList);
	}

	@Test
	public void arrowsMoveAndScrollAndFireTurnsTheWeekPage() throws Exception {
		openClassGrid("2.B");
		assertEquals(asList("Po 2+1 MAT 0-0/1", "St 4+1 TSV 0-0/1", "Ut 3+1 ANJ 0-0/1"), cells());
		// The ten presses overshoot; the cursor stops at column 7, and after one UP it sits on row
		// 3, one above the last row. firstColumn scrolls so that column 7 is the rightmost visible
		// column.
		keys(Canvas.RIGHT, 10);
		keys(Canvas.DOWN, 10);
		keys(Canvas.UP, 1);
		TableCanvas canvas = app.timetableCanvas;
		assertEquals(asList(7, 3, 7 - canvas.visibleColumns + 1), asList(canvas.cursorColumn, canvas.cursorRow, canvas.firstColumn));
		keys(Canvas.FIRE, 1);
		assertEquals(1, canvas.pageIndex);
		// Page 1 drops 2.B's Tuesday ANJ.
		assertEquals(asList("Po 2+1 MAT 0-0/1", "St 4+1 TSV 0-0/1"), cells());
	}

	@Test
	public void infoShowsTheLessonOrAChoiceOfLessons() throws Exception {
		openClassGrid("1.A");
		// Rows are days in week order, so row 2, column 2 is Wednesday's MAT, which has a single
		// lesson and opens its detail at once.
		keys(Canvas.DOWN, 2);
		keys(Canvas.RIGHT, 2);
		command(app.timetableCanvas, Command.SCREEN);
		waitFor(app.detailForm);
		assertEquals(asList("Matematika", "Mgr. Jana Kráľová", "1.A", "Laboratórium"), lines(app.detailForm));
		command(app.detailForm, Command.BACK);
		// Moving to row 3, column 3 reaches Thursday's two lanes, so SCREEN offers a choice list
		// instead.
		keys(Canvas.DOWN, 1);
		keys(Canvas.RIGHT, 1);
		command(app.timetableCanvas, Command.SCREEN);
		assertEquals(asList("Anglický jazyk", "Nemecký jazyk"), entries(app.elementList));
		choose(app.elementList, "Nemecký jazyk");
		waitFor(app.detailForm);
		// The group lesson names its group after the class.
		assertEquals(asList("Nemecký jazyk", "Ing. Peter Hudák", "1.A (2. skupina)", "Laboratórium"), lines(app.detailForm));
	}

	@Test
	public void lessonStudentsListsTheStudentsTakingPart() throws Exception {
		openClassGrid("1.A");
		// Five steps right on the Monday row reach the seminar; SCREEN on its detail form then
		// lists its students.
		keys(Canvas.RIGHT, 5);
		command(app.timetableCanvas, Command.SCREEN);
		waitFor(app.detailForm);
		assertEquals(asList("Seminár z matematiky", "PaedDr. Eva Šimková", "1.A", "Laboratórium"), lines(app.detailForm));
		command(app.detailForm, Command.SCREEN);
		waitFor(app.membersForm);
		assertEquals(asList("1.A", "Adam Novák", "Cyril Horváth"), lines(app.membersForm));
	}

	@Test
	public void displaySettingsShowInTheMenuAndTheGrid() throws Exception {
		// 400% vertical zoom makes the cell four font heights plus 2 tall, while at 100%
		// horizontal zoom the width is one height plus 2, both measured with fonts[0]; size 3 maps
		// to large and style 2 gives a medium main font.
		changeDisplaySettings("3", "2", "400%", "100%", "+6");
		waitFor(app.configMenu);
		assertEquals(asList("Môj rozvrh", "Veľkosť: 3", "Vzhľad: 2", "400%", "100%", "+6"), entries(app.configMenu));
		TableCanvas canvas = app.timetableCanvas;
		assertEquals(Font.SIZE_LARGE, canvas.fonts[0].getSize());
		assertEquals(Font.SIZE_MEDIUM, canvas.font.getSize());
		assertEquals(asList(canvas.fonts[0].getHeight() * 4 + 2, canvas.fonts[0].getHeight() + 2, 6),
				asList(canvas.cellHeight, canvas.cellWidth, canvas.shadeLevel));
	}

	@Test
	public void myTimetableOpensTheChosenClassWithStudentAndGroup() throws Exception {
		choose(app.mainMenu, "Nastavenia");
		choose(app.configMenu, "Môj rozvrh");
		// Unset fields appear with a leading "? "; after a choice the entry shows the chosen
		// value.
		choose(app.elementMenu, "? Trieda/Učiteľ");
		assertEquals(asList("Trieda", "Učiteľ", "Zrušiť"), entries(app.detailList));
		choose(app.detailList, "Trieda");
		choose(app.detailList, "1.A");
		choose(app.elementMenu, "? Žiak");
		choose(app.detailList, "Beáta Kováčová");
		choose(app.elementMenu, "? 1. skupina / 2. skupina");
		choose(app.detailList, "2. skupina");
		// After the last choice the app returns to elementMenu by itself.
		waitFor(app.elementMenu);
		assertEquals(asList("1.A", "Beáta Kováčová", "2. skupina"), entries(app.elementMenu));
		command(app.elementMenu, Command.BACK);
		waitFor(app.configMenu);
		command(app.configMenu, Command.BACK);
		choose(app.mainMenu, 0);
		assertEquals("Môj rozvrh", app.mainMenu.getString(0));
		// With group 2, Thursday shows only NEJ in a single lane, and the seminars and Friday
		// groups are absent.
		assertEquals(asList("Pi 1+1 INF 0-0/1", "Po 1+1 MAT 0-0/1", "St 2+1 MAT 0-0/1", "St 4+1 TSV 0-0/1", "Ut 1+2 SJL 0-0/1",
				"Št 3+1 NEJ 0-0/1"), cells());
	}

	@Test
	public void settingsAndMyTimetableComeBackAtTheNextStart() throws Exception {
		// Non-default values on every setting, so a reload that fell back to defaults would show.
		changeDisplaySettings("1", "3", "100%", "300%", "+2");
		choose(app.configMenu, "Môj rozvrh");
		choose(app.elementMenu, "? Trieda/Učiteľ");
		choose(app.detailList, "Učiteľ");
		choose(app.detailList, "Ing. Peter Hudák");
		waitFor(app.elementMenu);
		command(app.elementMenu, Command.BACK);
		waitFor(app.configMenu);
		// Restarting without clearing the store makes the app read back what the menus saved.
		restartApp();
		assertEquals(asList("Môj rozvrh", "Triedy"), entries(app.mainMenu).subList(0, 2));
		choose(app.mainMenu, "Nastavenia");
		assertEquals(asList("Môj rozvrh", "Veľkosť: 1", "Vzhľad: 3", "100%", "300%", "+2"), entries(app.configMenu));
		command(app.configMenu, Command.BACK);
		choose(app.mainMenu, "Môj rozvrh");
		// The same cells as the teacher test, since Ing. Peter Hudák was chosen as my timetable.
		assertEquals(asList("St 4+1 1A 2B 0-0/1", "Ut 1+2 1A 0-0/1", "Št 3+1 1A 0-0/1"), cells());
	}

	@Test
	public void aboutShowsNameTextVersionAndDate() throws Exception {
		choose(app.mainMenu, "O programe");
		waitFor(app.versionForm);
		assertEquals("O programe", app.versionForm.getTitle());
		assertEquals(asList("Rozvrhy", "Rozvrhy – prehliadač rozvrhov hodín školy, šípky ←→↑↓ posúvajú kurzor", "Verzia 10.12.2026"), lines(app.versionForm));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		command(app.mainMenu, Command.EXIT);
		// Exit is asynchronous, so this polls until the bridge no longer reports this instance.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == app; ++i) {
			Thread.sleep(50);
		}
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
