/*
 * Eight anchor points, the four corners and four edge midpoints, listed clockwise from the top
 * left.
 */
package io.sylalio.mods.mm.client.gui.util;

public enum GuiAlignment {
	LEFT_TOP,
	CENTER_TOP,
	RIGHT_TOP,
	RIGHT_CENTER,
	RIGHT_BOTTOM,
	CENTER_BOTTOM,
	LEFT_BOTTOM,
	LEFT_CENTER
}
