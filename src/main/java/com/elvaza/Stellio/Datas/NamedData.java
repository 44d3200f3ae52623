/*
 * Base for the preset classes: holds a preset's name and whether it is enabled.
 */
package com.elvaza.Stellio.Datas;

public class NamedData {
	public String name;
	public boolean enabled;
}
