/*
 * A list control that draws its items in one of four layouts chosen by style and toggleMode: a
 * spin row with step buttons (style 8), an on/off switch, a radio list (style 2), or a drop-down
 * summary that opens an OptionList. Keys, taps and the option list, which gets this box as its
 * listener, end in selectPrevious, selectNext or onConfirmed. Those go through selectAndFire, so
 * setSelection then fireChange reports the choice to selectionListener with ownerId. selectedIndex
 * holds one index, or a bitmask when multiSelect is set. Each added item recomputes the height and
 * decides whether the list is shown as a switch.
 */
package app.ui3;

import static app.GameEngine.*;
import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;
import app.ui2.Icons;
import app.util.FileUtil;
import app.util.IntRect;
import app.util.KeyMapConfig;
import java.util.Vector;

public class ChoiceBox extends BaseContainer implements SelectionListener2{

	public static interface ActivationListener{
		public void onItemActivated(ChoiceBox cb);
	}
	/**
	 * Sent back in each onConfirmed call to selectionListener so one listener can tell several
	 * boxes apart.
	 */
	public int ownerId;
	 BitmapHolder plusImage=GameEngine.getCachedImage("/res/images/buttons/plus.png"),
	 minusImage=GameEngine.getCachedImage("/res/images/buttons/minus.png");
	/**
	 * Hit areas of the spin buttons, set while drawing style 8 and zeroed when read-only, so taps
	 * are tested against the buttons as last drawn.
	 */
	IntRect plusRect=new IntRect(),minusRect=new IntRect();
	
	/**
	 * When set, getSelectedText, fireChange and getValueAt read selectedIndex as a bitmask, bit i
	 * standing for item i.
	 */
	public boolean multiSelect=false;
	/**
	 * 8 draws a spin row and 2 a radio list; other values draw the drop-down summary unless
	 * toggleMode is set.
	 */
	int style=0;
	String labelText=null;
	int color=0x40;
	/**
	 * Alignment of the drop-down text; -1 lets drawBackground pick right-aligned when a label is
	 * shown and centred when not.
	 */
	int alignMode=-1;
	Vector<ChoiceItem>items=new Vector<ChoiceItem>();
	public Dismissable menu=null;
	int selectedIndex=0;
	public boolean toggleMode=false;
	public SelectionListener2 selectionListener=null;
	/**
	 * fireChange sends nothing while this is false.
	 */
	boolean notifyEnabled=true;
	public boolean readOnly=false;
	public ActivationListener activationListener=null;
	public BitmapHolder getItemIcon(int index){
		if(items.size()>index){
			return items.get(index).icon;
		}
		return null;
	}
	public String getLabel(){
		return labelText;
	}
	public Object getSelectedValue() {
		if(items.size()>selectedIndex){
			return items.elementAt(selectedIndex).value;
		}return null;
	}
	public int getSelectedIndex(){
		return selectedIndex;
	}
	public String getSelectedText(){
		if(multiSelect){
			// selectedIndex is a bitmask of the selected items
			String s="";
			int n=items.size();
			for(int i=0;i<n;i++){
				// For example selectedIndex 5 (binary 101) with items A, B, C yields "A,C".
				if(((selectedIndex>>i)&1)==1){
					if(!s.equals(""))s+=",";
					s+=items.elementAt(i).text;
				}
			}
			return s;
		}else if(items.size()>0){
			return items.elementAt(selectedIndex).text;
		}
		return "";
	}
	public String getItemText(int i) {

		if(items.size()>0&&i<items.size()){
			return items.elementAt(i).text;
		}
		return "";
	}
	void selectPrevious(){
		int i=getSelectedIndex();
		// Stops at the first item instead of wrapping; the step is still confirmed, so the
		// listener hears it even when the index is unchanged.
		i=i>0?(i-1):i;
			this.onConfirmed(0, i, null);
	}
	void selectNext() {
		int i=getSelectedIndex();
			// Stops at the last item: with 3 items, index 2 stays 2.
			i +=i<getItemCount()-1?1:0;
			
			onConfirmed(0, i, null);
	}
	public void fireChange(){
		// Both branches sit under this check, so nothing is sent without a listener or while
		// notification is off.
		if(selectionListener!=null&&notifyEnabled)
		if(multiSelect){
			Vector<Object>v = new Vector<Object>();
			int n=items.size();
			for(int i=0;i<n;i++){
				if(((selectedIndex>>i)&1)==1){
					v.add(items.elementAt(i).value);
				}
			}
			// The bitmask goes out as the index and the Vector of chosen values as the value.
			selectionListener.onConfirmed(ownerId,selectedIndex,v);
		}else{
			selectionListener.onConfirmed(ownerId,selectedIndex,
				selectedIndex>=0?items.elementAt(selectedIndex).value:null);
		}
	}
	static BitmapHolder onImage,offImage;

