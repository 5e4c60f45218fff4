/*
 * Immutable event record that carries the x and y of a click.
 */
package io.sylalio.mods.mm.client.gui.event;

public record GuiClickEvent(int x, int y) {
}
