/*
 * Operating system metadata entry: a name and its versions in a string-keyed map.
 */
package com.dorrerio.obbebex.pojo.config;

import java.util.HashMap;

class MdOS {

	String name;
	HashMap<String, MdVersion> versions;

}
