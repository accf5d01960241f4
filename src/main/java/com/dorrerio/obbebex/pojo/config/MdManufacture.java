/*
 * Manufacturer metadata entry: a name and its models in a string-keyed map.
 */
package com.dorrerio.obbebex.pojo.config;

import java.util.HashMap;

class MdManufacture {

	String name;
	HashMap<String, MdModel> models;

}
