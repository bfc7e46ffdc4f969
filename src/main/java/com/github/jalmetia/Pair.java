/*
 * Holds two values of independent types, set only by the constructor and read through the getters
 * afterward.
 */
package com.github.jalmetia;

/**
 * No equals or hashCode, so two pairs holding equal values still compare unequal.
 */
class Pair<F, S> {
	private F first;
	private S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

}
