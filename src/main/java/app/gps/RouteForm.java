/*
 * Dialog for entering a named entry with a code, a latitude choice, a longitude choice and a
 * value, and for passing them to a result listener. The constructor fills both choice boxes with
 * the same value-tagged options, setValues preloads the fields, and onEvent validates the input
 * when the submit button is pressed. After valid input the listener receives the trimmed texts and
 * the two selected choice values, and then the dialog closes.
 */
package app.gps;

import app.GameEngine;
import app.ui2.NamedItem;
import app.ui3.ChoiceBox;
import app.ui3.ItemListView;
import app.ui3.TextButton;
import app.ui3.TextField;
import app.ui4.ItemInfoView;

public class RouteForm extends ItemListView {
    /**
     * Each entry is shown as a three-digit octal label between "D" and a suffix; for example 19 is
     * shown as "D023N" or "D023I".
     */
    public static final int[] octalCodes = {19, 21, 22, 25, 26, 35, 39, 41, 44, 53, 57, 58, 59, 60, 76, 77, 78, 85, 89, 90, 92, 99, 106, 109, 110, 114, 117, 122, 124, 133, 147, 150, 163, 164, 165, 169, 177, 179, 181, 185, 198, 201, 205, 217, 227, 230, 233, 244, 245, 249, 265, 266, 267, 275, 281, 282, 293, 308, 309, 310, 323, 326, 334, 346, 358, 373, 390, 394, 404, 407, 409, 410, 428, 434, 436, 451, 458, 467, 473, 474, 476, 483, 492};
    /**
     * Each entry is shown divided by ten; for example 670 is listed as "67.0".
     */
    public static final int[] angleTenths = {670, 693, 719, 744, 770, 797, 825, 854, 885, 915, 948, 974, 1000, 1035, 1072, 1109, 1148, 1188, 1230, 1273, 1318, 1365, 1413, 1462, 1514, 1567, 1622, 1679, 1738, 1799, 1862, 1928, 2035, 2107, 2181, 2257, 2336, 2418, 2503};

    TextField nameField = new TextField(GameEngine.getLocalizedString(353), "", 0, 8);
    TextField codeField = new TextField(GameEngine.getLocalizedString(354), "0", 0, 8);
    ChoiceBox latitudeBox = new ChoiceBox(GameEngine.getLocalizedString(355), 1);
    ChoiceBox longitudeBox = new ChoiceBox(GameEngine.getLocalizedString(356), 1);
    TextField valueField = new TextField(GameEngine.getLocalizedString(357), "0", 0, 8);
    TextButton submitButton = new TextButton(GameEngine.getLocalizedString(115), false);

    ItemInfoView.ResultListener resultListener = null;

    public RouteForm(String itemName) {
        super(GameEngine.getLocalizedString(301) + itemName);
        addItem(nameField);
        addItem(codeField);
        addItem(latitudeBox);
        addItem(longitudeBox);
        addItem(valueField);
        addItem(submitButton);
        // Value 0 is the first choice in both boxes.
        latitudeBox.addItemWithValue(GameEngine.getLocalizedString(263), null, new Integer(0));
        longitudeBox.addItemWithValue(GameEngine.getLocalizedString(263), null, new Integer(0));
        int index = 0;
        while (true) {
            int[] tenths = angleTenths;
            if (index >= tenths.length) {
                break;
            }
            // Entries in angleTenths get values from 1 upward in table order.
            int nextIndex = index + 1;
            latitudeBox.addItemWithValue(GameEngine.getLocalizedString(358) + String.valueOf(tenths[index] / 10.0d), null, new Integer(nextIndex));
            longitudeBox.addItemWithValue(GameEngine.getLocalizedString(358) + String.valueOf(tenths[index] / 10.0d), null, new Integer(nextIndex));
            index = nextIndex;
        }
        int i = 0;
        while (true) {
            int[] codes = octalCodes;
            if (i >= codes.length) {
                break;
            }
            // The "N" entries get values from 51 upward; the first code, 19, gets value 51.
            int value = i + 50 + 1;
            latitudeBox.addItemWithValue(GameEngine.getLocalizedString(1005) + "D" + String.format("%03o", Integer.valueOf(codes[i])) + "N", null, new Integer(value));
            longitudeBox.addItemWithValue(GameEngine.getLocalizedString(1005) + "D" + String.format("%03o", Integer.valueOf(codes[i])) + "N", null, new Integer(value));
            i++;
        }
        int codeIndex = 0;
        while (true) {
            int[] codes = octalCodes;
            if (codeIndex < codes.length) {
                // The "I" entries get values from 151 upward, so the last value is
                // octalCodes.length + 150, the bound used in setValues.
                int value = codeIndex + 150 + 1;
                latitudeBox.addItemWithValue(GameEngine.getLocalizedString(1005) + "D" + String.format("%03o", Integer.valueOf(codes[codeIndex])) + "I", null, new Integer(value));
                longitudeBox.addItemWithValue(GameEngine.getLocalizedString(1005) + "D" + String.format("%03o", Integer.valueOf(codes[codeIndex])) + "I", null, new Integer(value));
                codeIndex++;
            } else {
                return;
            }
        }
    }

