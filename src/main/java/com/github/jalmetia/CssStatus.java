package com.github.jalmetia;

/**
 * How style sheets are treated; CssConfig starts with INCLUDE.
 */
enum CssStatus {
	INCLUDE
}
