/*
 * Application metadata entry: a name and its versions in a string-keyed map.
 */
package com.dorrerio.obbebex.pojo.config;

import java.util.HashMap;

public class MdApp {

	public String name;
	public HashMap<String, MdVersion> versions;

}