	static{
		BitmapHolder src = GameEngine.loadImage("skin/switch_on.png");
		onImage = 
		(FileUtil.scaleImage(src, lineHeight*8, lineHeight*4));
		BitmapHolder src2 = (GameEngine.loadImage("skin/switch_off.png"));
		offImage = (FileUtil.scaleImage(src2, lineHeight*8, lineHeight*4));
	}
	public ChoiceBox(String label,int style){
		this.labelText=label;
		this.style=style;
		bounds.height=fontHeight+lineHeight*4;
	}
	
	public ChoiceBox(String label, int style,
			String [] options, BitmapHolder[]icons) {
		this(label, style);
		// Icons and values, when given, are read at the same index as options, so they need at
		// least as many entries.
		if(options!=null){
			for(int i=0;i<options.length;i++){
				this.addItem(options[i], icons!=null?icons[i]:null);
			}
		}
	}
	public ChoiceBox(String label, int style,
			String[] options, BitmapHolder[] icons, Object[] values) {
		this(label, style);
		if(options!=null){
			for(int i=0;i<options.length;i++){
				this.addItemWithValue(options[i], icons!=null?icons[i]:null, values!=null?values[i]:null);
			}
		}
	}
	public void clearItems(){

		// Clearing also drops switch mode and puts the selection back at index 0, so a refill
		// starts from the first item.
		items.removeAllElements();
		
		toggleMode=false;
		selectedIndex=0;
	}
	public void removeItem(int i){
		items.remove(i);
		// Clamps the selection to the new last item, e.g. removing the last of 3 items while index
		// 2 is selected moves it to 1; no change is fired.
		if(selectedIndex>=items.size()){
			selectedIndex=items.size()>0?items.size()-1:0;
		}
		if(items.size()>0){
			setSelection(selectedIndex);
		}
	}
	public void setMenu(Dismissable m){
		menu=m;
	}
	@Override
	public void onClosed(int button) {
	}
	public void setItemText(int index,String s){
		if(items.size()>index){
			items.get(index).setText(s);
		}
	}
	public void setItemValue(int index,Object value){
		if(items.size()>index){
			items.get(index).value=value;
		}
	}
	public void setItemIcon(int index,BitmapHolder icon){
		if(items.size()>index){
			items.get(index).icon=icon;
		}
	}
	public void setListener(SelectionListener2 l,int id){
		selectionListener=l;
		ownerId=id;
	}
	public void setReadOnly(boolean ro){
		readOnly=ro;
	}
	public void setSelectionListener(SelectionListener2 l,int id){
		setListener(l,id);
	}
	public int addValueItem(String label,BitmapHolder icon, Object valueObj){
		return addItemWithValue(label,icon,valueObj);
	}
	@Override
	public void setEnabled(boolean enabled){
		// Disabling maps to read-only, which makes keys and taps do nothing while the box is still
		// drawn.
		setReadOnly(!enabled);
	}
	public void setVisible(boolean visible){
		setVisible2(visible);
	}
	public void setSelection(int index){
		this.selectedIndex=index;
		// In multi-select mode the bitmask is stored unclamped; otherwise an index past the end
		// becomes the last item, or -1 when the list is empty.
		if(multiSelect){}else
		if(index>=items.size()){
			selectedIndex=items.size()-1;
		}
	}
	public void selectByText (String text){
		for (int i = 0; i < items.size(); i++) {
			// Stops at the first match; without a match the selection stays and nothing is fired.
			if(text.equals(this.getItemText(i))){
				this.setSelection(i);
				break;
			}
		}
	}
	public void selectByValue(Object valueObj) {
		for (int i = 0; i < items.size(); i++) {
			// valueObj must be non-null, since equals is called on it.
			if(valueObj.equals(items.elementAt(i).value)){
				this.setSelection(i);
				break;
			}
		}
	}
		/**
		 * onConfirmed routes every user-driven change through here.
		 */
		public void selectAndFire(int index){
			setSelection(index);
			fireChange();
		}
	/**
	 * Unlike selectAndFire, the listener is not told.
	 */
	public void setSelectionQuiet(int index){
		setSelection(index);
	}
	public void setAlignment(int a){
		this.alignMode=a;
	}
	public int getItemCount(){
		return items.size();
	}
	
