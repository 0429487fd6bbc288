/*
 * Draws a grid of compact rows by columns on an MIDP canvas and fills it with Cell bars built from
 * a ResourceDictionary. setSelection and the select methods reset the selection state, choose a
 * grouping mode and a page count, and reload items. rebuildItems runs the loader for each group
 * that is set and then assignLanes, which stacks overlapping active cells into horizontal lanes.
 * keyPressed moves the cursor, scrolls so the cursor stays visible, and on FIRE cycles pageIndex
 * and reloads. paint draws the headers and grid, then the items, then the cursor; the items vector
 * is shared by the loaders, the lane logic, the painting and collectVisibleItems.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TableCanvas extends Canvas {
	// Cached geometry and runtime state for the table view.
	public int rowCount;
	/**
	 * Pixel sizes of the row header column, the column header row and one cell; the constructor
	 * derives all of them from font heights.
	 */
	public int headerWidth;
	public int headerHeight;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Count of whole cells that fit beside and below the headers, computed once in the constructor
	 * from the canvas size.
	 */
	public int visibleColumns;
	public int visibleRows;
	public Font font;
	/**
	 * Index 0 holds the caller's cell font and index 1 a small fallback used by drawCellText; the
	 * heights are cached alongside.
	 */
	public Font fonts[];
	public int fontHeights[];
	public int backgroundColor;
	public int gridColor;
	public int cursorFillColor;
	public int cursorBorderColor;
	public int rowTextColor;
	public int columnTextColor;
	public int cellTextColor;
	public int pageTextColor;
	public boolean showBorders;
	public boolean showShades;
	/**
	 * Top-left scrolled cell; keyPressed keeps the cursor between it and it plus visibleColumns or
	 * visibleRows minus one.
	 */
	public int firstColumn;
	public int firstRow;
	public int minColumn;
	public int maxColumn;
	public int cursorColumn;
	public int cursorRow;
	/**
	 * Filled by collectVisibleItems with the item ids and occurrence indexes at the cursor cell,
	 * in lane order.
	 */
	public int visibleIds[];
	public int visibleIndexes[];
		
	// Data source for grouped table cells.
	public ResourceDictionary model;

	// Current grouping, filtering, and paging selections.
	public int rowGroup;
	public int columnGroup;
	public int extraGroup;
	/**
	 * -1 means no value is selected.
	 */
	public int selectedIndex;
	public int selectedValue;
	/**
	 * Indexed by class value index: -1 means no filter, otherwise loadRowItems keeps an item only
	 * if this flag number is set for it.
	 */
	public int filterValues[];
	public boolean active;
	public int shadeLevel;
	/**
	 * Used as the modulus when FIRE is pressed, so it must be positive by then.
	 */
	public int pageCount;
	public int pageIndex;
	/**
	 * Cells for the current page and grouping; the loaders fill it, findFreeLane and assignLanes
	 * read it, and drawItems paints it.
	 */
	public Vector items;
	
	// Initialize geometry, cursor position, and display resources.
	public TableCanvas(ResourceDictionary model, Font cellFont, Font font, int cellWidthScale, int cellHeightScale) {
		backgroundColor = 0xe0e0e0;
		gridColor = 0xc0c0c0;
		cursorFillColor = 0x000000;
		cursorBorderColor = 0x000000;
		rowTextColor = 0x000000;
		columnTextColor = 0x000000;
		cellTextColor = 0x000000;
		pageTextColor = 0x606060;
		showBorders = false;
		showShades = true;
		headerWidth = 15;
		headerHeight = 10;
		cellWidth = 15;
		cellHeight = 10;
		fonts = new Font[2];
		fontHeights = new int[2];
		rowGroup = -1;
		columnGroup = -1;
		extraGroup = -1;
		selectedIndex = -1;
		selectedValue = -1;
		filterValues = new int[0];
		shadeLevel = 0;
		items = new Vector();

		this.model = model;
		rowCount = model.activeCount;
		minColumn = model.minColumn;
		maxColumn = model.maxColumn;
		firstColumn = minColumn;
		firstRow = 0;
		cursorColumn = firstColumn;
		cursorRow = firstRow;

		this.font = font;
		headerHeight = font.getHeight() + 2;

		// Row header width is 1.5 font heights plus 2 pixels; a 12-pixel font gives 12*15/10+2 =
		// 20.
		headerWidth = font.getHeight() * 15 / 10 + 2;

		fonts[0] = cellFont;
		fontHeights[0] = fonts[0].getHeight();

		fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeights[1] = fonts[1].getHeight();

		// The scales are tenths of the cell font height: height 14 with scale 15 gives 14*15/10+2
		// = 23 pixels.
		cellHeight = fontHeights[0] * cellHeightScale / 10 + 2;

		cellWidth = fontHeights[0] * cellWidthScale / 10 + 2;

		// One pixel is kept for the closing grid line; width 240, header 20 and cell 23 give
		// (240-1-20)/23 = 9 columns.
		visibleColumns = (getWidth() - 1 - headerWidth) / cellWidth;

		visibleRows = (getHeight() - 1 - headerHeight) / cellHeight;
	}
	
	/**
	 * filterValues, pageCount and pageIndex are left as they are.
	 */
	private void resetSelection() {
		// Reset group and selection state.
		columnGroup = -1;
		extraGroup = -1;
		rowGroup = -1;
		selectedIndex = -1;
		selectedValue = -1;
		active = false;
	}
	
	public final void collectVisibleItems() {
		// Gather unique items present at the current cursor cell, ordered by lane.
		final Vector selected = new Vector();
		int i, j;
		for (i = 0; i < items.size(); ++i) {
			final Cell cell = (Cell) items.elementAt(i);
			int column = cell.column;
			int row = cell.row;
			int span = cell.span;
			// A cell covers the cursor when column <= cursorColumn < column+span; column 3 with
			// span 2 matches cursor columns 3 and 4.
			if (row == cursorRow && column + span > cursorColumn && column <= cursorColumn) {
				int itemId = cell.itemId;
				boolean found = false;
				int lane = 0;
				// The scan stops at the first kept cell whose lane is not below this one, giving
				// the insertion point that keeps lane order; a duplicate item id is only detected
				// among cells scanned before that point.
				for (j = 0; j < selected.size(); ++j) {
					final Cell selectedCell = (Cell) selected.elementAt(j);
					if (selectedCell.itemId == itemId) {
						found = true;
					}
					if (selectedCell.lane >= cell.lane) {
						break;
					}
				}
				if (!found) {
					selected.insertElementAt(cell, j);
				}
			}
		}
		// Both arrays are replaced on each call and are empty when no cell covers the cursor.
		visibleIds = new int[selected.size()];
		visibleIndexes = new int[selected.size()];
		for (i = 0; i < selected.size(); ++i) {
			final Cell cell = (Cell) selected.elementAt(i);
			visibleIds[i] = cell.itemId;
			visibleIndexes[i] = cell.index;
		}
	}
	
	/**
	 * Each loader clears items first, so when several groups are set only the last loader's cells
	 * remain.
	 */
	private void rebuildItems() {
		items.removeAllElements();
		if (rowGroup >= 0) {
			loadRowItems();
		}
		if (columnGroup >= 0) {
			loadColumnItems();
		}
		if (extraGroup >= 0) {
			loadExtraItems();
		}
		assignLanes();
	}
	
	/**
	 * Builds cells for the items of rowGroup; cells whose class value matches the group's class
	 * order are active and get their own lanes, all others become lane segments taken from the
	 * item's flags.
	 */
	private void loadRowItems() {
		items.removeAllElements();
		final int itemIds[] = model.readChildIds(rowGroup);
		for (int i = 0; i < itemIds.length; ++i) {
			final int itemId = itemIds[i];
			final int span = model.getRecordSpan(itemId);
			final String label = model.getName(model.getRecordId(itemId));
			final int sectionIds[] = model.getSectionIds(itemId);
			final int shades[] = new int[sectionIds.length];
			for (int j = 0; j < sectionIds.length; ++j) {
				shades[j] = model.getSectionColor(sectionIds[j]);
			}
			// The value index also selects the item's filter slot, and getClassValue gives the
			// lane count for that value.
			int classValueIndex = model.lookupValue(itemId, rowGroup);
			boolean primary = classValueIndex == model.getClassOrder(rowGroup);
			int laneCount = model.getClassValue(rowGroup, classValueIndex);
			final int groupFlagsOffset = model.findRecordPosition(itemId, rowGroup);
			// A filtered value keeps the item only if its flag is set, and collapses it to a
			// single lane.
			if(filterValues[classValueIndex] >= 0){
				if(!model.isFlagSet(groupFlagsOffset,filterValues[classValueIndex])){
					continue;
				}
				laneCount = 1;
			}
			Cell template = new Cell();
			template.itemId = itemId;
			template.span = span;
			template.shades = shades;
			template.label = label;
			template.lane = -1;
			template.active = primary;
			template.laneCount = laneCount;
			final int occurrenceCount = model.getEntryCount(itemId);
			int k;
			// Only occurrences that match the current pageIndex produce cells.
			for (k = 0; k < occurrenceCount; ++k) {
				if (model.isMatchingValue(itemId, k, pageIndex)) {
					int column = model.getEntryColumn(itemId, k);
					int row = model.toCompactIndex(model.getEntryWord(itemId, k));
	
					// The loop runs one past the last lane so that a run of filled lanes reaching
					// the end is still closed; with laneCount 4 and flags set for lanes 1 and 2,
					// lane 3 closes one segment spanning lanes 1 to 2.
					if (!primary) {
						int fillStart = 0;
						boolean wasFilled = false;
						for (int laneValue = 0; laneValue <= laneCount; laneValue++) {
							boolean isFilledLane = false;
							if (laneValue < laneCount) {
								// A single lane counts as filled without reading any flag.
								if(laneCount == 1){
									isFilledLane = true;
								}
								else{
									isFilledLane = model.isFlagSet(groupFlagsOffset, laneValue);
								}
							}
							
							if (isFilledLane) {
								// The template keeps the first filled lane, and later occurrences
								// of the same item reuse that value.
								if (template.lane < 0) {
									template.lane = laneValue;
								}
								
								if (!wasFilled) {
									fillStart = laneValue;
								}
							}
							
							else if (wasFilled) {
								Cell segment = template.copy();
								segment.column = column;
								segment.row = row;
								segment.index = k;
								segment.startLane = fillStart;
								segment.endLane = laneValue - 1;
	
								items.addElement(segment);
							}
							
							wasFilled = isFilledLane;
						}
					}
					
					else {
						// An active cell takes the lowest lane that no earlier active cell in the
						// same row and columns uses; assignLanes later fills startLane, endLane
						// and laneCount.
						Cell primarySegment = template.copy();
						primarySegment.column = column;
						primarySegment.row = row;
						primarySegment.index = k;
						primarySegment.lane = findFreeLane(column, row, span);
						items.addElement(primarySegment);
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds full-height cells for the items of extraGroup, keeping only occurrences that match
	 * the page and contain the group's value.
	 */
	private void loadExtraItems() {
		items.removeAllElements();
		final int itemIds[] = model.readGroupIds(extraGroup);
		for (int i = 0; i < itemIds.length; ++i) {
			final int itemId = itemIds[i];
			final int span = model.getRecordSpan(itemId);
			final int sectionIds[] = model.getSectionIds(itemId);
			final int shades[] = new int[sectionIds.length];
			for (int j = 0; j < sectionIds.length; ++j) {
				shades[j] = model.getSectionColor(sectionIds[j]);
			}
			// The label joins the item's class names with spaces and stays empty when there are
			// none.
			String label = "";
			final int classIds[] = model.getClassIds(itemId);
			for (int j = 0; j < classIds.length; ++j) {
				if (j == 0) {
					label = model.getClassName(classIds[j]);
				} else {
					label = label + " " + model.getClassName(classIds[j]);
				}
			}
			// active is left false, so assignLanes never changes these cells and they keep one
			// lane covering the whole row height.
			Cell template = new Cell();
			template.itemId = itemId;
			template.span = span;
			template.shades = shades;
			template.label = label;
			template.laneCount = 1;
			template.startLane = 0;
			template.endLane = 0;
			final int occurrenceCount = model.getEntryCount(itemId);
			for (int k = 0; k < occurrenceCount; ++k) {
				if (model.isMatchingValue(itemId, k, pageIndex) && model.containsValue(itemId,k,extraGroup)) {
					int startColumn = model.getEntryColumn(itemId, k);
					int row = model.toCompactIndex(model.getEntryWord(itemId, k));
					Cell segment = template.copy();
					segment.column = startColumn;
					segment.row = row;
					segment.index = k;
					items.addElement(segment);
				}
			}
		}
	}
	
	/**
	 * Same as loadExtraItems but reads the items of columnGroup and filters occurrences by page
	 * alone.
	 */
	private void loadColumnItems() {
		items.removeAllElements();
		final int itemIds[] = model.readSectionIds(columnGroup);
		for (int i = 0; i < itemIds.length; ++i) {
			final int itemId = itemIds[i];
			final int span = model.getRecordSpan(itemId);
			final int sectionIds[] = model.getSectionIds(itemId);
			final int shades[] = new int[sectionIds.length];
			for (int j = 0; j < sectionIds.length; ++j) {
				shades[j] = model.getSectionColor(sectionIds[j]);
			}
			String label = "";
			final int classIds[] = model.getClassIds(itemId);
			for (int j = 0; j < classIds.length; ++j) {
				if (j == 0) {
					label = model.getClassName(classIds[j]);
				} else {
					label = label + " " + model.getClassName(classIds[j]);
				}
			}
			Cell template = new Cell();
			template.itemId = itemId;
			template.span = span;
			template.shades = shades;
			template.label = label;
			template.laneCount = 1;
			template.startLane = 0;
			template.endLane = 0;
			final int occurrenceCount = model.getEntryCount(itemId);
			for (int k = 0; k < occurrenceCount; ++k) {
				if (model.isMatchingValue(itemId, k, pageIndex)) {
					int startColumn = model.getEntryColumn(itemId, k);
					int row = model.toCompactIndex(model.getEntryWord(itemId, k));
					Cell segment = template.copy();
					segment.column = startColumn;
					segment.row = row;
					segment.index = k;
					items.addElement(segment);
				}
			}
		}
	}
	
	// Set the shade level and, if requested, switch to the high-contrast color scheme.
	public final void applyTheme(boolean monochrome, int colorCount, int shadeLevel) {
		this.shadeLevel = shadeLevel;
		// Monochrome always turns on borders; only displays with fewer than 16 colors also get the
		// black-on-white palette and lose shading.
		if (monochrome) {
			if (colorCount < 16) {
				backgroundColor = 0xffffff;
				gridColor = 0x000000;
				cursorFillColor = 0x000000;
				cursorBorderColor = 0xffffff;
				rowTextColor = 0x000000;
				columnTextColor = 0x000000;
				cellTextColor = 0x000000;
				pageTextColor = 0x000000;
				showShades = false;
			}
			showBorders = true;
		}
	}
	
	/**
	 * The color is inverted, each channel is reduced by shadeLevel eighths of itself, and the
	 * result is inverted back; the mask clears low bits so the shift cannot carry between
	 * channels. At level 2, black becomes 0x3a3e3e, while level 0 returns the color unchanged.
	 */
	private int shadeColor(int color) {
		// Apply the shade level to a color value.
		color = 0xffffff - (color & 0xffffff);
		color = 0xffffff - (color - shadeLevel * ((color & 0xe8f8f8) >> 3));
		return color;
		
	}
	
	/**
	 * Only active cells count; a cell blocks when it is in the same row and lane and its column
	 * range overlaps column to column+span-1.
	 */
	private boolean isLaneBlocked(int column, int row, int span, int lane) {
		// Check whether a lane is already occupied by another item.
		for (int i = items.size() - 1; i >= 0; --i) {
			final Cell cell = (Cell) items.elementAt(i);
			if ( cell.active && cell.row == row && cell.column + cell.span > column && cell.column < column + span && cell.lane == lane) {
				return true;
			}
		}
		return false;
	}
	
	// Handle key input for cursor movement and page switching.
	public final void keyPressed(int key) {
		int oldColumn = cursorColumn;
		int oldRow = cursorRow;
		int oldPageIndex = pageIndex;
		// Cursor moves are clamped to minColumn..maxColumn and 0..rowCount-1.
		switch (getGameAction(key)) {
		case LEFT:
			if (cursorColumn > minColumn) {
				--cursorColumn;
			}
			break;

		case RIGHT:
			if (cursorColumn < maxColumn) {
				++cursorColumn;
			}
			break;

		case UP:
			if (cursorRow > 0) {
				--cursorRow;
			}
			break;

		case DOWN:
			if (cursorRow + 1 < rowCount) {
				++cursorRow;
			}
			break;

		case FIRE:
			// Cycles through the pages, so with pageCount 3 the index goes 0, 1, 2, 0; the items
			// are reloaded but the cursor stays where it is.
			pageIndex = (pageIndex + 1) % pageCount;
			rebuildItems();
			break;
			
		}
		// Scrolls just enough to show the cursor: with 9 visible columns and firstColumn 1, moving
		// to column 10 sets firstColumn to 2.
		if (oldColumn != cursorColumn || oldRow != cursorRow || oldPageIndex != pageIndex) {
			if (cursorColumn >= firstColumn + visibleColumns) {
				firstColumn = cursorColumn - visibleColumns + 1;
			}
			if (cursorRow >= firstRow + visibleRows) {
				firstRow = cursorRow - visibleRows + 1;
			}
			if (cursorColumn < firstColumn) {
				firstColumn = cursorColumn;
			}
			if (cursorRow < firstRow) {
				firstRow = cursorRow;
			}
			repaint();
		}
	}

	// Fill a trapezoid row by row, interpolating the left and right edges from top to bottom.
	private static void fillTrapezoid(Graphics g, int topLeft,
								int topRight, int top, int bottomLeft,
								int bottomRight, int bottom) {
		// Each pixel row is a one-pixel-high rectangle whose edges are interpolated with integer
		// division; the bottom row itself is not filled, and a zero or negative height draws
		// nothing.
		int leftDelta = bottomLeft - topLeft;
		int rightDelta = bottomRight - topRight;
		int windowHeight = bottom - top;
		if (windowHeight <= 0) {
			return;
		}
		for (int i = 0; i < windowHeight; i++) {
			int left = topLeft + leftDelta * i / windowHeight;
			int right = topRight + rightDelta * i / windowHeight;
			g.fillRect(left, top + i, right - left,1);
		}
	}
	// Draw the table header, grid, cursor, and visible items.
	public final void paint(Graphics graphics) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(gridColor);
		// The header box and grid lines reach maxColumn and the last row even when these lie past
		// the canvas edge.
		graphics.drawRect(headerWidth, 0, cellWidth * (maxColumn - firstColumn + 1), headerHeight);
		graphics.drawRect(0, headerHeight, headerWidth, cellHeight * (rowCount - firstRow));
		for (int row = firstRow + 1; row <= rowCount; row++) {
			graphics.drawLine(0, headerHeight + cellHeight * (row - firstRow), headerWidth + cellWidth * (maxColumn - firstColumn + 1),  headerHeight + cellHeight * (row - firstRow));
		}
		for (int column = firstColumn + 1; column <= maxColumn + 1; column++) {
			graphics.drawLine(headerWidth + cellWidth * (column - firstColumn), 0, headerWidth + cellWidth * (column - firstColumn), headerHeight + cellHeight * (rowCount - firstRow));
		}
		graphics.setFont(font);
		final int fontHeight = font.getHeight();
		graphics.setColor(rowTextColor);
		for (int i = firstRow; i < rowCount; i++) {
			// The row label is the model word for compact row i, truncated to 2.
			String s = model.getTruncatedWord(model.toWordIndex(i), 2);
			graphics.drawString(s, headerWidth / 2 + 1, headerHeight + cellHeight * (i - firstRow) + cellHeight - 1 - (cellHeight - fontHeight) / 2,Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (pageCount > 1) {
			graphics.setColor(pageTextColor);
			// The page number shown is one-based.
			graphics.drawString(String.valueOf(pageIndex % pageCount + 1), headerWidth / 2 + 1, headerHeight - 1,Graphics.HCENTER | Graphics.BOTTOM);
		}
		graphics.setColor(columnTextColor);

		for (int column = firstColumn; column <= maxColumn; column++) {
			graphics.drawString(String.valueOf(column),headerWidth + cellWidth * (column - firstColumn) + cellWidth / 2 + 1, headerHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
		}
		drawItems(graphics);
		// The outline is drawn solid in the fill color and then dotted in the border color, so the
		// monochrome theme gives a black and white dashed frame.
		int cursorX = headerWidth + (cursorColumn - firstColumn) * cellWidth;
		int cursorY = headerHeight + (cursorRow - firstRow) * cellHeight;
		graphics.setColor(cursorFillColor);
		graphics.drawRect(cursorX, cursorY, cellWidth, cellHeight);
		graphics.setStrokeStyle(Graphics.DOTTED);
		graphics.setColor(cursorBorderColor);
		graphics.drawRect(cursorX, cursorY, cellWidth, cellHeight);
		graphics.setStrokeStyle(Graphics.SOLID);

	}
	/**
	 * With two or more colors and shading on, the bar is cut into slanted stripes; with two colors
	 * and a width of 20, the first triangle has its full width at the top and the second has it at
	 * the bottom, meeting on the diagonal. One color gives a flat fill, and no colors or shading
	 * off gives white.
	 */
	private void drawShadedBar(Graphics g, int[] values, int x, int y , int w, int h) {
		int k = values.length;
		if (!showShades) {
			k = 0;
		}
		
		if (k > 1) {
			int x1 = x;
			int x2 = x + w;
			int y1 = y;
			int y2 = y + h;
			for (int i = 0; i < k; i++) {
				g.setColor(shadeColor(values[i]));
				int xA;
				int xAb;
				if (i == 0) {
					xA = x1;
					xAb = x1;
				} else {
					xA = x1 + i * w / (k - 1);
					xAb = x1 + (i - 1) * w / (k - 1);
				}
				int xB;
				int xBb;
				if (i == k - 1) {
					xB = x2;
					xBb = x2;
				} else {
					xB = x1 + (i + 1) * w / (k - 1);
					xBb = x1 + i * w / (k - 1);
				}
				fillTrapezoid(g, xA, xB, y1, xAb, xBb, y2);
			}
		}
		
		else {
			if (k == 1) {
				g.setColor(shadeColor(values[0]));
			}
			
			else {
				g.setColor(0xffffff);
			}
			
			g.fillRect(x, y, w, h);
		}
		
		if (showBorders) {
			g.setColor(gridColor);
			// The border lines sit at y-1 and y+h-1.
			g.drawLine(x, y - 1, x + w, y - 1);
			g.drawLine(x, y + h - 1, x + w, y + h - 1);
		}
	}

	private void drawCellText(Graphics g, String s, int column, int span, int y1,
			int y2, int textHeight) {
		int fontIndex = 0;
		// The small font is used when the lane is shorter than the cell font, and no text is drawn
		// if even that does not fit.
		if (textHeight < fontHeights[0]) {
			fontIndex = 1;
		}
		if (textHeight < fontHeights[fontIndex]) {
			return;
		}
		// A cell starting left of the scrolled view is clipped to its visible columns.
		if (column < firstColumn) {
			span -= firstColumn - column;
			column = firstColumn;
			if (span <= 0) {
				return;
			}
		}
		int x = headerWidth + cellWidth * (column - firstColumn) + 1;
		int w = cellWidth * span - 1;
		g.setColor(cellTextColor);
		boolean clipped = false;
		// Truncation is only tried when starting from the cell font: after switching to the small
		// font, characters are dropped until the text plus ".." fits, and the result is drawn
		// left-aligned inside a clip.
		if (fonts[fontIndex].stringWidth(s) > w && fontIndex == 0) {
			fontIndex = 1;
			if (fonts[fontIndex].stringWidth(s) > w) {
				clipped = true;
				int dotW = fonts[fontIndex].stringWidth("..");
				while (s.length() > 1) {
					s = s.substring(0, s.length() - 1);
					if (fonts[fontIndex].stringWidth(s) + dotW <= w) {
						break;
					}
				}
				s = s + "..";
			}
		}
		g.setFont(fonts[fontIndex]);
		if (!clipped) {
			// The bottom anchor centers the font vertically between y1 and y2.
			g.drawString(s, x + w / 2, (y2 - (y2 - y1 - fontHeights[fontIndex]) / 2), Graphics.HCENTER | Graphics.BOTTOM);
		} else {
			g.setClip(x, y1, w, y2 - y1);
			g.drawString(s, x, y2 - (y2 - y1 - fontHeights[fontIndex]) / 2, Graphics.LEFT | Graphics.BOTTOM);
			g.setClip(0, 0, 30000, 30000);
		}
	}

	private void drawItems(Graphics g) {
		// Without borders, one pixel is taken off so neighbouring rows keep a visible gap.
		int h = cellHeight;
		if (!showBorders) {
			h -= 1;
		}
		
		for (int i = 0; i < items.size(); i++) {
			final Cell cell = (Cell) items.elementAt(i);
			int column = cell.column;
			int row = cell.row;
			int span = cell.span;
			// Cells are skipped when off-screen; those starting up to one column or row past the
			// last full visible one are still drawn.
			if (row < 0 || column + span <= firstColumn || row < firstRow
					|| firstColumn + visibleColumns < column || firstRow + visibleRows < row) {
				continue;
			}
			int x = headerWidth + cellWidth * (column - firstColumn) + 1;
			int y = headerHeight + cellHeight * (row - firstRow) + 1;
			int w = cellWidth * span - 1;
			int startLane = cell.startLane;
			int endLane = cell.endLane;
			int laneCount = cell.laneCount;
			// A lane slice spans startLane to endLane of laneCount equal parts: h 22, laneCount 4
			// and lanes 1 to 2 give top y+5 and bottom y+16.
			int top = y + startLane * h / laneCount;
			int bottom = y + (endLane + 1) * h / laneCount;
			// Cells starting left of the view begin at the header edge and lose the hidden
			// columns' width.
			if (column < firstColumn) {
				x = headerWidth + 1;
				w -= (firstColumn - column) * cellWidth;
			}
			
			drawShadedBar(g,cell.shades, x, top, w, bottom - top );
			drawCellText(g, cell.label, column, span, top, bottom,(endLane - startLane + 1) * cellHeight / laneCount + 1);
		}
	}

	/**
	 * The caller's filterValues array is stored and written to in place; a column group's step
	 * size overrides the row group's page count when both are set.
	 */
	public final void setSelection(int selectedRowGroup, int selectedColumnGroup, int[] filterValues, int selectedValueIndex) {
		// Configure grouping, filters, and selected values for rendering.
		resetSelection();
		active = true;
		rowGroup = selectedRowGroup;
		columnGroup = selectedColumnGroup;
		this.filterValues = filterValues;
		this.selectedIndex = selectedValueIndex;
		if (rowGroup >= 0) {
			int i = model.getClassOrder(rowGroup);
			if (i >= 0) {
				filterValues[i] = -1;
				if (selectedIndex >= 0) {
					selectedValue = model.getClassEntryValue(rowGroup, selectedIndex);
					filterValues[i] = selectedValue;
				}
			}
			pageCount = model.getMaxWeekCycle(rowGroup);
		}
		if (columnGroup >= 0) {
			pageCount = ResourceDictionary.getStepSize(columnGroup);
		}
		rebuildItems();
	}
	/**
	 * Starts with every filter slot off, so each item is drawn with its full lane count.
	 */
	public final void selectGroup(int group) {
		resetSelection();
		rowGroup = group;
		pageCount = model.getMaxWeekCycle(rowGroup);
		filterValues = new int[model.getClassValueCount(rowGroup)];
		for (int i = 0; i < filterValues.length; i++) {
			filterValues[i] = -1;
		}
		rebuildItems();
	}

	/**
	 * Only the slot at the group's class order filters, on the selected value.
	 */
	public final void selectValue(int selectedRowGroup, int selectedValueIndex) {
		resetSelection();
		rowGroup = selectedRowGroup;
		selectedIndex = selectedValueIndex;
		pageCount = model.getMaxWeekCycle(rowGroup);
		selectedValue = model.getClassEntryValue(rowGroup, selectedIndex);
		int i = model.getClassOrder(rowGroup);
		filterValues = new int[model.getClassValueCount(rowGroup)];
		for (int j = 0; j < filterValues.length; j++) {
			filterValues[j] = -1;
		}
		if (i >= 0) {
			filterValues[i] = selectedValue;
		}
		rebuildItems();
	}

	public final void selectExtraGroup(int group) {
		resetSelection();
		extraGroup = group;
		pageCount = model.weekCount;
		rebuildItems();
	}

	/**
	 * Calls loadColumnItems directly; column cells stay inactive, so assignLanes would not change
	 * them anyway.
	 */
	public final void selectColumnGroup(int group) {
		resetSelection();
		columnGroup = group;
		pageCount = ResourceDictionary.getStepSize(columnGroup);
		loadColumnItems();
	}
	/**
	 * Two active cells at column 2 span 2 lane 0 and column 3 span 2 lane 1 grow one run from 2 to
	 * 4, so both get laneCount 2.
	 */
	private void assignLanes() {
		// For each row, group overlapping active items into column runs that share one lane count.
		for (int row = 0; row < rowCount; row++) {
			int right;
			for (int left = minColumn; left <= maxColumn; left = right + 1) {
				right = left;
				int maxLane = 0;
				for (int j = 0; j < items.size(); j++) {
					final Cell cell = (Cell) items.elementAt(j);
					if (!cell.active || cell.row != row || cell.column
							+ cell.span <= left || cell.column > right) {
						continue;
					}
					if (cell.lane > maxLane) {
						maxLane = cell.lane;
					}
					int end = cell.column + cell.span - 1;
					if (end > right) {
						right = end;
						// Setting j to -1 restarts the scan after the run widens, so cells that
						// only touch the new right end are included.
						j = -1;
					}
				}
				// Every cell in the run gets the same lane count, so their slices line up across
				// the run.
				int laneCount = maxLane + 1;
				for (int j = 0; j < items.size(); j++) {
					final Cell cell = (Cell) items.elementAt(j);
					if (!cell.active || cell.row != row || cell.column
							+ cell.span <= left || cell.column > right) {
						continue;
					}
					int lane = cell.lane;
					cell.startLane = lane;
					cell.endLane = lane;
					cell.laneCount = laneCount;
				}
			}
		}
	}

	/**
	 * Returns the lowest unblocked lane, so lanes depend on the order in which cells were added:
	 * the first overlapping cell gets 0 and the next gets 1.
	 */
	private int findFreeLane(int column, int row, int span) {
		int i;
		for (i = 0; isLaneBlocked(column, row, span, i); i++) {
		}
		return i;
	}
}
