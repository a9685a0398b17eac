/*
 * Declares a public class with no fields, constructors beyond the default, or methods.
 */
package com.cymevia.ibcbetplus.utils;

public class CacheUtil {}
