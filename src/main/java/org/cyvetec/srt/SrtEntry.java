/*
 * One subtitle cue: start and end in milliseconds, plus its text.
 */
package org.cyvetec.srt;

public class SrtEntry {

	public long start;
	public long end;
	public String text; 
	
}
