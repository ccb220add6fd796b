package it.motive.inverterneo.adapter;

/**
 * One row of a page: either a group header (title only, read-only type "R") or a register with its
 * limits. Value is in display units (raw / scaleFactor), the limits are raw.
 */
public class ModbusItem {

	private String type;
	private int dataType;
	private int ID;
	private String description;
	private String measureUnit;
	private double value;
	private double minValue;
	private double maxValue;
	// Header rows keep 1, so the adapter's log10 of it gives 0 decimals.
	private int scaleFactor = 1;
	private String title;
	private boolean groupHeader;

	public ModbusItem(String title) {
		this.type = "R";
		this.title = title;
		this.groupHeader = true;
	}

	public ModbusItem(String type, int dataType, int ID, String description, String measureUnit, double value,
			double minValue, double maxValue, int scaleFactor) {
		this.type = type;
		this.dataType = dataType;
		this.ID = ID;
		this.description = description;
		this.measureUnit = measureUnit;
		this.value = value;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.scaleFactor = scaleFactor;
	}

	public String getType() {
		return type;
	}

	public int getDataType() {
		return dataType;
	}

	public int getID() {
		return ID;
	}

	public String getDescription() {
		return description;
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getMinValue() {
		return minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public int getScaleFactor() {
		return scaleFactor;
	}

	public String getTitle() {
		return title;
	}

	public boolean isGroupHeader() {
		return groupHeader;
	}
}