	@Override
	public void drawBackground(CanvasPainter g){


		if(hasRootView()&&!GameEngine.isTouchScreen()){
			g.setFillColor(skin.listBg1Color);
			g.fillRect(bounds.x+1,bounds.y,bounds.width-1,bounds.height);
		}
		g.setTextStyle(GameEngine.getNormalFont());
		int offsetX=lineHeight;
		if(style==8){// spin list
			if(hasRootView()){
				g.setFillColor(skin.listBg1Color);
				g.fillRect(bounds.x+1,bounds.y,bounds.width-1,bounds.height);
			}
			if(labelText!=null){
				offsetX+=GameEngine.getNormalFont().measureString(labelText);
			}
			if(labelText!=null&&!"".equals(labelText)){
				g.setFillColor(0x808080);
				g.drawTextAligned(labelText, bounds.x+lineHeight*2, bounds.y+bounds.height/2-fontHeight/2, 20);
			}
			
			
			if(readOnly){
                plusRect.setBounds(0, 0, 0, 0);
                minusRect.setBounds(0, 0, 0, 0);
                g.setFillColor(0x808080);
            }else{
					g.setFillColor(color);
	                plusRect.setBounds(
					bounds.x+lineHeight*4+offsetX,
					bounds.y+bounds.height/2-fontHeight/2,
					3*fontHeight/2,
					3*fontHeight/2);
	                minusRect.setBounds(
									bounds.x+bounds.width-lineHeight*2-fontHeight,
									bounds.y+bounds.height/2-fontHeight/2,
									3*fontHeight/2,
									3*fontHeight/2);
					// The minus image sits in plusRect on the left and the plus image in minusRect
					// on the right; isOutside pairs them the same way, so the left button steps
					// back and the right one forward.
					g.drawBitmap(minusImage,plusRect.x, plusRect.y,
		                     20);
					g.drawBitmap(plusImage, minusRect.x,bounds.y+bounds.height/2-fontHeight/2,
		                     20);	                
            }
			String tempText2=getSelectedText();
			// The selected text is drawn at the midpoint between the end of the label area and the
			// right edge.
			g.drawTextAligned(tempText2, (bounds.x+bounds.width-lineHeight+bounds.x+offsetX+lineHeight*2)/2, bounds.y+bounds.height/2-fontHeight/2, 17);
			
		}else
		if(toggleMode){
			if(labelText!=null){
				offsetX+=GameEngine.getNormalFont().measureString(labelText);
			}
			if(labelText!=null&&!"".equals(labelText)){
				g.setFillColor(0x808080);
				g.drawTextAligned(labelText, bounds.x+lineHeight*2, bounds.y+bounds.height/2-fontHeight/2, 20);
			}
			
			// The switch sits at the right edge, with its top lineHeight*2 below the top of the
			// row.
			int left=bounds.x+bounds.width-fontHeight*2-lineHeight/2;
			int top=bounds.y+lineHeight*2;
			
			// Index 0 shows the off image; any other index shows the on image.
			if(selectedIndex==0){
				g.drawBitmap(offImage, left, top, 20);
			}else{
				g.drawBitmap(onImage, left, top, 20);
			}
		}else

		if(style==2){// radio list
			
			int left=bounds.x+offsetX*2;
			int top=bounds.y+offsetX*2;
			// Each radio row is lineHeight*6 tall, matching updateSize and the row hit test in
			// isOutside; the label takes a row above them.
			if(labelText!=null&&!"".equals(labelText)){
				g.setFillColor(0x808080);
				g.drawTextAligned(labelText, left, top, 20);
				top+=lineHeight*6;
			}
			for(int i=0;i<items.size();i++){
				g.setFillColor(color);
				g.drawBitmap(selectedIndex == i?Icons.radioCheckedIcon:Icons.radioUncheckedIcon, left, top+lineHeight/2, 
						20);
				g.drawTextAligned(items.elementAt(i).text, 
						left+fontHeight, top, 20);
				top+=lineHeight*6;
			}
		}else{
			
			if(labelText!=null){
				offsetX+=GameEngine.getNormalFont().measureString(labelText);
				if(!"".equals(labelText)){
					g.setFillColor(0x808080);
					g.drawTextAligned(labelText, bounds.x+lineHeight*2, bounds.y+bounds.height/2-fontHeight/2, 
							20);
				}
			}
			
		
			
			
				String label = getSelectedText();
				int labelWidth = bodyFont.measureString(label);
				int previewX = 0;
				BitmapHolder previewImg;
				// An icon widens the measured text by its own width plus a lineHeight*2 gap.
				if ((previewImg = getItemIcon(selectedIndex)) != null) {
					previewX = lineHeight * 2 + previewImg.getWidth();
					labelWidth += previewX;
				}

				// alignment: 0 left, 1 centred, anything else right
				int align = alignMode;
				int splitPointX = bounds.x + offsetX;
				int nextX = splitPointX;
				int remainingWidth = (bounds.width - offsetX);
				// Too narrow for the text plus the lineHeight*6 arrow margin: only the default
				// mode gets a one-lineHeight indent, the others start right after the label.
				if (remainingWidth <= labelWidth+lineHeight*6)
				{
					if(align==-1){
						nextX += lineHeight;
					}
				} else {
					if (align == -1) {
						if((labelText!=null&&!"".equals(labelText))){
							align = 2;
						}else align = 1;
					}
					
					switch (align) {
					case 0:
						// Left alignment indents three lineHeights when offsetX was widened by the
						// label, one otherwise.
						nextX += offsetX != lineHeight?lineHeight * 3:lineHeight;
						break;
					case 1:
						// Centres text plus arrow margin in the space after the label, e.g. width
						// 200, offsetX 20, lineHeight 2 and labelWidth 60 give (200-20-72)/2 = 54.
						nextX += (bounds.width - offsetX - (lineHeight*6+labelWidth)) / 2;
						break;
					default:
						nextX = bounds.x + bounds.width - lineHeight*6 - labelWidth;// doesnt account for label

						break;
					}
				}
				if (previewImg != null) {
					g.drawBitmap(previewImg, nextX, bounds.getCenterY(), 
							6);
				}
				g.setFillColor(color);
				label = getSelectedText();
				g.drawTextAligned(label, nextX + previewX,
						bounds.y + bounds.height / 2 - fontHeight / 2, 
						20);
								
				g.setFillColor(0xb0);
				// The drop-down arrow follows the text and icon after a lineHeight*2 gap.
				nextX = lineHeight*2 + nextX + labelWidth;
				g.drawTextAligned("\u25be", nextX, bounds.y + bounds.height / 2 -fontHeight/2, 20);
			
		}

		super.drawBackground(g);
	}
	@Override
	public boolean isEnabledIndex(int index) {
		if(index==KeyMapConfig.ENTER_KEY_CODE){
			if(readOnly){
				// A read-only box still uses up the enter key, so the base class never sees it.
				return true;
			}
			
			// When the inherited listener is set it takes over the enter action; otherwise the
			// menu opens or the switch flips.
			if(listener==null){
				openMenu();
			}else{
				listener.onEvent(this);
			}
		}else if(index==KeyMapConfig.LEFT_KEY){
			if(!readOnly) selectPrevious();
		}else if(index==KeyMapConfig.RIGHT_KEY_CODE){
			if(!readOnly) selectNext();
	
		}else return super.isEnabledIndex(index);
		return true;
	}
	