    public void setValues(String name, String code, int latIndex, int lonIndex, String value) {
        // Selection is attempted only for 0 or an index not above the highest choice value. Any
        // other value leaves the current selection.
        if (latIndex == 0 || latIndex <= octalCodes.length + 150) {
            latitudeBox.selectByValue(latIndex);
        }
        if (lonIndex == 0 || lonIndex <= octalCodes.length + 150) {
            longitudeBox.selectByValue(lonIndex);
        }
        nameField.applyText(name);
        codeField.applyText(code);
        valueField.applyText(value);
    }

    public void setListener(ItemInfoView.ResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    public void onEvent(NamedItem item) {
        if (item == this.submitButton) {
            // String id shown if an exception occurs. It is 359 while the name is encoded and 1172
            // once the code is parsed.
            int minErrorId = 359;
            int code;
            try {
                String name = nameField.getText().trim();
                byte[] nameBytes = new byte[8];
                // The name is packed into 8 bytes padded with 0xFF.
                for (int i = 0; i < 8; i++) {
                    nameBytes[i] = -1;
                }
                if (name.length() > 0) {
                    byte[] nameBytesData = name.getBytes("GB2312");
                    int writeIndex = 0;
                    int read = 0;
                    while (read < nameBytesData.length && writeIndex < 8) {
                        int val = nameBytesData[read] & 255;
                        // A byte above 127 starts a two-byte GB2312 character, which is copied
                        // only if both bytes fit. For example, seven ASCII letters followed by one
                        // such character keep only the seven letters.
                        if (val > 127) {
                            if (writeIndex < 7) {
                                nameBytes[writeIndex] = nameBytesData[read];
                                writeIndex++;
                                nameBytes[writeIndex] = nameBytesData[read + 1];
                                writeIndex++;
                            }
                            read++;
                        } else {
                            nameBytes[writeIndex] = nameBytesData[read];
                            writeIndex++;
                        }
                        read++;
                    }
                    new String(nameBytes, 0, writeIndex, "GB2312");
                }
                minErrorId = 1172;
                double magnitude = Math.abs(Double.parseDouble(codeField.getText().trim()));
                // The code's absolute value must lie in [400, 500). It is stored as
                // ten-thousandths, rounded; for example 456.78901 gives 4567890. The field is then
                // rewritten with four decimals.
                if (magnitude < 400.0d) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1170));
                    return;
                } else if (magnitude >= 500.0d) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1171));
                    return;
                } else {
                    code = (int) (10000.0d * magnitude + 0.5d);
                    codeField.applyText(String.format("%.4f", Double.valueOf(magnitude)));
                }
            } catch (Exception ignored) {
                GameEngine.showMessage(GameEngine.getLocalizedString(minErrorId));
                return;
            }
            try {
                // The value is scaled to ten-thousandths by truncation and added to the code. The
                // sum must lie strictly between 4000000 and 5000000; for example code 4500000 with
                // value -20.0 gives 4300000, which passes.
                int value = (int) (Double.parseDouble(valueField.getText().trim()) * 10000.0d);
                int total = code + value;
                if (total >= 5000000) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1173));
                    return;
                } else if (total <= 4000000) {
                    GameEngine.showMessage(GameEngine.getLocalizedString(1174));
                    return;
                } else {
                    valueField.applyText(String.format("%.4f", Double.valueOf(value / 10000.0d)));
                }
            } catch (Exception ignored) {
                GameEngine.showMessage(GameEngine.getLocalizedString(360));
                return;
            }
            ItemInfoView.ResultListener l = this.resultListener;
            if (l != null) {
                // The listener receives the field texts, including the normalized code and value,
                // rather than the scaled integers.
                l.onResult(nameField.getText().trim(), codeField.getText().trim(), (Integer) latitudeBox.getSelectedValue(), (Integer) longitudeBox.getSelectedValue(), valueField.getText().trim());
            }
            dismiss();
        }
    }
}
