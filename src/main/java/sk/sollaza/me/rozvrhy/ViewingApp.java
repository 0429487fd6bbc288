/*
 * Runs a MIDlet that reads a timetable dictionary, builds browse lists of classes, sections,
 * groups and class entries, and opens the chosen schedule on a TableCanvas. startApp shows a
 * splash form, starts a thread that swaps in the main menu once the field ready is set, and
 * meanwhile parses the dictionary, loads the saved settings and builds every list. commandAction
 * is the single listener for all screens and dispatches on which field the current Displayable is.
 * Several menus keep a parallel code string whose characters tell what each row does. Settings and
 * the personal selection persist as one record in the record store "roz".
 */
package sk.sollaza.me.rozvrhy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.TableCanvas;
import unnamed.ResourceDictionary;

/**
 * Hlavná aplikácia (MIDlet).
 */
public class ViewingApp extends MIDlet implements CommandListener, Runnable {
	public ResourceDictionary schedule;
	public boolean ready;
	public Form baseForm;
	public TableCanvas timetableCanvas;
	public List classList;
	public List sectionList;
	public List groupList;
	public List classListWithStudents;
	/**
	 * Maps a row position in classListWithStudents to its class index. For example, if only
	 * classes 1 and 3 have entries, the array holds 1 and 3 at positions 0 and 1, and the
	 * remaining slots stay 0.
	 */
	public int[] classListIndexes;
	public int classListCurrent;
	public List classMemberList;
	public List mainMenu;
	/**
	 * Holds one character per mainMenu row, in row order, so a selected index can be turned into
	 * an action letter.
	 */
	public String mainMenuCodes;
	public List configMenu;
	public String configMenuCodes;
	/**
	 * Remembers which settings row opened configList, so the later OK knows which setting the
	 * chosen index belongs to.
	 */
	public char configCmd;
	public List configList;
	public List elementMenu;
	/**
	 * Tells what detailList currently offers: '0', 'T', 'U', 'Z', or 1000 plus a nested field
	 * index. It is an int because the field codes go past the char literals used in the switch.
	 */
	public int elementMenuCmd;
	/**
	 * Holds one code per elementMenu row. More than one row can have code '0', and nested fields
	 * use the character (char) (1000 + field index).
	 */
	public String elementMenuCodes;
	public List elementList;
	public Form detailForm;
	public List detailList;
	public Form membersForm;
	public Form versionForm;
	/**
	 * Stores the record last shown by showLessonDetails. The members form built from detailForm
	 * reads it.
	 */
	public int selectedRecord;
	/**
	 * Caches icons by name, so each PNG is loaded at most once while it loads without error.
	 */
	public Hashtable imageCache = new Hashtable();
	public int fontSize;
	public int fontStyle;
	public int zoomH;
	public int zoomV;
	public int shadeLevel;
	/**
	 * Uses -1 for "nothing selected" in this field, selectedSection and selectedNestedMember, both
	 * in memory and in the saved record.
	 */
	public int selectedClass;
	public int selectedSection;
	public int selectedNestedMember;
	/**
	 * Holds one chosen value per nested field of selectedClass, with -1 for unchosen. Its length
	 * must equal getClassValueCount(selectedClass) wherever createElementMenu indexes it.
	 */
	public int[] selectedNestedValues;
	/**
	 * Lists the zoom steps that zoomH and zoomV index into. formatZoom shows each step times ten
	 * as a percentage, so 15 reads "150%".
	 */
	public static int[] zoomScales = new int[] { 10, 15, 20, 25, 30, 40 };

	// indexy textov v zdrojoch
	private static final int ID_DATE = 0;
	private static final int ID_APP = 1;
	private static final int ID_ABOUT_TEXT = 2;
	private static final int ID_CLASSES = 3;
	private static final int ID_CLASS = 4;
	private static final int ID_FACULTY = 5;
	private static final int ID_SECTION = 6;
	private static final int ID_ROOMS = 7;
	private static final int ID_STUDENTS = 9;
	private static final int ID_STUDENT = 10;
	private static final int ID_SELECT = 11;
	private static final int ID_BACK = 12;
	private static final int ID_INFO = 13;
	private static final int ID_OK = 14;
	private static final int ID_FONTSIZE = 15;
	private static final int ID_ZOOM = 16;
	private static final int ID_MY_TIMETABLE = 17;
	private static final int ID_CLEAR = 18;
	private static final int ID_DETAIL = 19;
	private static final int ID_APP_MENU_SETTINGS = 20;
	private static final int ID_QUIT = 21;
	private static final int ID_DELETE = 22;
	private static final int ID_VELKOST = 23;
	private static final int ID_VZHLAD = 24;
	private static final int ID_VERSION = 25;
	private static final int ID_ABOUT = 26;

