package com.milalia.eptt.core.common;

/**
 * Per-message recipient counts; mid starts at -1, counts at 0.
 */
public class MessageStatusMetaData 
{
	public long mid = -1;
	public int total = 0;
	public int received = 0;
	public int opened = 0;

}
