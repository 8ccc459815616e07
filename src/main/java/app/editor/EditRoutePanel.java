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

/**
 * Form for a grid annotation. With no source, applying creates one through the owner; with a
 * source, it updates that annotation.
 */
class EditRoutePanel extends ItemListView {
	MapEditor owner;
	TextField speedField = new TextField(GameEngine.getLocalizedString(514), "", 20, 16);
	TextField latitudeField = new TextField(GameEngine.getLocalizedString(515), "", 20, 16);
	TextField zoomField = new TextField(GameEngine.getLocalizedString(1441), "200", 20, 16);
	TextField widthField = new TextField(GameEngine.getLocalizedString(516), "10", 20, 16);
	TextField heightField = new TextField(GameEngine.getLocalizedString(517), "10", 20, 16);
	ColorSwatch leftField = new ColorSwatch(GameEngine.getLocalizedString(651), 0, 64);
	ColorSwatch rightField = new ColorSwatch(GameEngine.getLocalizedString(650), 0, 64);
	TextButton applyButton = new TextButton(GameEngine.getLocalizedString(115), false);
	GridAnnotation source = null;

	public EditRoutePanel(GeoPoint point, MapEditor owner) {
		super(GameEngine.getLocalizedString(519), null);
		addItem(latitudeField);
		addItem(speedField);
		addItem(zoomField);

		addItem(widthField);
		addItem(heightField);
		addItem(leftField);
		addItem(rightField);

		this.owner = owner;

		point.convertTo((byte) 1);
		// Coordinates are held as integers in units of 1/100000, so 4512345 shows as 45.12345.
		// speedField carries the longitude.
		latitudeField
				.applyText(String.valueOf(point.x / 100000.0D));
		speedField
				.applyText(String.valueOf(point.y / 100000.0D));
		addItem(applyButton);
		setListener(this);
	}

	public EditRoutePanel(GridAnnotation source, MapEditor owner) {
		super(GameEngine.getLocalizedString(519), null);
		addItem(latitudeField);
		addItem(speedField);
		addItem(zoomField);
		addItem(widthField);
		addItem(heightField);
		addItem(leftField);
		addItem(rightField);
		this.source = source;
		this.owner = owner;
		// The source's model must be a GridModel; any other model throws ClassCastException here.
		GridModel model = (GridModel) source.getModel();
		latitudeField.applyText(String.valueOf(model.startX / 100000.0D));
		speedField.applyText(String.valueOf(model.startY / 100000.0D));
		zoomField.applyText(String.valueOf(model.spacing));
		widthField.applyText(String.valueOf(model.rows));
		heightField.applyText(String.valueOf(model.cols));
		leftField.setColor(model.color);
		rightField.setColor(model.labelColor);
		addItem(applyButton);
		setListener(this);
	}

	@Override
	public void onEvent(NamedItem source) {
		if (source == applyButton) {
			// errString tracks the message for the field that failed to parse
			int errString = 520;
			double lat;
			double spd;
			int zoom;
			int length;
			int step;
			try {
				lat = Double.parseDouble(latitudeField.getText());
				errString = 521;
				spd = Double.parseDouble(speedField.getText());
				errString = 522;
				zoom = Integer.parseInt(zoomField.getText());
				errString = 523;
				length = Integer.parseInt(widthField.getText());
				errString = 524;
				step = Integer.parseInt(heightField.getText());
			} catch (Exception e) {
				FileUtil.showAlert(GameEngine.getLocalizedString(errString));
				return;
			}
			int left = this.leftField.getColor();
			int right = this.rightField.getColor();
			if (this.source == null) {
				// Scaling back truncates toward zero: 45.123456 becomes 4512345, and -0.000009
				// becomes 0.
				this.owner.addGrid((int) (lat * 100000.0D), (int) (spd * 100000.0D), zoom,
						length, step, left, right);
			} else {
				this.owner.applyParams(this.source, (int) (lat * 100000.0D), (int) (spd * 100000.0D),
						zoom, length, step, left, right);
			}
			// Reached only after every field has parsed; a parse failure shows its alert and
			// leaves the panel open.
			close();

		} else {
			super.onEvent(source);
		}
	}
}