	// názvy ikon v /icons/
	private static final String IC_LOGO = "roz";
	private static final String IC_LESSON = "predmet";
	private static final String IC_STUDENT = "ziak";
	private static final String IC_BRIGHTNESS = "jas";
	private static final String IC_CLASS = "trieda";
	private static final String IC_FACULTY = "ucitel";
	private static final String IC_ROOM = "ucebna";
	private static final String IC_CONFIG = "nastavenia";
	private static final String IC_FONT = "font";
	private static final String IC_ZOOM_V = "zoomv";
	private static final String IC_ZOOM_H = "zoomh";

	/** Konštruktor. */
	public ViewingApp() {
		// Sets defaults before anything is loaded, so fields are valid even if the stored config
		// is missing or rejected.
		resetConfig();
		schedule = new ResourceDictionary();
	}

	/** Vytvorí a zobrazí zoznam základných príkazov. */
	public final void startApp() throws MIDletStateChangeException {
		// Parses the string offsets first, because every getString call below, starting with the
		// form title, decodes text through the dictionary.
		schedule.parseStringOffsets();
		baseForm = new Form(getString(ID_APP));
		baseForm.append(loadIcon(IC_LOGO));
		baseForm.append(getString(ID_VERSION) + " " + getString(ID_DATE));
		// Shows the splash form before the slower index parsing. The thread started next later
		// replaces it with the main menu.
		showScreen(baseForm);
		Thread thread = new Thread(this);
		thread.start();
		// Parses the index before loadConfig, because the config checks compare stored selections
		// against class and section counts from the dictionary.
		schedule.parseIndex();
		loadConfig();
		// Builds the canvas only after loadConfig, since its fonts, zoom and shade come from the
		// loaded settings.
		createTimetableCanvas();
		classList = new List(getString(ID_CLASSES), List.IMPLICIT);
		for (int i = 0; i < schedule.getClassCount(); ++i) {
			classList.append(schedule.getClassLabel(i), loadIcon(IC_CLASS));
		}
		addCommands(classList, getString(ID_SELECT));
		sectionList = new List(getString(ID_FACULTY), List.IMPLICIT);
		for (int i = 0; i < schedule.getSectionCount(); ++i) {
			sectionList.append(schedule.getSectionName(i), loadIcon(IC_FACULTY));
		}
		addCommands(sectionList, getString(ID_SELECT));
		groupList = new List(getString(ID_ROOMS), List.IMPLICIT);
		for (int i = 0; i < schedule.getGroupCount(); ++i) {
			groupList.append(schedule.getGroupName(i), loadIcon(IC_ROOM));
		}
		addCommands(groupList, getString(ID_SELECT));
		classListWithStudents = new List(getString(ID_STUDENTS), List.IMPLICIT);
		// Sizes the array for all classes, although only classes with at least one entry get a row
		// and a slot filled.
		classListIndexes = new int[schedule.getClassCount()];
		for (int i = 0; i < schedule.getClassCount(); ++i) {
			if (schedule.getClassEntryCount(i) > 0) {
				// Uses the list's current size as the next free slot, which keeps the array
				// aligned with the row just appended.
				classListIndexes[classListWithStudents.size()] = i;		
				classListWithStudents.append(schedule.getClassLabel(i), loadIcon(IC_CLASS));
			}
		}
		addCommands(classListWithStudents, getString(ID_OK));
		// Creates the main menu last, because its "my timetable" row depends on the selection
		// loadConfig restored.
		createMainMenu();
		// Setting this flag lets the waiting thread in run show mainMenu, which must exist by
		// then.
		ready = true;
	}

	/** Počká na načítanie a zobrazí hlavné menu. */
	public final void run() {
		try {
			// Keeps the splash visible for at least two seconds, then polls every 100 ms until
			// startApp has finished building the screens.
			Thread.sleep(2000);
		} catch (InterruptedException e) {}
		while (!ready) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		showScreen(mainMenu);
	}

	/** Pozastavenie. */
	public final void pauseApp() {
	}

	/** Zatvorenie aplikácie. */
	public final void destroyApp(boolean unconditional) {
	}

