package com.lanratra.ibraceletplus.rtco.utils;

/**
 * A notice record, the value type of NoticeItems.
 */
public class NoticeItem
{
}
