/*
 * Process-wide static switches. cssMode starts as INCLUDE, and the other fields start as 0 or
 * false until assigned.
 */
package com.github.jalmetia;

class CssConfig {

	static CssStatus cssMode = CssStatus.INCLUDE;
	static int maxDepth;

	static boolean stripStyles;
	static boolean keepFonts;
}
