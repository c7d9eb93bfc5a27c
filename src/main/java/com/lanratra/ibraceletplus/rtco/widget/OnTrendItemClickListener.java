package com.lanratra.ibraceletplus.rtco.widget;

/**
 * Listener type that TrendBarGraph2 keeps for item clicks; taps are reported through
 * TrendBarGraph2.OnBarClickedListener.
 */
public interface OnTrendItemClickListener {
}
