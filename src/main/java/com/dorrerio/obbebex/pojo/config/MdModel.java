/*
 * Device model metadata entry; the only field it holds is the name.
 */
package com.dorrerio.obbebex.pojo.config;

class MdModel {

	String name;

}
