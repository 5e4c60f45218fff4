/*
 * Composite widget with a 16-square arrow button at each end of its bounds and a text bar between
 * them. The children exist only after a subclass calls setupElements, whose supplier the text bar
 * reads its text from.
 */
package io.sylalio.mods.mm.client.gui.widgets;

import io.sylalio.mods.mm.client.gui.AbstractWidget;
import io.sylalio.mods.mm.client.gui.util.GuiPos;

import java.util.function.Supplier;

public class ArrowSelectWidget extends AbstractWidget {
	protected ArrowButtonWidget leftButton;
	protected ArrowButtonWidget rightButton;
	protected TextBarWidget textBar;
	
	public ArrowSelectWidget(GuiPos position) {
		super(position);
	}

	protected void setupElements(Supplier<String> text) {
		leftButton = addWidget(new ArrowButtonWidget(GuiPos.of(position.x(), position.y(), 16, 16), ArrowButtonWidget.ArrowDirection.LEFT));
		rightButton = addWidget(new ArrowButtonWidget(GuiPos.of(position.x() + position.w() - 16, position.y(), 16, 16), ArrowButtonWidget.ArrowDirection.RIGHT));
		// The bar starts 18 right of the left edge and is 36 narrower, leaving a 2-pixel gap
		// beside each button; width 100 gives a bar from x+18 to x+82.
		textBar = addWidget(new TextBarWidget(GuiPos.of(position.x() + 18, position.y() + 6, position.w() - 36, 16), text));
	}
}
