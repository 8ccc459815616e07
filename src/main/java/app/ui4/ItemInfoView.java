/*
 * Draws a numbered card showing a title, a value, up to two coded rows and an optional detail, and
 * opens a RouteForm for editing each time isOutside is called. The form reports back through
 * ResultListener, which stores the new values with setData and notifies the ConfirmListener;
 * drawBackground then renders whatever setData last stored.
 */
package app.ui4;

import app.util.IntRect;

import app.gps.RouteForm;

import app.GameEngine;

import app.ui2.PanelView;

import app.drawing2.CanvasPainter;

import ui.dialog.ConfirmListener;

public class ItemInfoView extends PanelView {
    public String index = "1";
    ConfirmListener confirmListener = null;
    public String title = null;
    public String value = "435.0000";
    public int primaryCode=0,secondaryCode=0;
    public String detail=null;

    /**
     * Size is fixed here at 16 by 20 line heights; setBounds later moves the card but never
     * resizes it. The argument becomes the number shown before the title.
     */
    public ItemInfoView(int i){
        bounds.width = GameEngine.lineHeight*4*4;
        bounds.height = GameEngine.lineHeight*4*5;

        index = String.valueOf(i);
    }
    @Override
    public void drawBackground(CanvasPainter canvasPainter) {
        // Detail counts only when it parses to a non-zero number; a non-numeric detail makes
        // Double.parseDouble throw NumberFormatException.
        boolean hasDetail = false;
        if(detail!=null && !detail.equals("")){
            if(Double.parseDouble(detail)!=0.0) hasDetail = true;
        }

        boolean hasPrimaryCode=false;
        if (primaryCode>0) hasPrimaryCode=true;
        canvasPainter.setFillColor(0x404040);
        int x = bounds.x;
        int y = bounds.y;
        canvasPainter.setTextStyle(GameEngine.labelStyle);
        canvasPainter.drawTextAligned(index + ". " + (title!=null && !title.equals("")?title:""), x + (bounds.width / 2), y + (GameEngine.lineHeight * 2), 3);
        // Each row is four line heights tall, with its text placed two line heights into the row.
        y += GameEngine.lineHeight * 4;

        canvasPainter.setTextStyle(GameEngine.bodyFont);
        String v = value;
        // A value ending in 0 is cut to its first seven characters, e.g. the default "435.0000" is
        // shown as "435.000".
        if(v.endsWith("0")){v=v.substring(0, 7);}

        canvasPainter.setFillColor(0x0);
        // With no detail and no primary code the value is drawn one line height lower.
        canvasPainter.drawTextAligned(v, x + (bounds.width / 2), y+((hasDetail|hasPrimaryCode)?0:GameEngine.lineHeight),17);

        y += GameEngine.lineHeight * 4;

        canvasPainter.setFillColor(0x404040);
        if (primaryCode>0){
            String codeText;
            canvasPainter.setTextStyle(GameEngine.labelStyle);
            // Codes below 50 read angleTenths at code-1 divided by 10; codes above 150 read
            // octalCodes at code-151 with suffix N; the rest read octalCodes at code-51 with
            // suffix I. So codes 151 and 51 both read octalCodes[0], printed as three octal
            // digits: a value of 8 gives D010N or D010I.
            if (primaryCode < 50) {
                codeText = String.valueOf(((double) RouteForm.angleTenths[primaryCode - 1]) / 10);
            } else if (primaryCode > 150) {
                codeText = "D" +  String.format("%03o",RouteForm.octalCodes[primaryCode - 150 - 1]) + "N";
            } else {
                codeText = "D" + String.format("%03o",RouteForm.octalCodes[primaryCode - 50 - 1]) + "I";
            }
            canvasPainter.drawTextAligned(GameEngine.getLocalizedString(836) + codeText,x + GameEngine.lineHeight/2, y + (GameEngine.lineHeight * 2),6);
            y += GameEngine.lineHeight * 4;
        }

        if (secondaryCode>0){
            String codeText;
            canvasPainter.setTextStyle(GameEngine.labelStyle);
            // Same three-way mapping as the primary code, under a different localized label.
            if (secondaryCode < 50) {
                codeText = String.valueOf(((double) RouteForm.angleTenths[secondaryCode - 1]) / 10);
            } else if (secondaryCode > 150) {
                codeText = "D" + String.format("%03o",RouteForm.octalCodes[secondaryCode - 150 - 1]) + "N";
            } else {
                codeText = "D" + String.format("%03o",RouteForm.octalCodes[secondaryCode - 50 - 1]) + "I";
            }
            canvasPainter.drawTextAligned(GameEngine.getLocalizedString(837) + codeText,
                    x + GameEngine.lineHeight/2, y + (GameEngine.lineHeight * 2),6);
            y += GameEngine.lineHeight * 4;

        }

        // The detail row comes last, so its position drops by four line heights for each code row
        // shown above it.
        if (hasDetail) {
            canvasPainter.setTextStyle(GameEngine.labelStyle);
            canvasPainter.drawTextAligned(GameEngine.getLocalizedString(357)+":"+detail,
                    x + GameEngine.lineHeight / 2, y + (GameEngine.lineHeight * 2),6);

            String s[] = GameEngine.languages;

        }
    }

    @Override
    public void setBounds(int left, int top, int width, int height) {
        // Only the position is updated; width and height keep the constructor's values.
        bounds.x = left;
        bounds.y = top;
    }

    public void setData(String title, String value,
                        int primaryCode, int secondaryCode, String detail) {
        this.title = title;
        this.value = value;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.detail=detail;
    }

    public void setListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public boolean isOutside(int x, int y) {
        // Every call opens a new RouteForm prefilled with the current values and registers it as a
        // scene, whatever x and y are, then returns the superclass's result.
        RouteForm routeForm = new RouteForm(index);
        ResultListener resultListener=new ResultListener() {
            @Override
            public void onResult(String title, String value,
                                 int primaryCode, int secondaryCode, String detail) {
                setData(title, value, primaryCode, secondaryCode, detail);
                // Once the form reports, the stored values are replaced and the confirm listener,
                // if set, is called with 0, an empty string and null.
                if(confirmListener!=null) confirmListener.onConfirm(0,"",null);
            }
        };
        routeForm.setValues(title, value, primaryCode, secondaryCode, detail);
        routeForm.setListener(resultListener);
        GameEngine.registerScene(routeForm);
        return super.isOutside(x, y);
    }

    public interface ResultListener{
        void onResult(String title, String value,
                      int primaryCode, int secondaryCode, String detail);
    }
}
