/*
 * Declares an empty type with no fields or behavior.
 */
package com.dorrerio.obbebex.pojo.config;

public class ErrorTracing {

}
