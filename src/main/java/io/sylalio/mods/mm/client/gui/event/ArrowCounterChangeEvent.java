/*
 * Immutable event record that carries one int value.
 */
package io.sylalio.mods.mm.client.gui.event;

public record ArrowCounterChangeEvent(int value) {
}
