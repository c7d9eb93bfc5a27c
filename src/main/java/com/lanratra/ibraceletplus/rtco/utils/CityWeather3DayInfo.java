/*
 * Declares an empty class with no fields or methods.
 */
package com.lanratra.ibraceletplus.rtco.utils;

public class CityWeather3DayInfo {
}
