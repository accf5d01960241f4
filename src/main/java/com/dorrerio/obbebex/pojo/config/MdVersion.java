/*
 * Version entry used by both MdApp and MdOS; it holds a name.
 */
package com.dorrerio.obbebex.pojo.config;

public class MdVersion {

	public String name;

}
