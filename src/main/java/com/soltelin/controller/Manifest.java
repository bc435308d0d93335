/*
 * Exposes the C2D_MESSAGE permission name as a constant in a nested permission class.
 */
package com.soltelin.controller;

/**
 * Manifest permission constants.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.soltelin.controller.pro.permission.C2D_MESSAGE";
	}
}
