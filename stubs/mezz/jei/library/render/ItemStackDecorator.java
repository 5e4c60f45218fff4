// Stand-in for JEI's ItemStackDecorator: the decorator that draws an item stack's count over its slot. The mod's
// JEI mixin knows it by its class name only.
package mezz.jei.library.render;

public class ItemStackDecorator {
}
