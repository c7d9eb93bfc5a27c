package com.lanratra.ibraceletplus.rtco;

/**
 * LOG is a constant false, so any if (MyDebug.LOG) branch never runs.
 */
class MyDebug {
    /* Set to true to enable debug logging.
     * It is recommended you leave this off for release.
     */
    static final boolean LOG = false;
}