	/** Spracovanie zvolených príkazov. */
	public final void commandAction(Command c, Displayable s) {
		// Each branch below compares s with the current field by identity. Screens that are
		// rebuilt replace their field, so only the newest instance is matched.
		int command = c.getCommandType();
		if (s == mainMenu) {
			int selected = mainMenu.getSelectedIndex();
			if (command == Command.SCREEN) {
				// Looks up the action letter stored at the same position as the selected row. Row
				// positions shift with the data, so the letter, not the index, decides the action.
				switch (mainMenuCodes.charAt(selected)) {
					case 'T':
						showScreen(classList);
						break;
					case 'U':
						showScreen(sectionList);
						break;
					case 'B':
						showScreen(groupList);
						break;
					case 'N':
						// Rebuilds the settings menu on each visit so its row titles show the
						// current values.
						createConfigMenu();	
						showScreen(configMenu);
						break;
					case 'Z':
						showScreen(classListWithStudents);
						break;
					case 'M':
						// Passes the saved personal selection to the canvas before showing it.
						timetableCanvas.setSelection(selectedClass, selectedSection, selectedNestedValues, selectedNestedMember);
						showScreen(timetableCanvas);
						break;
					case 'A':
						showVersion();
						break;
				}
			}
			if (command == Command.EXIT) {
				exitApp();
			}
		}
		if (s == timetableCanvas) {
			if (command == Command.BACK) {
				// If the canvas's active flag is set, Back goes straight to the main menu.
				// Otherwise it returns to the list the canvas was opened from, found by the first
				// non-negative group field, and highlights that row again.
				if (timetableCanvas.active) {
					showScreen(mainMenu);
				} else {
					if (timetableCanvas.rowGroup >= 0) {
						if (timetableCanvas.selectedIndex >= 0) {
							showScreen(classMemberList);
						} else {
							classList.setSelectedIndex(timetableCanvas.rowGroup, true);
							showScreen(classList);
						}
					} else if (timetableCanvas.columnGroup >= 0) {
						sectionList.setSelectedIndex(timetableCanvas.columnGroup, true);
						showScreen(sectionList);
					} else if (timetableCanvas.extraGroup >= 0) {
						groupList.setSelectedIndex(timetableCanvas.extraGroup, true);
						showScreen(groupList);
					} else {
						showScreen(mainMenu);
					}
				}
			}
			if (command == Command.SCREEN) {
				// Clears elementList so that Back from detailForm can tell whether the details
				// came through a pick list or straight from the canvas.
				elementList = null;
				timetableCanvas.collectVisibleItems();
				int[] visibleRecords = timetableCanvas.visibleIds;
				int[] entryIndexes = timetableCanvas.visibleIndexes;
				// With exactly one visible item the details open at once. With several, a pick
				// list is shown whose row i matches visibleIds[i]. With none, nothing happens.
				if (visibleRecords.length == 1) {
					showLessonDetails(visibleRecords[0], entryIndexes[0]);
				}
				if (visibleRecords.length > 1) {	
					elementList = new List(getString(ID_INFO), List.IMPLICIT);
					for (int i = 0; i < visibleRecords.length; ++i) {
						elementList.append(schedule.getAltName(schedule.getRecordId(visibleRecords[i])), loadIcon(IC_LESSON));
					}
					addCommands(elementList, getString(ID_OK));
					showScreen(elementList);
				}
			}
		}
		if (s == classList) {
			if (command == Command.SCREEN) {
				timetableCanvas.selectGroup(classList.getSelectedIndex());
				Display.getDisplay(this).setCurrent(timetableCanvas);
			}
			if (command == Command.BACK) {
				showScreen(mainMenu);
			}
		}
		if (s == sectionList) {
			if (command == Command.SCREEN) {
				timetableCanvas.selectColumnGroup(sectionList.getSelectedIndex());
				Display.getDisplay(this).setCurrent(timetableCanvas);
			}
			if (command == Command.BACK) {
				showScreen(mainMenu);
			}
		}
		if (s == groupList) {
			if (command == Command.SCREEN) {
				timetableCanvas.selectExtraGroup(groupList.getSelectedIndex());
				Display.getDisplay(this).setCurrent(timetableCanvas);
			}
			if (command == Command.BACK) {
				showScreen(mainMenu);
			}
		}
		if (s == classListWithStudents) {
			if (command == Command.SCREEN) {
				// Turns the row position into the real class index through classListIndexes, since
				// this list skips classes without entries.
				classListCurrent = classListIndexes[classListWithStudents.getSelectedIndex()];
				classMemberList = new List(getString(ID_STUDENTS) + " - " + schedule.getClassLabel(classListCurrent), List.IMPLICIT);
				for (int i = 0; i < schedule.getClassEntryCount(classListCurrent); ++i) {
					classMemberList.append(schedule.getClassEntryName(classListCurrent, i), loadIcon(IC_STUDENT));
				}
				addCommands(classMemberList, getString(ID_SELECT));
				showScreen(classMemberList);
			}
			if (command == Command.BACK) {
				showScreen(mainMenu);
			}
		}
		if (s == classMemberList) {
			if (command == Command.SCREEN) {
				timetableCanvas.selectValue(classListCurrent, classMemberList.getSelectedIndex());
				showScreen(timetableCanvas);
			}
			if (command == Command.BACK) {
				showScreen(classListWithStudents);
			}
		}
		if (s == configMenu) {
			if (command == Command.SCREEN) {
				configCmd = configMenuCodes.charAt(configMenu.getSelectedIndex());
				switch (configCmd) {
					case 'k':
					case 'h':
						configList = new List(getString(ID_FONTSIZE), List.IMPLICIT);
						configList.append("1", null);
						configList.append("2", null);
						configList.append("3", null);
						// Font settings are stored as 1 to 3 while list rows count from 0, so the
						// row index is the value minus one.
						configList.setSelectedIndex((configCmd == 'h') ? (fontStyle - 1) : (fontSize - 1), true);
						addCommands(configList, getString(ID_OK));
						showScreen(configList);
						break;
					case 'H':
					case 'V':
						configList = new List(getString(ID_ZOOM), List.IMPLICIT);
						for (int i = 0; i < zoomScales.length; ++i) {
							configList.append(formatZoom(i), null);
						}
						configList.setSelectedIndex((configCmd == 'V') ? zoomV : zoomH, true);
						addCommands(configList, getString(ID_OK));
						showScreen(configList);
						break;
					case 'J':
						configList = new List(getString(ID_APP_MENU_SETTINGS), List.IMPLICIT);
						// Offers seven shade levels, 0 to 6, which matches the range loadConfig
						// accepts.
						for (int i = 0; i < 7; ++i) {
							configList.append("+" + i, loadIcon(IC_BRIGHTNESS));
						}
						configList.setSelectedIndex(shadeLevel, true);
						addCommands(configList, getString(ID_OK));
						showScreen(configList);
						break;
					case 'M':
						createElementMenu();
						showScreen(elementMenu);
						break;
				}
			}
			if (command == Command.BACK) {
				showScreen(mainMenu);
			}
		}
		if (s == configList) {
			if (command == Command.BACK) {
				showScreen(configMenu);
			}
			if (command == Command.SCREEN) {
				int selected = configList.getSelectedIndex();
				switch (configCmd) {
					case 'h':
						// Stores the row index plus one for the two font settings, and the plain
						// index for zoom and shade.
						fontStyle = selected + 1;
						break;
					case 'k':
						fontSize = selected + 1;
						break;
					case 'H':
						zoomH = selected;
						break;
					case 'V':
						zoomV = selected;
						break;
					case 'J':
						shadeLevel = selected;
						break;
				}
				// Saves, then refreshes the row titles, then rebuilds the canvas. The canvas takes
				// fonts and zoom only when it is constructed, so without the rebuild the new
				// setting would not show.
				saveConfig();
				updateConfigMenu();
				createTimetableCanvas();
				showScreen(configMenu);
			}
		}
		if (s == elementMenu) {	
			if (command == Command.BACK) {
				saveConfig();
				// Records the main menu's highlighted action letter before rebuilding, because a
				// changed selection can add or remove the "my timetable" row and shift positions.
				// For example, "TUNA" with 'N' at 2 becomes "MTUNA" with 'N' at 3.
				char oldRoot = mainMenuCodes.charAt(mainMenu.getSelectedIndex());
				createMainMenu();
				int newSelected = mainMenuCodes.indexOf(oldRoot);
				if (newSelected >= 0) {
					mainMenu.setSelectedIndex(newSelected, true);
				}
				// Returns to the settings menu, not the main menu. The rebuilt main menu is shown
				// later from there.
				showScreen(configMenu);
			}
			if (command == Command.SCREEN) {
				int selected = elementMenu.getSelectedIndex();
				switch (elementMenuCodes.charAt(selected)) {
					case '0':
						detailList = new List(getString(ID_MY_TIMETABLE), List.IMPLICIT);
						detailList.append(getString(ID_CLASS), loadIcon(IC_CLASS));
						detailList.append(getString(ID_SECTION), loadIcon(IC_FACULTY));
						detailList.append(getString(ID_CLEAR), null);
						addCommands(detailList, getString(ID_OK));
						// Every '0' row opens the same chooser, whether it shows the class, the
						// section or the "? class/section" placeholder.
						elementMenuCmd = '0';
						showScreen(detailList);
						break;
					case 'Z':
						detailList = new List(getString(ID_MY_TIMETABLE) + " - " + getString(ID_STUDENT), List.IMPLICIT);
						for (int i = 0; i < schedule.getClassEntryCount(selectedClass); ++i) {
							detailList.append(schedule.getClassEntryName(selectedClass, i), loadIcon(IC_STUDENT));
						}
						addCommands(detailList, getString(ID_OK));
						elementMenuCmd = 'Z';
						showScreen(detailList);
						break;
					default:
						// Turns the row code back into the nested field index. For example, code
						// 1002 gives field 2, and elementMenuCmd is set back to 1002 for the
						// follow-up selection.
						int field = elementMenuCodes.charAt(selected) - 1000;
						detailList = new List(getString(ID_MY_TIMETABLE) + " - " + getString(ID_DETAIL), List.IMPLICIT);	
						for (int i = 0; i < schedule.getClassValue(selectedClass, field); ++i) {
							detailList.append(schedule.getNestedName(selectedClass, field, i), loadIcon(IC_STUDENT));
						}
						addCommands(detailList, getString(ID_OK));
						elementMenuCmd = field + 1000;
						showScreen(detailList);
						break;
				}
			}
		}
		if (s == detailList) {
			if (command == Command.BACK) {
				showScreen(elementMenu);
			}
			if (command == Command.SCREEN) {
				int selected = detailList.getSelectedIndex();
				switch (elementMenuCmd) {
					case '0':
						// In the chooser, row 0 lists classes, row 1 lists sections and row 2
						// clears both. Rows 0 and 1 do nothing when the dictionary has no such
						// items.
						switch (selected) {
							case 0:
								if (schedule.getClassCount() > 0) {
									detailList = new List(getString(ID_MY_TIMETABLE) + " - " + getString(ID_CLASS), List.IMPLICIT);
									for (int i = 0; i < schedule.getClassCount(); ++i) {
										detailList.append(schedule.getClassLabel(i), loadIcon(IC_CLASS));
									}
									elementMenuCmd = 'T';
									addCommands(detailList, getString(ID_OK));
									showScreen(detailList);
								}
								break;
							case 1:
								if (schedule.getSectionCount() > 0) {
									detailList = new List(getString(ID_MY_TIMETABLE) + " - " + getString(ID_SECTION), List.IMPLICIT);
									for (int i = 0; i < schedule.getSectionCount(); ++i) {
										detailList.append(schedule.getSectionName(i), loadIcon(IC_FACULTY));
									}
									elementMenuCmd = 'U';
									addCommands(detailList, getString(ID_OK));
									showScreen(detailList);
								}
								break;
							case 2:
								selectedClass = -1;
								selectedSection = -1;
								createElementMenu();
								showScreen(elementMenu);
								break;
						}
						break;
					case 'Z':
						selectedNestedMember = selected;
						// Updates the student row in place instead of rebuilding the menu, finding
						// it by its 'Z' code.
						elementMenu.set(elementMenuCodes.indexOf('Z'), schedule.getClassEntryName(selectedClass, selectedNestedMember), loadIcon(IC_STUDENT));
						showScreen(elementMenu);
						break;
					case 'U':
						selectedSection = selected;
						// Choosing a section clears the class, so at most one of selectedClass and
						// selectedSection is non-negative after a pick.
						selectedClass = -1;
						createElementMenu();
						showScreen(elementMenu);
						break;
					case 'T':
						selectedClass = selected;
						selectedSection = -1;
						selectedNestedMember = -1;
						// Resets the member and all nested values to -1 and sizes the array for
						// the new class. That keeps the length rule createElementMenu relies on.
						selectedNestedValues = new int[schedule.getClassValueCount(selectedClass)];
						for (int i = 0; i < selectedNestedValues.length; ++i) {
							selectedNestedValues[i] = -1;
						}
						createElementMenu();
						showScreen(elementMenu);
						break;
					default:
						int field = elementMenuCmd - 1000;
						// Stores the chosen row for this field and relabels the matching menu row,
						// located by its 1000-based code.
						selectedNestedValues[field] = selected;
						elementMenu.set(elementMenuCodes.indexOf(elementMenuCmd), schedule.getNestedName(selectedClass, field, selectedNestedValues[field]), loadIcon(IC_STUDENT));
						showScreen(elementMenu);
						break;
				}
			}
		}
		if (s == elementList) {
			if (command == Command.BACK) {
				showScreen(timetableCanvas);
			}
			if (command == Command.SCREEN) {
				int selected = elementList.getSelectedIndex();
				// Uses the row position as an index into the canvas's visible arrays, which were
				// filled when this list was built.
				int record = timetableCanvas.visibleIds[selected];
				showLessonDetails(record, timetableCanvas.visibleIndexes[selected]);
			}
		}
		if (s == detailForm) {
			if (command == Command.BACK) {
				if (elementList != null) {
					showScreen(elementList);
				} else {
					showScreen(timetableCanvas);
				}
			}
			if (command == Command.SCREEN) {
				membersForm = new Form(getString(ID_STUDENTS));
				int[] classIds = schedule.getClassIds(selectedRecord);
				for (int i = 0; i < classIds.length; ++i) {
					int classIndex = classIds[i];
					// Lists a class here only when its looked-up value equals its class order.
					// That is the same case that let showLessonDetails add this command. For such
					// a class, each entry with a non-negative value whose flag is set from the
					// record's start position is listed.
					if (schedule.lookupValue(selectedRecord, classIndex) == schedule.getClassOrder(classIndex)) {
						membersForm.append(loadIcon(IC_CLASS));
						membersForm.append(schedule.getClassLabel(classIndex) + "\n");
						int start = schedule.findRecordPosition(selectedRecord, classIndex);
						for (int j = 0; j < schedule.getClassEntryCount(classIndex); ++j) {
							int currentValue = schedule.getClassEntryValue(classIndex, j);
							if (currentValue >= 0 && schedule.isFlagSet(start, currentValue)) {
								membersForm.append(schedule.getClassEntryName(classIndex, j) + "\n");
							}
						}
					}
				}
				// Gives the form only a Back command, since null skips the extra screen command.
				addCommands(membersForm, null);
				showScreen(membersForm);
			}			
		}
		if (s == membersForm) {
			if (command == Command.BACK) {
				showScreen(detailForm);
			}
		}
		if (s == versionForm) {
			if (command == Command.BACK) {
				showScreen(mainMenu);
			}
		}
	}

