/*
 * Holds an angle as whole degrees, whole minutes and fractional seconds.
 */
package com.soltarex.wifileaks;

public class Degree {
	public int degree;
	public int minute;
	public double second;
}
