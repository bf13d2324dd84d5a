/*
 * Holds an empty main method that does nothing when run.
 */
package com.obsanix.coa.common.cons;

public class Snippet {

	public static void main(String[] args) {
	}
	
	
}