	private void exitApp() {
		notifyDestroyed();
	}

	private void showVersion() {
		versionForm = new Form(getString(ID_ABOUT));
		versionForm.append(loadIcon(IC_LOGO));
		versionForm.append(getString(ID_APP) + "\n");
		versionForm.append(getString(ID_ABOUT_TEXT) + "\n");
		versionForm.append(getString(ID_VERSION) + " " + getString(ID_DATE));
		addCommands(versionForm, null);
		showScreen(versionForm);
	}

	private void showLessonDetails(int recordIndex, int entry) {
		// Remembers the record so the members command on this form can rebuild the class entry
		// list for it.
		selectedRecord = recordIndex;
		detailForm = new Form(getString(ID_INFO));
		boolean foundAll = false;
		int lessonId = schedule.getRecordId(recordIndex);
		detailForm.append(loadIcon(IC_LESSON));
		detailForm.append(schedule.getAltName(lessonId) + "\n");
		int[] sectionIds = schedule.getSectionIds(recordIndex);
		for (int i = 0; i < sectionIds.length; ++i) {
			detailForm.append(loadIcon(IC_FACULTY));
			detailForm.append(schedule.getSectionName(sectionIds[i]) + "\n");
		}
		int[] classIds = schedule.getClassIds(recordIndex);
		for (int i = 0; i < classIds.length; ++i) {
			detailForm.append(loadIcon(IC_CLASS));
			int classIndex = classIds[i];
			String content = schedule.getClassLabel(classIndex);
			int valueIndex = schedule.lookupValue(recordIndex, classIndex);
			int classOrder = schedule.getClassOrder(classIndex);
			// When any class's looked-up value equals its class order, the form gets an extra
			// students command at the end.
			if (valueIndex == classOrder) {
				foundAll = true;
			}
			boolean first = true;
			// For a value other than 0 and the class order, appends the names of the nested items
			// whose flags are set. For example, a class label "3A" with items 0 and 2 flagged
			// becomes "3A (x, z)".
			if (valueIndex > 0 && valueIndex != classOrder) {
				int start = schedule.findRecordPosition(recordIndex, classIndex);
				for (int j = 0; j < schedule.getClassValue(classIndex, valueIndex); ++j) {
					if (schedule.isFlagSet(start, j)) {
						if (first) {
							content += " (";
							first = false;
						} else {
							content += ", ";
						}				
						content += schedule.getNestedName(classIndex, valueIndex, j);
					}
				}
				content += ")";
			}
			detailForm.append(content + "\n");
		}
		int[] groupIds = schedule.getGroupIds(recordIndex, entry);
		for (int i = 0; i < groupIds.length; ++i) {
			// Skips negative group ids, so only real groups get a row.
			if (groupIds[i] >= 0) {
				detailForm.append(loadIcon(IC_ROOM));
				detailForm.append(schedule.getGroupName(groupIds[i]) + "\n");
			}
		}
		addCommands(detailForm, null);
		if (foundAll) {
			detailForm.addCommand(new Command(getString(ID_STUDENTS), Command.SCREEN, 1));
		}
		showScreen(detailForm);
	}

