/*
 * Geo map metadata entry holding name, URL and metadata strings.
 */
package com.dorrerio.obbebex.pojo.config;

class MdGeoMap {

	String metadata;
	String URL;
	String name;

}
