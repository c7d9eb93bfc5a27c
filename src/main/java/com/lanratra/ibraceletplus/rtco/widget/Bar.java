package com.lanratra.ibraceletplus.rtco.widget;

import android.graphics.Path;
import android.graphics.Region;

/**
 * One bar of TrendBarGraph2: its value, colour, axis label, the name shown in the headline and a
 * second name, plus the hit area that onDraw stores for touch handling.
 */
public class Bar {
	private String startTime;
	private int color;
	private String name;
	private String name2;
	private int value;
	private boolean setvaluetext;
	/**
	 * null until setPath is called. onDraw stores it there for hit testing.
	 */
	private Path path;
	/**
	 * null until setRegion is called. Touch handling tests taps against it.
	 */
	private Region region;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Plain decimal with no grouping: 1234 gives "1234".
	 */
	public String getValueString() {
		return String.valueOf(value);
	}

	public boolean isSetvaluetext() {
		return setvaluetext;
	}

	/**
	 * Same flag as isSetvaluetext reads.
	 */
	public void setSetvaluetextenble(boolean setvaluetext) {
		this.setvaluetext = setvaluetext;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
	}
}
