/*
 * Lets the user edit the text, line color, fill color and fill opacity of a GraphView whose model
 * is OverlayOptions. The constructor fills the controls from the model, decoding the fill color's
 * top byte into one of ten 10% steps. On apply, onEvent writes the text, pushes a change holding
 * the old colors to the owner, then stores the new colors with the opacity packed back into the
 * top byte.
 */
package app.editor;

import app.GameEngine;
import app.chart.GraphView;
import app.overlay.OverlayOptions;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.ColorSwatch;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;

class EditStylePanel extends ItemListView {
	MapEditor owner;
	TextField nameField = new TextField(GameEngine.getLocalizedString(27), "", 20, 8);
	ColorSwatch colorField;
	ChoiceBox opacityChoice = new ChoiceBox(GameEngine.getLocalizedString(652), 1);
	ColorSwatch fillField;
	TextButton applyButton = new TextButton(GameEngine.getLocalizedString(115), false);
	GraphView target = null;

	public EditStylePanel(GraphView view, MapEditor owner) {
		super(GameEngine.getLocalizedString(654), null);
		colorField = new ColorSwatch(GameEngine.getLocalizedString(651), 0, 0);
		fillField = new ColorSwatch(GameEngine.getLocalizedString(653), 0, 0);
		addItem(nameField);
		addItem(colorField);
		addItem(fillField);
		addItem(opacityChoice);

		for (int opacity = 10; opacity <= 100; opacity += 10) {
			opacityChoice.addItem(opacity + "%", null);
		}

		this.owner = owner;
		this.target = view;
		OverlayOptions options = (OverlayOptions) view.getModel();
		nameField.applyText(String.valueOf(options.text != null ? options.text : ""));
		colorField.setColor(options.color);
		fillField.setColor(options.fillColor);
		// opacity is kept in the top byte; the 100% step is stored as 0
		int opacity = 10 * (255 & options.fillColor >> 24) / 250 - 1;
		if (opacity < 0) {
			opacity = 9;
		}

		opacityChoice.setSelection(opacity);
		addItem(applyButton);
		setListener(this);
	}

	@Override
	public void onEvent(NamedItem source) {
		if (source == applyButton) {
			target.item.text = nameField.getText();
			// An empty name is stored as null, the inverse of the constructor showing null as "".
			if (target.item.text.equals("")) {
				target.item.text = null;
			}

			// For example, index 4 (50%) gives 255*5/10 = 127. Index 9 gives 255, which is at
			// least 250 and so becomes 0.
			int opacity = 255 * (opacityChoice.getSelectedIndex() + 1) / 10;
			if (opacity >= 250) {
				opacity = 0;
			}

			owner.pushAction(new ValueChange(target, target.item.color,
					target.item.fillColor));
			owner.markDirty();
			// The low 24 bits keep the swatch's RGB, and the computed opacity replaces any alpha
			// the swatch returned.
			target.item.fillColor = 16777215 & fillField.getColor() | opacity << 24;
			target.item.color = 16777215 & colorField.getColor();
			close();
		} else {
			super.onEvent(source);
		}
	}
}
