/*
 * Declares an empty public type with no fields or methods.
 */
package com.dorrerio.obbebex.pojo.config;

public class NvBlackListId {

}