	private void createTimetableCanvas() {
		// Passes both font settings through createFont, so each of them selects a font size.
		timetableCanvas = new TableCanvas(schedule, createFont(fontSize), createFont(fontStyle), zoomScales[zoomH], zoomScales[zoomV]);
		Display ourDisplay = Display.getDisplay(this);
		// Tells the canvas whether the display is monochrome and how many colours it has, together
		// with the chosen shade level.
		timetableCanvas.applyTheme(!ourDisplay.isColor(), ourDisplay.numColors(), shadeLevel);
		timetableCanvas.setCommandListener(this);
		timetableCanvas.addCommand(new Command(getString(ID_INFO), Command.SCREEN, 1));
		timetableCanvas.addCommand(new Command(getString(ID_BACK), Command.BACK, 2));
	}

	private static Font createFont(int index) {
		// Maps 1 to small, 2 to medium and any other value to large, all proportional and plain.
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, (index == 1) ? Font.SIZE_SMALL : (index == 2) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	private static String formatZoom(int index) {
		// Multiplies before concatenating, so index 1 gives 15 * 10 = "150%".
		return zoomScales[index] * 10 + "%";
	}

	private void resetConfig() {
		// Defaults are medium size (2), small second font (1), 150% zoom on both axes, shade 0 and
		// nothing selected.
		fontSize = 2;
		fontStyle = 1;
		zoomH = 1;
		zoomV = 1;
		shadeLevel = 0;
		selectedClass = -1;
		selectedSection = -1;
		selectedNestedMember = -1;
		selectedNestedValues = new int[0];
	}

	private void loadConfig() {
		// Resets first, so fields not found in an empty store keep their defaults.
		resetConfig();

		try {
			RecordStore store = RecordStore.openRecordStore("roz", true);
			// Reads only the first record. saveConfig keeps the store at a single record.
			RecordEnumeration re = store.enumerateRecords(null, null, true);
			if (re.hasNextElement()) {
				byte[] loaded = re.nextRecord();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(loaded));
				// readByte vracia znamienkovú hodnotu: -66 = 0xBE, -50 = 0xCE
				assertTrue(in.readByte() == -66);
				assertTrue(in.readByte() == -50);
				// Bytes come back in the order saveConfig writes them: size, style, vertical zoom,
				// horizontal zoom, shade.
				fontSize = in.readByte();
				assertTrue(fontSize >= 1 && fontSize <= 3);
				fontStyle = in.readByte();
				assertTrue(fontStyle >= 1 && fontStyle <= 3);
				zoomV = in.readByte();
				assertTrue(zoomV >= 0 && zoomV < zoomScales.length);
				zoomH = in.readByte();
				assertTrue(zoomH >= 0 && zoomH < zoomScales.length);
				shadeLevel = in.readByte();
				assertTrue(shadeLevel >= 0 && shadeLevel < 7);
				selectedClass = in.readShort();
				// Checks only the upper bound, because -1 is the stored "none" value.
				assertTrue(selectedClass < schedule.getClassCount());
				selectedSection = in.readShort();
				assertTrue(selectedSection < schedule.getSectionCount());
				selectedNestedMember = in.readShort();
				selectedNestedValues = new int[in.readShort()];
				for (int i = 0; i < selectedNestedValues.length; ++i) {
					selectedNestedValues[i] = in.readShort();
				}
				// Checks the class-dependent values only when a class is selected, since entry and
				// field counts exist only for a real class.
				if (selectedClass >= 0) {
					assertTrue(selectedNestedMember < schedule.getClassEntryCount(selectedClass));
					assertTrue(selectedNestedValues.length == schedule.getClassValueCount(selectedClass));
					for (int i = 0; i < selectedNestedValues.length; ++i) {
						assertTrue(selectedNestedValues[i] < schedule.getClassValue(selectedClass, i));
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception whatever) {
			whatever.printStackTrace();
			// Any failure, including a range check or a truncated record, discards everything read
			// so far and returns to the defaults.
			resetConfig();
		}
	}

	private void saveConfig() {
		try {
			RecordStore store = RecordStore.openRecordStore("roz", true);
			// Deletes every existing record before adding the new one, so the store ends up with
			// exactly one record in the layout loadConfig expects.
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				store.deleteRecord(re.nextRecordId());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeByte(0xBE);
			dos.writeByte(0xCE);
			dos.writeByte(fontSize);
			dos.writeByte(fontStyle);
			dos.writeByte(zoomV);
			dos.writeByte(zoomH);
			dos.writeByte(shadeLevel);
			// Writes shorts, so -1 survives the trip as readShort returns it signed.
			dos.writeShort(selectedClass);
			dos.writeShort(selectedSection);
			dos.writeShort(selectedNestedMember);
			dos.writeShort(selectedNestedValues.length);
			for (int i = 0; i < selectedNestedValues.length; ++i) {
				dos.writeShort(selectedNestedValues[i]);
			}
			byte[] stored = out.toByteArray();
			store.addRecord(stored, 0, stored.length);
			store.closeRecordStore();
		} catch (Exception whatever) {
			// A failed save is only printed. The in-memory settings stay as they are.
			whatever.printStackTrace();
		}
	}

	private void createMainMenu() {
		mainMenu = new List(getString(ID_APP), List.IMPLICIT);
		StringBuffer menuText = new StringBuffer();
		// Adds "my timetable" only when a class or section is selected. Settings and About are
		// always added last. For example, no selection, classes and sections but no groups or
		// entries gives the codes "TUNA".
		if (selectedClass >= 0 || selectedSection >= 0) {
			mainMenu.append(getString(ID_MY_TIMETABLE), loadIcon(IC_LOGO));
			menuText.append('M');
		}
		if (schedule.getClassCount() > 0) {
			mainMenu.append(getString(ID_CLASSES), loadIcon(IC_CLASS));
			menuText.append('T');
		}
		if (schedule.getSectionCount() > 0) {
			mainMenu.append(getString(ID_FACULTY), loadIcon(IC_FACULTY));
			menuText.append('U');
		}
		if (schedule.getGroupCount() > 0) {
			mainMenu.append(getString(ID_ROOMS), loadIcon(IC_ROOM));
			menuText.append('B');
		}
		if (schedule.hasClassEntries()) {
			mainMenu.append(getString(ID_STUDENTS), loadIcon(IC_STUDENT));
			menuText.append('Z');
		}
		mainMenu.append(getString(ID_APP_MENU_SETTINGS), loadIcon(IC_CONFIG));
		menuText.append('N');
		mainMenu.append(getString(ID_ABOUT), null);
		menuText.append('A');
		mainMenuCodes = menuText.toString();
		mainMenu.setCommandListener(this);
		mainMenu.addCommand(new Command(getString(ID_OK), Command.SCREEN, 1));
		mainMenu.addCommand(new Command(getString(ID_QUIT), Command.EXIT, 2));
	}

	private void createConfigMenu() {
		configMenu = new List(getString(ID_APP_MENU_SETTINGS), List.IMPLICIT);
		StringBuffer menuText = new StringBuffer();
		configMenu.append(getString(ID_MY_TIMETABLE), loadIcon(IC_LOGO));
		menuText.append('M');
		// Leaves the setting titles empty here because updateConfigMenu fills them right after,
		// once configMenuCodes is set.
		configMenu.append("", loadIcon(IC_FONT));
		menuText.append('k');
		configMenu.append("", loadIcon(IC_FONT));
		menuText.append('h');
		configMenu.append("", loadIcon(IC_ZOOM_V));
		menuText.append('V');
		configMenu.append("", loadIcon(IC_ZOOM_H));
		menuText.append('H');
		configMenu.append("", loadIcon(IC_BRIGHTNESS));
		menuText.append('J');
		configMenuCodes = menuText.toString();
		addCommands(configMenu, getString(ID_OK));
		updateConfigMenu();
	}

	private void updateConfigMenu() {
		for (int i = 0; i < configMenuCodes.length(); ++i) {
			String title;
			switch (configMenuCodes.charAt(i)) {
				case 'H':
					title = formatZoom(zoomH);
					break;
				case 'J':
					title = "+" + shadeLevel;
					break;
				case 'V':
					title = formatZoom(zoomV);
					break;
				case 'h':
					title = getString(ID_VZHLAD) + ": " + fontStyle;
					break;
				case 'k':
					title = getString(ID_VELKOST) + ": " + fontSize;
					break;
				default:
					// Skips rows such as 'M' whose label does not depend on a setting.
					continue;
			}	
			// Keeps each row's existing icon while replacing its text.
			configMenu.set(i, title, configMenu.getImage(i));
		}
	}

	private void createElementMenu() {
		elementMenu = new List(getString(ID_MY_TIMETABLE), List.IMPLICIT);
		StringBuffer menuText = new StringBuffer();
		String cleared = "? ";
		// With no class and no section selected, the menu has a single '0' placeholder row. With a
		// class, it has the class row, an optional student row and the nested field rows.
		if (selectedClass < 0 && selectedSection < 0) {
			menuText.append('0');
			elementMenu.append(cleared + getString(ID_CLASS) + "/" + getString(ID_SECTION), loadIcon(IC_LOGO));
		}
		if (selectedClass >= 0) {
			elementMenu.append(schedule.getClassLabel(selectedClass), loadIcon(IC_CLASS));
			menuText.append('0');

			if (schedule.getClassEntryCount(selectedClass) > 0) {	
				String title = cleared + getString(ID_STUDENT);
				if (selectedNestedMember >= 0) {
					title = schedule.getClassEntryName(selectedClass, selectedNestedMember);
				}
				elementMenu.append(title, loadIcon(IC_STUDENT));
				menuText.append('Z');
			}
			for (int i = 0; i < schedule.getClassValueCount(selectedClass); ++i) {
				int valueCount = schedule.getClassValue(selectedClass, i);
				// Shows a field only if it has more than one value and is not the class-order
				// field. An unchosen field shows "? " with its first two value names, plus " /
				// ..." when there are more.
				if (valueCount > 1 && i != schedule.getClassOrder(selectedClass)) {
					int value = selectedNestedValues[i];
					String title;
					if (value >= 0) {
						title = schedule.getNestedName(selectedClass, i, value);
					} else {
						title = cleared + schedule.getNestedName(selectedClass, i, 0) + " / " + schedule.getNestedName(selectedClass, i, 1);
						if (valueCount > 2) {
							title += " / ...";
						}
					}
					elementMenu.append(title, loadIcon(IC_STUDENT));
					// kód položky je 1000 + index poľa
					menuText.append((char) (1000 + i));
				}
			}
		}
		// A section row also uses code '0', so selecting it reopens the class/section chooser.
		if (selectedSection >= 0) {
			elementMenu.append(schedule.getSectionName(selectedSection), loadIcon(IC_FACULTY));
			menuText.append('0');
		}
		elementMenuCodes = menuText.toString();	
		// Uses the delete label for the screen command, which commandAction handles for this menu
		// by opening the chooser for the selected row.
		addCommands(elementMenu, getString(ID_DELETE));
	}

	private void showScreen(Displayable next) {
		Display.getDisplay(this).setCurrent(next);
	}

	private static void assertTrue(boolean value) {	
		if (!value) {
			// Turns a failed check into an exception, so that loadConfig's catch rejects the whole
			// stored record.
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Looks in the cache first, otherwise loads "/icons/<name>.png" and caches it. On an
	 * IOException it returns null and caches nothing, so the next call tries the file again.
	 */
	private Image loadIcon(String name) {
		try {
			Image loaded = (Image) imageCache.get(name);
			if (loaded != null) {
				return loaded;
			}
			String filename = "/icons/" + name + ".png";
			loaded = Image.createImage(filename);
			imageCache.put(name, loaded);
			return loaded;
		} catch (IOException whatever) {
			whatever.printStackTrace();
			return null;
		}
	}

	private String getString(int id) {
		return schedule.decodeString(id);
	}

	/**
	 * Makes this MIDlet the listener and always adds Back at priority 2. The optional screen
	 * command with the given label goes at priority 1.
	 */
	private void addCommands(Screen display, String option) {
		display.setCommandListener(this);
		if (option != null) {
			display.addCommand(new Command(option, Command.SCREEN, 1));
		}
		display.addCommand(new Command(getString(ID_BACK), Command.BACK, 2));
	}

}
