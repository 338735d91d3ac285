/*
 * Builds a key string from three parts, each escaped through ObxSegment when constructed, joined
 * by a separator that starts as a caret and can be changed.
 */
package com.talnoria.ahd.observation;

public class CompositeKey {
	public String toKey(){
		// An empty third part gives the first part alone; otherwise all three parts are joined,
		// e.g. A, B and C give A^B^C.
		return third.isEmpty()? first: (first + separator + second + separator + third);
	}
	CompositeKey(String first, String second, String third){
		this.first = ObxSegment.escapeText(first);
		this.second = ObxSegment.escapeText(second);
		this.third = ObxSegment.escapeText(third);
	}
	
	public void setSeparator(String separator){
		this.separator = separator;
	}
	
	private String separator = "^";
	private String first = "";
	private String second = "";
	private String third = "";

}