	protected void openMenu() {
		Dismissable m=menu;
		if(m==null){
			if(toggleMode){
				// A switch without a preset menu flips between 0 and 1 and fires, e.g. 1 becomes
				// 0.
				this.onConfirmed(0, (this.selectedIndex+1)%2, null);
				return;
			}
			// Radio lists are chosen by tapping rows, so without a preset menu nothing opens.
			if(style==2){
				return;
			}
			Vector<String>v=new Vector<String>();
			for(ChoiceItem ci:items){
				// Items flagged by setItemSelected get a localized marker after their text in the
				// menu.
				String s=ci.text+(ci.selected?"  -  ("+getLocalizedString(1597)+")":"");
				v.add(s);
			}
			String s=labelText;
			if(s==null||s.equals("")){
				s=getLocalizedString(746);
			}else{
				s=getLocalizedString(746)+" - "+labelText;
			}
			m=new OptionList(s,v,selectedIndex,this,multiSelect);
		}else if(m instanceof OptionDialog){
			// the preset menu is shown again on the next tap, so cancelling it must not destroy it
			((OptionDialog)m).destroyOnCancel=false;
		}
		// Shows either the preset menu or the newly built list as a scene.
		GameEngine.registerScene(m);
	}

	@Override
	public boolean onConfirmed(int id,int index, Object value){
		// Repaints before firing so the new selection is drawn even if the listener does nothing.
		this.invalidate();
		selectAndFire(index);
		return true;
	}
	
