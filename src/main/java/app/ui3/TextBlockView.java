/*
 * A scrollable panel that shows a vertical flow of content blocks: plain or remote text, buttons,
 * phone and link items, and images. The blocks come from a plain string, from JSON, or from
 * upsertBlock. They are kept in order in the blocks vector. layoutBlocks walks them once, wraps
 * text into stored lines, gives each block a rectangle relative to the content, and sets
 * contentHeight. drawBackground reruns that layout whenever dirty is set, then paints each block
 * at its rectangle shifted by the scroll offset; isOutside fires a block's action when a point
 * lands in its rectangle.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.ui2.Listener;
import app.ui2.NamedItem;
import app.util.ApiService;
import app.util.IntRect;
import java.util.Hashtable;
import java.util.Vector;

public class TextBlockView extends ScrollPanel {

	
	/**
	 * Defaults used when a border or background colour is given as -1; blocks created in
	 * setContent keep bgColor -1, so they get no background fill.
	 */
	int defaultBgColor=0xffffff;
	int defaultBorderColor=0x808080;
	int defaultTextColor=0xffffff;
	
	/**
	 * Common block state: layoutBlocks fills bounds in content coordinates, isOutside fires
	 * action, and attributes keeps JSON keys copied by addBlockFromJson.
	 */
	public abstract class Block
	{
		String name;
		protected NamedItem action=null;
		IntRect bounds=new IntRect(0,0,0,0);
		boolean lineFeed=false;
		// margin and padding pack four sides, one byte each, in line-height units
		int margin=0;
		/**
		 * Bytes run top, right, bottom, left from the high byte down, as layoutBlocks unpacks
		 * them; the default puts 1 in every byte, which is one line-height unit per side.
		 */
		int padding=(1<<24)+(1<<16)+(1<<8)+1;
		int borderWidth=0;
		int borderColor=defaultBorderColor;
		/**
		 * -1 means drawBackground skips the background fill.
		 */
		int bgColor=-1;
		/**
		 * Value 1 centres text lines and images in drawBackground; any other value starts them at
		 * the left offset.
		 */
		int align = 0;
		Hashtable attributes=new Hashtable();
		String getName()
		{
			return name;
		}
		public abstract void loadData();
		public void setAction(NamedItem name)
		{
			action=name;
		}
		public void setAlignment(int alignment)
		{
			align=alignment;
		}
	}
	public class TextBlock extends Block implements ResponseListener {
		
		
		String text="";
		JsonItem netRequest = null;
		/**
		 * 0xffffffff is -1 as an int, so by default drawBackground sees a negative colour and uses
		 * the theme text colour.
		 */
		int color = 0xffffffff;
 
		
		/**
		 * Rebuilt by every layoutBlocks pass and read by drawBackground.
		 */
		Vector<String> lines = new Vector<>();
		/**
		 * 0 selects the large font; any other value uses the body font.
		 */
		int fontSize = 1;
		@Override
		public void onComplete(Request request) {
			if (request.sent) {
				try {
					byte[] bb = request.getResponseBytes();
					text = new String(bb, "UTF-8");
					layoutBlocks(viewBounds.width);
					invalidate();
				} catch (Exception e) {
					GameEngine.logError(-2002, e);
				}

			}
			
		}

		@Override
		public void loadData() {
			// Only blocks that have a netRequest fetch anything, and the reply comes back to
			// onComplete on this same block.
			if(netRequest != null) {
				ApiService.sendCustom(0L,netRequest,this);
			}
			
		}


		public TextBlock() {
			super();
		}
		public void setFontSize(int fontSize) {
			this.fontSize=fontSize;
		}
		
	}
	
	
	
	/**
	 * When it ends a row, layoutBlocks sizes it to its own text instead of to the remaining row
	 * width.
	 */
	class ButtonBlock extends TextBlock {
		String label = "";
		ButtonBlock()
		{
			super();
		}
	}
	
	class PhoneBlock extends TextBlock  {
		String phone = "";
		PhoneBlock () {
			super();
		}
		
	}
	/**
	 * Sets up its own action, so a tap inside its bounds opens url through the midlet. url is read
	 * at tap time, so assigning it after construction still takes effect.
	 */
	class UrlBlock extends TextBlock {
		String url=null;
		UrlBlock()
		{
			super();
			action=new NamedItem();
			action.setListener(new Listener() { @Override public void onEvent(NamedItem item) {
				try{
					GameEngine.midlet.openUrl(url);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}});
		}
		
	}
	
	
 
	
	/**
	 * When true, setBounds lays out at once and sets the view height to contentHeight.
	 */
	public boolean wrapContent=false;
	public TextBlockView(String name,String content) {
		super(name);
		setContent(content);
	}
	
	public TextBlockView(String name,JsonItem json) {
		super(name);
		loadBlocks(json);
	}
	
	/**
	 * Updates the block with this name, or appends a new TextBlock when none matches; a null or
	 * empty name never matches, so it always appends. A block found by name must be a TextBlock
	 * for the cast to succeed. Colours of -1 map to the view defaults, and dirty makes the next
	 * draw lay out again.
	 */
	public TextBlock upsertBlock(int margin,int padding,int align,int borderWidth,int borderColor,int bgColor,boolean lineFeed,int color,String name,String text,JsonItem netFile)
	{
		TextBlock block=(TextBlock)findBlock(name);
		if (block==null)
		{
			block=new TextBlock();
			blocks.addElement(block);
		}
    	block.margin=margin;block.padding=padding;block.align=align;
    	block.borderWidth=borderWidth;
    	if (borderColor==-1)
    		block.borderColor=defaultBorderColor;
    	else
    		block.borderColor=borderColor;
    	if (bgColor==-1)
    		block.bgColor=defaultBgColor;
    	else
    		block.bgColor=bgColor;
    	block.lineFeed=lineFeed;
 
    	block.name=name;
    	block.text=text;
    	block.color=color;
    	if (netFile!=null)
    	{
    		block.netRequest=netFile;
    		// The request starts at once, and its reply will replace the text set above.
    		block.loadData();
    	}
		dirty=true;
		return block;
	}

	/**
	 * One pass that places blocks left to right along a row and moves down when a block ends the
	 * row; x and y are the running position. At the end contentHeight equals y, so a last block
	 * that does not end its row adds nothing to it.
	 */
	public void layoutBlocks(int w)
	{
    	FontCache current=GameEngine.bodyFont;int lineH = GameEngine.lineHeight;
		StringBuffer line=new StringBuffer();int x=0,y=0;
    	for (int i=0;i<blocks.size();i++)
    	{
    		Block block=(Block)blocks.elementAt(i);
    		// Example: margin 0x00020001 with lineH 4 gives top 0, right 8, bottom 0 and left 4
    		// pixels.
    		int mr=block.margin;int marginTop = lineH* ((mr>>24)&0xff);int marginRight =lineH* ((mr>>16)&0xff);int marginBottom =lineH* ((mr>>8)&0xff);int marginLeft = lineH* ((mr    )&0xff);
    		int padding=block.padding;int paddingTop = lineH* ((padding>>24)&0xff);int paddingRight =lineH* ((padding>>16)&0xff);int paddingBottom =lineH* ((padding>>8)&0xff);int paddingLeft = lineH* ((padding    )&0xff);
    	
    		IntRect r=block.bounds;
    		r.y=y;
    		r.x=x;
    		if (block instanceof TextBlock)
    		{
	
	    		TextBlock textBlock=(TextBlock)block;
	
	    		// Height starts from the right and left margin and padding plus two border widths.
	    		// The top bytes become the horizontal start offset ox, and the bottom bytes plus
	    		// border become padding2, the space reserved at the right edge.
	    		int blockHeight=marginRight+marginLeft+paddingRight+paddingLeft+textBlock.borderWidth*2;
	    		int ox = marginTop+paddingTop;
	    		x+=(textBlock.borderWidth+ox);
	    		int padding2 = marginBottom+paddingBottom+textBlock.borderWidth;
	    		boolean wasSplit=false;
	
	    		int linePixelHeight;
	    		current = GameEngine.bodyFont;
	    		// Example: a large font whose line height is 16 gives 5*16/4 = 20 pixels per line;
	    		// any other size uses five times the global line height.
	    		if (textBlock.fontSize == 0) {
	    			current = GameEngine.largeFont;
	    			int fontHeight = current.getLineHeight();
	    			linePixelHeight = 5 * fontHeight / 4;
	    		} else
	    			linePixelHeight = 5 * GameEngine.lineHeight;
	    		line.setLength(0);
	    		textBlock.lines.clear();
	    		
	    		// Greedy wrap one character at a time, so words can break in the middle. A newline
	    		// stores the current line and sends x back to the left offset.
	    		for (int j=0;j<textBlock.text.length();j++)
	    		{
	    			char c=textBlock.text.charAt(j);
	    			if (c=='\n')
	    			{
	    				blockHeight+=linePixelHeight;
	    				x=ox+textBlock.borderWidth;
	    				textBlock.lines.add(line.toString());
	    				line.setLength(0);
	    			}
	    			else
	    			{
	    				int charWidth=current.charWidth(c);
	    				x+=charWidth;
	    				// Example: with w 240 and padding2 10, a character that brings x to 235
	    				// gives 245 > 240, so that character starts the next line.
	    				if (x+padding2>w)
	    				{
	    					blockHeight+=linePixelHeight;
	    					textBlock.lines.add(line.toString());
	    					line.setLength(0);
	    					line.append(c);
	    					wasSplit=true;
	    					x=ox+charWidth+textBlock.borderWidth;
	    				}
	    				else
	    				{
	    					line.append(c);
	    				}
	    			}
	    		}
	    		// Stores the trailing text; text that ends in '\n' adds no empty final line.
	    		if (line.length()>0)
	    		{
	    			blockHeight+=linePixelHeight;
	    			textBlock.lines.add(line.toString());
	    		}
	    		
	    		// A block ends its row when lineFeed is set or its text wrapped; it then moves y
	    		// down by its height and spans to the right edge. Otherwise x stays after the
	    		// block, so the next block sits on the same row and y does not change.
	    		if (textBlock.lineFeed||wasSplit) 
	    		
	    		{
	    			y+=blockHeight;
	    			if (block instanceof ButtonBlock)
	    				textBlock.bounds.width=x+padding2-r.x;
	    			else
	    				textBlock.bounds.width=w-r.x;
	    			x=0;
	    		}
	    		else
	    		{
	    			x+=padding2;
	    			textBlock.bounds.width=x-r.x;
	    		}
	    		textBlock.bounds.height=blockHeight;
    		}
    		else
    		if (block instanceof ImageBlock)
			{

	    		ImageBlock imageBlock=(ImageBlock)block;
	
	    		// The image height plus right margin, padding and border gives the height; the
	    		// width adds the top and bottom margin and padding and two borders. Before an
	    		// image arrives, the space reserved is eight line heights tall and as wide as
	    		// localized string 1606.
	    		int blockHeight=marginRight+paddingRight+imageBlock.borderWidth;
	    		int rowWidth=marginTop+imageBlock.borderWidth+paddingTop+marginBottom+paddingBottom+imageBlock.borderWidth;

	    		if (imageBlock.image!=null)
	    		{
	    			blockHeight+=(imageBlock.image.getHeight());
	    			rowWidth+=imageBlock.image.getWidth();
	    			
	    		}
	    		else
	    		{
	    			rowWidth+=current.measureString(GameEngine.getLocalizedString(1606));
	    			blockHeight+=(lineH*8)	;
	    		}
	    		x+=rowWidth;
	    		IntRect ib=imageBlock.bounds;
				ib.height=blockHeight;
	    		if (imageBlock.lineFeed)
	    		{
	    			// When the row ends, the left margin, padding and border are also added below
	    			// the image.
	    			y+=blockHeight+marginLeft+paddingLeft+imageBlock.borderWidth;
	    			ib.width=w-ib.x;
	    			x=0;
	    		}
	    		else
	    		{
	    			ib.width=x-ib.x;
	    		}
    	
    		}
			
    	}
    	contentHeight=y;
    	
    	
    	
	}
	
	/**
	 * Linear search that returns the first match; a null or empty name returns null without
	 * searching.
	 */
	public Block findBlock(String name) {
		if (name!=null&&!name.equals(""))
		{
			for (int i=0;i<blocks.size();i++)
			{
				Block block=(Block)blocks.elementAt(i);
				if (name.equals(block.name))
				{
					return block;
				}
				
			}
		}
		return null;
	}
	
	/**
	 * Appends each child in order and does not clear the blocks already present.
	 */
	void loadBlocks(JsonItem jsonParts)
	{
		for (int i=0;i<jsonParts.size2();i++)
		{
			JsonItem part=jsonParts.getItem(i);
			addBlockFromJson(part);
		}
	}
	
	/**
	 * Calls loadData on every block whose name matches, with null matching unnamed blocks. Only
	 * text blocks with a netRequest fetch anything, because ImageBlock.loadData does nothing. The
	 * view repaints afterwards.
	 */
	public void invalidateBlock(String blockId) {
    	for (int i=0;i<blocks.size();i++)
    	{
    		Block block=(Block)blocks.elementAt(i);
    		if (blockId==null?block.getName()==null:blockId.equals(block.getName()))
    		{
    			block.loadData();
    		}
    	}
    	invalidate();
	}
	
	/** Loads the named section's data again. */
	public void reloadSection(String name) {
		invalidateBlock(name);
	}
	
	/**
	 * An unknown name is ignored.
	 */
	public void setBlockAction(String name,NamedItem namedItem) {
		Block block=findBlock(name);
		if (block!=null)
		{
			block.action=namedItem;
		}
		
		
	}
	
	
	/**
	 * Always clears the existing blocks first, so null or empty content leaves the view empty.
	 */
	public void setContent(String content) {
		blocks.removeAllElements();
	
		if (content == null)
  	    	  return;
		if (content.equals(""))
  	    	  return;
		content=content.trim();
  	    	boolean jsonContent=false;
  	    	// Example: "{}" has length 2 and is shown as plain text, while "{a}" is tried as JSON.
  	    	if (content.length()>2)
  	    	{
  	    		if (content.startsWith("{")&&content.endsWith("}"))
  	    		{
  	    			jsonContent=true;
  	    		}
  	    		if (content.startsWith("[")&&content.endsWith("]"))
  	    		{
  	    			jsonContent=true;
  	    		}
  	    	}
  	    	if (jsonContent)
  	    	{
  	    		JsonItem body=new JsonItem();
  				try
  				{
  					body.parse(content);
  					loadBlocks(body);
  				}
  				catch (Exception e) {
  					// If parsing throws, the raw text is shown as a single block that does not end
  					// its row.
  					TextBlock textBlock=new TextBlock();
	    			textBlock.text=content;
	    			blocks.addElement(textBlock);
				}
  	    	}
	    	else
	    	{
	    		TextBlock textBlock=new TextBlock();
	    		textBlock.text=content; 
	    		textBlock.lineFeed=true;
	    		blocks.addElement(textBlock);
	    	}
	    	dirty=true;
  	    
	}
	
 
	
	/**
	 * Order here is both layout order and drawing order.
	 */
	public Vector blocks=new Vector();
	/**
	 * Set by every change to the content; drawBackground clears it after it lays out again.
	 */
	boolean dirty=true;
	@Override
	public void drawBackground(CanvasPainter g) {
	   		super.drawBackground(g);
	   		if (dirty)
	    	{
	    		layoutBlocks(viewBounds.width);
	    		dirty=false;
	    	}
	    	
	    	String[] localizedStrings1=GameEngine.languages;
	    	g.saveCanvas();
	    	g.clipRect(viewBounds.x,viewBounds.y,viewBounds.width-(contentHeight<=viewBounds.height?0:scrollOffsetX),viewBounds.height);
	    	
	    	// The skin's list font colour, when a skin is present, replaces this default.
	    	int textColor=GameEngine.textOffset;

	    	if (GameEngine.skin!=null)
	    	{
	    		int listBgColor=GameEngine.skin.listBgColor;
	    		textColor=GameEngine.skin.listFontColor;
	    	}
   		    g.setFillColor(textColor);
	    	int lineH = GameEngine.lineHeight;
    		g.setFillColor(textColor);
	    	for (int localizedIndex=0;localizedIndex<blocks.size();localizedIndex++)
	    	{
	    			Block block=(Block)blocks.elementAt(localizedIndex);
	    			if (block==null)
	    			{
	    				GameEngine.logTrace("Error get TextBlock");
	    				continue;
	    			}
	    			int linePixelHeight=lineH*5;
	    			int mr=block.margin;int marginTop = lineH* ((mr>>24)&0xff);int marginRight =lineH* ((mr>>16)&0xff);
	    			int padding=block.padding;int paddingTop = lineH* ((padding>>24)&0xff);int paddingRight =lineH* ((padding>>16)&0xff);
	    			IntRect outer=viewBounds;
	    			IntRect r=block.bounds;
		    		// Matches how layoutBlocks uses the bytes: the top and bottom margins reduce
		    		// the width, the right and left margins reduce the height, and ox and oy are
		    		// offset by the top and right margins.
		    		int width=r.width-marginTop-((mr>>8)&0xff)*lineH;
		    		int height=r.height-marginRight-((mr)&0xff)*lineH;
	    			int ox = outer.x + r.x+ marginTop;
	    			int oy = outer.y - scrollOffsetY + r.y + marginRight ;
	    			int bgColor=block.bgColor;
    			
	    			if (bgColor!=-1)
	    			{
	    		
	    				g.setFillColor(bgColor);
	  					g.fillRect(ox,oy,width,height); 
	    			}
	    			
	    			if (block.borderWidth>0)
	    			{
	    				g.setFillColor(block.borderColor);
	      				g.strokeRect(ox,oy,width,height); 
	    			}

	    		if (block instanceof TextBlock)
	    		{

	    			// Text begins below the right padding and border; the large font also moves
	    			// down by an eighth of its line height.
	    			oy+=(paddingRight+block.borderWidth);
	
		    		TextBlock textBlock=(TextBlock)block;
		    		FontCache current=GameEngine.bodyFont;

	    			if (textBlock.fontSize == 0)
	    			{
	    				current = GameEngine.largeFont;
	    				int fontHeight = current.getLineHeight();
	    				oy += (fontHeight / 8);
	    				linePixelHeight = 5 * fontHeight / 4;
	    				g.setTextStyle(current);
	    			}
	    			
	    			g.setTextStyle(current);
	    			if (textBlock.color>=0)
	    			{
	    				g.setFillColor(textBlock.color);
	    			}
	    			else
	    			{
	    				g.setFillColor(textColor);
	    			}
	    			
		    		if (textBlock.text!=null)
			    	for (String line:textBlock.lines)
			    	{
		    				int x2 = ox + (textBlock.align == 1 ? (width - current.measureString(line)) / 2 : textBlock.borderWidth + paddingTop);
		    	 
			    			g.drawText(line,x2,oy);
			    			oy+=linePixelHeight;
			    
			    	}
	    		}
	    		else
				if (block instanceof ImageBlock)
	    		{
	    			ImageBlock imageBlock=(ImageBlock)block;
	    			FontCache current=GameEngine.bodyFont;

	    			g.setTextStyle(current);
	    			oy+=(marginRight+paddingRight+block.borderWidth);
	    			int x = marginTop+imageBlock.borderWidth+paddingTop;
	    			BitmapHolder image = imageBlock.image;
	    			if (image!=null)
	    			{
	    				if (imageBlock.align == 1)
	    				{
	    					// Centres the image across the whole view width, then adds the block's
	    					// x offset.
	    					x = x + (viewBounds.width - image.getWidth())/2;
	    				}
		    				g.drawBitmap(image,outer.x+x+r.x,oy,20);
		    				g.setFillColor(0x808080);
		      				g.strokeRect(outer.x+x+r.x,oy,image.getWidth(),image.getHeight()); 
	    				int blockHeight=image.getHeight();
	    				oy+=blockHeight;
	    			}
	    			else
	    			{
		    			g.setFillColor(0x808080);
	     				// Placeholder box eight line heights tall with localized string 1606
	     				// centred inside it.
	     				g.strokeRect(outer.x+r.x+x,oy,(outer.width-x)-5,(lineH*8)); 
	     				String text=GameEngine.getLocalizedString(1606);
	     				g.drawTextAligned(text,outer.x+r.x+x+((outer.width-x-5)/2)-current.measureString(text)/2,oy+lineH*4,20);
	    			
	    			}
	    		}
 
    			
	    	}
	    	
	    	g.restoreCanvas();
		
	}
	
 
	@Override
	public void onHide() {
		// dirty is set as well, so the next draw lays out again at the viewBounds width.
		layoutBlocks(bounds.width);
		dirty=true;
	}
 
	@Override
	public void setBounds(int x,int y,int bx,int by)
	{
		super.setBounds(x,y,bx,by);
		if (wrapContent)
		{
			layoutBlocks(bx);
			// The second call fits the view height to the laid-out content; without wrapContent,
			// layout waits for the next draw.
			super.setBounds(x,y,bx,contentHeight);
		}
		else
		dirty=true;
	}
	@Override
	public void moveBy(int x,int y)
	{
		IntRect b = bounds;
		// Calls super.setBounds directly, so the size stays the same and no new layout runs.
		super.setBounds(b.x + x, b.y + y, b.width, b.height);
	}
	@Override
	public boolean isOutside(int x, int y) {
		// Points below the header are turned into content coordinates by subtracting the view
		// origin and adding the scroll offset. The first block that contains the point and has an
		// action listener fires it and returns true, which consumes the point.
		if (y>bounds.y+headerHeight)
		{
			for (int i=0;i<blocks.size();i++)
			{
				Block block=(Block)blocks.elementAt(i);
				if (block!=null&&block.bounds!=null)
				if (block.bounds.containsPoint(x-viewBounds.x,y-viewBounds.y+scrollOffsetY))
				{
					if (block.action!=null&&block.action.listener!=null)
					{
						block.action.listener.onEvent(block.action);
						return true;
					}
				}
			}
		}
		return super.isOutside(x, y);
	}

	/**
	 * Builds one block from a JSON object according to its type: image, text, button, phone or
	 * url. The type must be one of these five, because the shared styling keys below are applied
	 * to the block created here.
	 */
	public void addBlockFromJson(JsonItem json) {
		Block curBlock=null;
		
		if ("image".equals(json.getStringByKey("type")))
		{
			JsonItem data=json.findItem("data");
			if (data!=null)
			{
				try {
					curBlock=new ImageBlock(data.getBytes());
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}	
			}
			else
			curBlock=new ImageBlock(json.getStringByKey("file"));
			blocks.addElement(curBlock);
		}
		else
		if ("text".equals(json.getStringByKey("type")))
		{
			TextBlock textBlock=new TextBlock();
			curBlock=textBlock;
			curBlock.name=json.getKey();
			if (json.findItem("text")!=null)
    			textBlock.text=json.getStringByKey("text");
			if (json.findItem("color")!=null)
    			textBlock.color=json.getIntByKey("color");			
			
			if (json.findItem("netfile")!=null)
			{
	   			textBlock.netRequest=json.findItem("netfile");
	   			textBlock.loadData();
			}
			// Font size 0 picks the large font in both layout and drawing.
			if (json.findItem("font_size")!=null)
			{
	   			textBlock.fontSize=json.getIntByKey("font_size");
	   			textBlock.loadData();
			}			
	    		blocks.addElement(textBlock);
		}
	   	else
		if ("button".equals(json.getStringByKey("type")))
	    {
	    	ButtonBlock textBlock=new ButtonBlock();
	    	curBlock=textBlock;
		curBlock.name=json.getKey();
		if (json.findItem("text")!=null)
    			textBlock.text=json.getStringByKey("text");
		if (json.findItem("color")!=null)
    			textBlock.color=json.getIntByKey("color");			
    		
	    		
	    	blocks.addElement(textBlock);

	    }
	    else
		if ("phone".equals(json.getStringByKey("type")))
    	{
	    	PhoneBlock textBlock=new PhoneBlock();
		curBlock=textBlock;
	    	if (json.findItem("text")!=null)
    			textBlock.text=json.getStringByKey("text");
		if (json.findItem("color")!=null)
    			textBlock.color=json.getIntByKey("color");			
    
	
		if (json.findItem("phone")!=null)
    			textBlock.phone=json.getStringByKey("phone");
		
	   
	    	blocks.addElement(textBlock);
    	}
    	else
    	if ("url".equals(json.getStringByKey("type")))
    	{
    			UrlBlock textBlock=new UrlBlock();
    			curBlock=textBlock;
    			if (json.findItem("text")!=null)
    				textBlock.text=json.getStringByKey("text");
    			if (json.findItem("color")!=null)
    				textBlock.color=json.getIntByKey("color");			
    
	
    			if (json.findItem("url")!=null)
    				textBlock.url=json.getStringByKey("url");
    		
	   
    			blocks.addElement(textBlock);
    	}
	    	
	    	
		// A name key overrides the object's own key.
		curBlock.name=json.findItem("name")!=null?json.getStringByKey("name"):json.getKey();

    		if (json.findItem("bg_color")!=null)
    		{
    			curBlock.bgColor=json.getIntByKey("bg_color");
    			// An explicit -1 maps to the default colour, so it still gives a fill instead of
    			// no background.
    			if (curBlock.bgColor==-1)
    				curBlock.bgColor=defaultBgColor;
    		}
    		
    		if (json.findItem("bd_width")!=null)
    			curBlock.borderWidth=json.getIntByKey("bd_width");
    		if (json.findItem("bd_color")!=null)
    		{
    			curBlock.borderColor=json.getIntByKey("bd_color");
    			if (curBlock.borderColor==-1)
    				curBlock.borderColor=defaultBorderColor;
    		}
    		
    		if (json.findItem("padding")!=null)
    			curBlock.padding=json.getIntByKey("padding");
    			
    		if (json.findItem("align")!=null)
    			curBlock.align=json.getIntByKey("align");
    			
    		
    		
    		
    		if (json.findItem("margin")!=null)
    			curBlock.margin=json.getIntByKey("margin");
    		// line_feed is checked before lineFeed, and only the value 1 counts as true.
    		if (json.findItem("line_feed")!=null)
    			curBlock.lineFeed=json.getIntByKey("line_feed")==1;
    		else
    		if (json.findItem("lineFeed")!=null)
    			curBlock.lineFeed=json.getIntByKey("lineFeed")==1;

    		// remaining keys are kept as free-form block attributes
    		for (int i=0;i<json.size2();i++)
    	    {
    	    	JsonItem attr = json.getItem(i);
    	    	String name=attr.getKey();
    	    	// Keys such as text, color, url, phone or file are not excluded, so they are
    	    	// copied into attributes as well.
    	    	if (name!=null&&!name.equals(""))
    	    	if (!name.equals("type")&&!name.equals("name")&&!name.equals("bg_color")&&!name.equals("bd_width")
    	    			&&!name.equals("bd_color")&&!name.equals("align")&&!name.equals("margin")&&!name.equals("line_feed")
    	    			&&!name.equals("padding"))
    	    	{
    	    		curBlock.attributes.put(name, attr.getValue());
    	    	}
    	    }
	    	 
    		
    		dirty=true;
	}
	
	/**
	 * An image made from bytes is decoded at once. For a path, /res/ paths come from the image
	 * cache; other paths are fetched from storage at screen width and arrive through onComplete.
	 */
	class ImageBlock extends Block implements ResponseListener
	{
		BitmapHolder image=null;
		
		ImageBlock(byte[] data)
		{
			image=BitmapHolder.decodeBytes(data,0,data.length);
		}
		ImageBlock(String url)
		{
			super();	
	    	if ( url.startsWith( "/res/" ) ) {
		    	image = GameEngine.getCachedImage(url);
	    	} else {
	    		ApiService.getStorageData(0L, url, GameEngine.getScreenWidth(), this);
	    	}
		}

		/**
		 * Empty, so invalidateBlock never fetches an image again.
		 */
		@Override
		public void loadData() {
						
		}

		@Override
		public void onComplete(Request request) {
			// Decodes the reply, then lays out again and repaints so the placeholder size gives
			// way to the image size.
			if (request.sent) {
				try {
					byte[] bb = request.getResponseBytes();

					image=BitmapHolder.decodeBytes(bb, 0, bb.length);
					layoutBlocks(viewBounds.width);
					invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}

 
 
}
