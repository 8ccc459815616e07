/*
 * Provides the form for creating a grid or editing an existing GridAnnotation. The GeoPoint
 * constructor seeds only the two coordinate fields and leaves source null. The annotation
 * constructor copies every field from its GridModel and keeps the annotation. On apply, onEvent
 * parses the five text fields and turns the coordinates back into integers. It then asks the
 * MapEditor to add a new grid when source is null, or otherwise to apply the new parameters to
 * source.
 */
package app.editor;

import app.GameEngine;
import app.GeoPoint;
import app.chart.GridAnnotation;
import app.overlay.GridModel;
import app.ui2.NamedItem;
import app.ui3.ColorSwatch;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.util.FileUtil;

class EditRoutePanel extends ItemListView {
	MapEditor owner;
	TextField longitudeField = new TextField(GameEngine.getLocalizedString(514), "", 20, 16);
	TextField latitudeField = new TextField(GameEngine.getLocalizedString(515), "", 20, 16);
	TextField spacingField = new TextField(GameEngine.getLocalizedString(1441), "200", 20, 16);
	TextField rowsField = new TextField(GameEngine.getLocalizedString(516), "10", 20, 16);
	TextField colsField = new TextField(GameEngine.getLocalizedString(517), "10", 20, 16);
	ColorSwatch colorField = new ColorSwatch(GameEngine.getLocalizedString(651), 0, 64);
	ColorSwatch labelColorField = new ColorSwatch(GameEngine.getLocalizedString(650), 0, 64);
	TextButton applyButton = new TextButton(GameEngine.getLocalizedString(115), false);
	GridAnnotation source = null;

	public EditRoutePanel(GeoPoint point, MapEditor owner) {
		super(GameEngine.getLocalizedString(519), null);
		addItem(latitudeField);
		addItem(longitudeField);
		addItem(spacingField);

		addItem(rowsField);
		addItem(colsField);
		addItem(colorField);
		addItem(labelColorField);

		this.owner = owner;

		// convertTo is called before x and y are read, so the fields show the converted
		// coordinates. x goes to the latitude field and y to the longitude field.
		point.convertTo((byte) 1);
		// Coordinates are held as integers in units of 1/100000, so 4512345 shows as 45.12345.
		latitudeField
				.applyText(String.valueOf(point.x / 100000.0D));
		longitudeField
				.applyText(String.valueOf(point.y / 100000.0D));
		addItem(applyButton);
		setListener(this);
	}

	/**
	 * This constructor stores a non-null source, which makes onEvent update that annotation
	 * instead of adding a grid.
	 */
	public EditRoutePanel(GridAnnotation source, MapEditor owner) {
		super(GameEngine.getLocalizedString(519), null);
		addItem(latitudeField);
		addItem(longitudeField);
		addItem(spacingField);
		addItem(rowsField);
		addItem(colsField);
		addItem(colorField);
		addItem(labelColorField);
		this.source = source;
		this.owner = owner;
		// The cast throws unless the annotation's model is a GridModel.
		GridModel model = (GridModel) source.getModel();
		latitudeField.applyText(String.valueOf(model.startX / 100000.0D));
		longitudeField.applyText(String.valueOf(model.startY / 100000.0D));
		spacingField.applyText(String.valueOf(model.spacing));
		rowsField.applyText(String.valueOf(model.rows));
		colsField.applyText(String.valueOf(model.cols));
		colorField.setColor(model.color);
		labelColorField.setColor(model.labelColor);
		addItem(applyButton);
		setListener(this);
	}

	@Override
	public void onEvent(NamedItem source) {
		if (source == applyButton) {
			// errString tracks the message for the field that failed to parse
			int errString = 520;
			double latitude;
			double longitude;
			int spacing;
			int rows;
			int cols;
			try {
				latitude = Double.parseDouble(latitudeField.getText());
				// errString is advanced just before each parse. For example, non-numeric rows text
				// fails after errString became 523, so message 523 is shown.
				errString = 521;
				longitude = Double.parseDouble(longitudeField.getText());
				errString = 522;
				spacing = Integer.parseInt(spacingField.getText());
				errString = 523;
				rows = Integer.parseInt(rowsField.getText());
				errString = 524;
				cols = Integer.parseInt(colsField.getText());
			} catch (Exception e) {
				FileUtil.showAlert(GameEngine.getLocalizedString(errString));
				return;
			}
			int color = this.colorField.getColor();
			int labelColor = this.labelColorField.getColor();
			if (this.source == null) {
				// The cast truncates: a latitude of 45.123456 becomes 4512345.
				this.owner.addGrid((int) (latitude * 100000.0D), (int) (longitude * 100000.0D), spacing,
						rows, cols, color, labelColor);
			} else {
				this.owner.applyParams(this.source, (int) (latitude * 100000.0D), (int) (longitude * 100000.0D),
						spacing, rows, cols, color, labelColor);
			}
			close();

		} else {
			super.onEvent(source);
		}
	}
}