	@Override
	public boolean isScrollable() {
		return true;
	}
	public int addItem(String label,BitmapHolder icon){
		return addItemWithValue(label, icon, null);
	}
	public int addItemWithValue(String label,BitmapHolder icon, Object valueObj){
		ChoiceItem ci=new ChoiceItem();
		ci.text=label;
		ci.icon=icon;
		ci.value=valueObj;
		items.add(ci);
		// two-item on/off lists are shown as a switch
		if((items.size()==2 && getLocalizedString(263).equals(items.get(0).text) && getLocalizedString(264).equals(items.get(1).text))
				||( items.size()==2 && getLocalizedString(454).equals(items.get(0).text) && getLocalizedString(455).equals(items.get(1).text))
				|| (items.size()==2 && getLocalizedString(422).equals(items.get(0).text) && getLocalizedString(423).equals(items.get(1).text))
				){
			toggleMode=true;
		}else{
			toggleMode=false;
		}
		updateSize();
		return items.size()-1;
	}
	void updateSize(){
		// Radio lists get one lineHeight*6 row per item plus lineHeight*2 padding and one row for
		// a non-empty label, e.g. 3 items at lineHeight 2 give 36+4 = 40, or 52 with a label.
		if(style!=2){
			bounds.height=fontHeight*2;
		}else{
			bounds.height=items.size()*lineHeight*6+lineHeight*2;
			if(labelText!=null&&!"".equals(labelText)){
				bounds.height+=lineHeight*6;
			}
		}
		
	}
	/**
	 * The flag only adds a marker to the item text in the option list.
	 */
	public void setItemSelected(int index,boolean b){
		if(items.size()>index){
			ChoiceItem ci=items.get(index);
			ci.selected=b;
		}
	}
	@Override
	public boolean isOutside(int x, int y) {
		// A read-only box reports each tap as handled and does nothing else.
		if(readOnly){
			return true;
		}
		
		if(listener==null){
			if(style==8){
				if(plusRect.containsPoint(x,y)){

						this.selectPrevious();
				}else if(minusRect.containsPoint(x,y)){
						this.selectNext();
				}else{
					this.openMenu();	
				}
				return true;
			}
			if(toggleMode&&activationListener!=null){
				// On a switch with an activationListener, taps left of the last lineHeight*12 of
				// width go to that listener instead of flipping it.
				if(x<this.bounds.x+this.bounds.width-GameEngine.lineHeight*12){
					activationListener.onItemActivated(this);
					return true;
				}
			}
			if(style==2){
				// Row index from the tap offset, e.g. lineHeight 2 and offset 30 give (30-4)/12 =
				// 2, or 1 when a label row sits on top. Out-of-range taps keep the current
				// selection.
				int tappedIndex=(y-lineHeight*2-bounds.y)/(lineHeight*6);
				if(labelText!=null&&!labelText.equals("")){tappedIndex--;}
				if(tappedIndex>=0&&tappedIndex<items.size()){
					this.onConfirmed(0, tappedIndex, null);
				}
			}
			// Switches flip here; radio lists leave openMenu at once unless a preset menu is set.
			this.openMenu();
		}else
			listener.onEvent(this);
		return true;
	}
	public int indexOfValue(Object value) {
		int n = items.size();
		for(int i=0;i<n;i++){
			// value must be non-null; -1 means no item holds it.
			if(value.equals(items.elementAt(i).value)){
				return i;
			}
		}
		return -1;
	}
	public Object getValueAt(int i) {
		// In multi-select mode the index is ignored and the values of all chosen items come back
		// as a Vector.
		if(multiSelect){
			Vector<Object>v=new Vector<Object>();
			int n=items.size();
			for(int j=0;j<n;j++){
				if(((selectedIndex>>j)&1)==1){
					v.add(items.elementAt(j).value);
				}
			}
			return v;
		}
		if(items.size()>i){
			return items.elementAt(i).value;
		}
		return null;
	}
}
