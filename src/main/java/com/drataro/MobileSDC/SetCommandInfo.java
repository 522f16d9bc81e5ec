/*
 * Holds one item name and value pair, with no behavior.
 */
package com.drataro.MobileSDC;

class SetCommandInfo {
	
	String item;
	String value;

}
