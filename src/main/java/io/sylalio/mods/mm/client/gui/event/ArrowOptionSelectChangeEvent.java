/*
 * Immutable event record that carries one int index.
 */
package io.sylalio.mods.mm.client.gui.event;

public record ArrowOptionSelectChangeEvent(int index) {
}
