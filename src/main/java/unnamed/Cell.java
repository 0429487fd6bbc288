/*
 * Holds one drawable table entry: its item and occurrence, its column, row and span, the lane
 * slice it fills, and its label and shade colors.
 */
package unnamed;

public final class Cell {
	public int itemId;
	public int index;
	public int span;
	public int column;
	public int row;
	public int lane;
	public int laneCount;
	public int startLane;
	public int endLane;
	public int[] shades;
	public String label;
	public boolean active;
	
	/**
	 * Field-by-field copy; the shades array reference is shared, not cloned.
	 */
	public final Cell copy() {
		final Cell cell = new Cell();
		cell.itemId = this.itemId;
		cell.index = this.index;
		cell.span = this.span;
		cell.column = this.column;
		cell.row = this.row;
		cell.startLane = this.startLane;
		cell.endLane = this.endLane;
		cell.laneCount = this.laneCount;
		cell.label = this.label;
		cell.shades = this.shades;
		cell.lane = this.lane;
		cell.active = this.active;
		return cell;
	}
}
