/*
 * Stores map tile images in block files under a cache folder, each file holding a 32x32 group of
 * tiles. A block file is an 8192-byte index of 1024 eight-byte entries, followed by image bytes
 * appended in write order. getEntry, writeEntry, remove and packedState split a tile key into a
 * block key and an index slot; getBlock finds or opens the matching ImageBlock among 16 slots.
 * Index changes reach the file only when a block closes: on eviction, when idle in onUpdate, on
 * commit and on close.
 */
package app.map2;

import app.GameEngine;
import app.map4.AbstractLoader;
import app.util.FileUtil;
import app.util.Listener;
import app.util.RecordStore;

import java.io.File;

public class MapImageCache  extends AbstractLoader implements Listener{
	//Tile cache from dir files
	boolean closed2;
	final int blockShift = 5;
	int zoomShift = 20;
	int levelShift = 20; 
	int sizeShift = 24; 
	boolean dirty = false;
	String cacheDir ;
	/**
	 * 1 << 4 gives 16 slots, so at most 16 block files are open at once.
	 */
	final int blockCount = 1 << (blockShift - 1);
	ImageBlock [] blocks  = new ImageBlock [blockCount];
	void setBlockParams(int zoom, int level, int size){
		zoomShift = zoom;
		levelShift = level;
		sizeShift = size;
	}
	public MapImageCache(String storeName){
		super( storeName );
		closed2 = false;
		cacheDir = null;
		int i = 0;
		try{
			String path = GameEngine.getImageCacheDir();
			if(path != null){
				cacheDir = path + storeName;	
				
				RecordStore fileTest = GameEngine.getLocalStorage();
				if(!fileTest.exists(storeName)){
					new File(cacheDir).mkdirs();
				}
				fileTest.close();
				
				i = GameEngine.getNetworkManager().getTileBits();
				// zoomShift and levelShift both take the network's tile bit count. With the
				// default 20, a block key is (key >> 40) << 30, plus (x >> 5) << 15, plus (y >>
				// 5).
				setBlockParams(i, i, 64 - i * 2);
			}
			
			for(i = 0; i < blockCount; i++){
				blocks [i] = new ImageBlock();
			}
			{
				GameEngine.showScreen(this);
			}
			
		}
		catch(Exception ex){
			GameEngine.logTrace("Create Map Cache :" + ex.toString());
		}
		
	};
	
	@Override
	public void open(){}
	
	@Override
	public synchronized void reset(){
	};
	
	@Override
	public void commit(){
		super.commit();
		// Closing every block writes each dirty index; the next access reopens the block from
		// disk.
		for(int i = 0; i < blockCount; i++){
			blocks[i].close();
		}		
	};
	
	@Override
	public void onUpdate(){
		//check Blocks
		for(int i = 0; i < blockCount; i++){
			//not used in 30s
			if(blocks[i].isOpen()){
			// GameEngine.startTime serves as the clock here and in lastUsed. A block left more
			// than 30000 units behind it is closed and its index written.
			if(GameEngine.startTime - blocks[i].lastUsed > 30000)
			{
				blocks[i].close();
			}
			}
		}
	}
	
	synchronized ImageBlock  getFreeBlock(){
		long le = Long.MAX_VALUE;
		int ic = 0;
		// Returns the first closed slot. When all 16 are open, the one with the smallest lastUsed
		// (the first on ties) is closed, writing its index, and reused.
		for(int i = 0; i < blockCount; i++){
			if(!blocks[i].isOpen()){
				return blocks[i];
			}
			//check le
			if(blocks[i].lastUsed < le){
				le = blocks[i].lastUsed;
				ic = i;
			}
		}		
		//all block are in using Close top one
		if(blocks[ic].isOpen()){
			blocks[ic].close();
		}
		
		return blocks[ic];
	}
	
	@Override
	public synchronized  Object getEntry(long key, byte level){
		if(GameEngine. isFocused() == false){
			return null;
		}
		if(closed){
			return null;
		}
		ImageBlock block = null;
		try{
			if(cacheDir == null){
				GameEngine.showMessage(GameEngine.getLocalizedString(1495));
				return null;
			}
			
			// Bits 20-39 of the key carry x, bits 0-19 carry y, and key >> 40 the rest. Example
			// with zoomShift 20, key >> 40 = 3, x 100 and y 70: the block key is (3 << 30) + (3 <<
			// 15) + 2, and the slot is (4 << 5) + 6 = 134.
			long xD = ((key >> 20) & 0xFFFFF) ;
			long yD = key &  0xFFFFF;
			long keyID = (long) (((long) (key >> 40)) << (levelShift + zoomShift - 10))
			+ ( (xD >> 5) << (zoomShift  - 5) )  + (yD >> 5);
			block = getBlock(keyID );
			if(block == null){
				return null;
			}
			//x, y should mod 32
			byte [] bData = block.readImage(( ((int)xD & 0x1f ) << 5) + ((int)yD & 0x1f));
			return bData;
		}catch(Exception ex){
			GameEngine.logTrace("MapImageCache getImage:" +ex.toString());
			GameEngine.logError(-1288, ex);
		}	
		return null;
	}
	
	@Override
	public synchronized void writeEntry(long key, byte [] bData, 
			byte  level){		
		if(GameEngine.isFocused() == false){
			return;
		}
		// Null or empty data leaves the existing entry unchanged.
		if(bData == null || bData.length == 0){
			//not found just ignore
			return;
		}
		if(closed){
			return;
		}
		try{
			if(cacheDir == null){
				GameEngine.showMessage(GameEngine.getLocalizedString(1496));
				return;
			}
			
			long xD = ((key >> 20) & 0xFFFFF) ;
			long yD = key &  0xFFFFF;
			long keyID = (long) (((long) (key >> 40)) << (levelShift + zoomShift - 10))
			+ ( (xD >> 5)  << (zoomShift  - 5) ) + (yD >> 5);
			ImageBlock block = getBlock(keyID );
			if(block == null){
				return;
			}
			
			//x, y should mod 32
			block.writeImage(( ((int)xD & 0x1f ) << 5) + ((int)yD & 0x1f), level, bData);
		}catch(Exception ex){
			GameEngine.logError(-1289,ex);
		}
	};
	
	class ImageBlock{
		private static final int blockSize = 1024;
		/**
		 * The in-memory index is 1024 slots of 8 bytes, 8192 bytes in all, mirrored at the start
		 * of the block file.
		 */
		private static final int dataSize = 8 * blockSize;
		private static final int entrySize = 8;
		//entry: 4 bytes offset, 1 byte length high bits, 1 byte level, 2 bytes length
		private RecordStore file;
		volatile byte []data;
		/**
		 * close resets blockKey to -1, and getBlock matches slots by this value.
		 */
		volatile long blockKey;
		volatile long lastUsed;
		String filePath;
		volatile int dirtyCount;
		volatile boolean open;
		volatile int dataLength = 0; 
		ImageBlock(){
			file = null;
			data = new byte[dataSize];
			blockKey = -1;
			lastUsed = 0;
			filePath = "";
			dirtyCount = 0;
			open = false;
			dataLength = 0;
		}
		
		synchronized void close(){
			if(  !isOpen())
			{
				return;
			}
			flush();		
			this.open = false;		
    		this.blockKey = -1;
    		if(file != null){    		
	    		try{
	    			file.close();
	    			file = null;
	    		}catch(Exception ex){
	    			GameEngine.logTrace("ImageBlock close " + ex.toString());
	    			GameEngine.logError(-2001, ex);
	    		}
    		}
		}
		
		/**
		 * Writes the whole 8192-byte index back at the file start when any writeImage happened
		 * since open. writeData writes image bytes at once, so only the index waits for this.
		 */
		void flush(){
			if(this.dirtyCount > 0){
				dirtyCount = 0;
				file.seekRead(0);
				file.write(data,0, data.length);
			}
		}
		
		synchronized byte[] readImage(int offset) throws Exception{
			checkOpen();
			int iOffset = FileUtil.getInt(data, offset * entrySize);
			
			int iLength = FileUtil.getShort(data, offset * entrySize + 4);
			// Rebuilds a 24-bit length: byte 4 of the entry supplies bits 16-23, and the 16-bit
			// field at byte 6 supplies the rest, as writeImage stores them.
			iLength = iLength & 0xff00;
			iLength = (iLength << 8);
			iLength += FileUtil.getShort(data, offset * entrySize + 4 +2);
			
			// A newly initialised index is all 0xFF bytes, so the offset reads -1 and the tile
			// counts as absent. A removed tile has length 0.
			if(iOffset < 0){
				//error
				return null;
			}
			if(iLength == 0 || iLength == 0xffff){
				return null;
			}
			if(iOffset + iLength > this.dataLength){
				return null;
			}
			byte [] bImage = new byte[iLength];
			readData(iOffset, bImage);		
			return bImage;
		}
		
		synchronized long getImageOffset(int offset) throws Exception{
			checkOpen();
			long iOffset = (long)FileUtil.getInt(data, offset * entrySize );
			
			int iLength = FileUtil.getShort(data, offset * entrySize + 4);
			//move it to 8 bit
			int iTest = iLength;
			iLength = iLength & 0xff00;
			iLength = (iLength << 8);
			iLength += FileUtil.getShort(data, offset * entrySize + 4 +2);
			
			int iRead = (iTest & 0xff);
			// Offsets below 0x2000 would fall inside the index itself. These, like absent or
			// out-of-range entries, make the packed result 0.
			if(iOffset < 0x2000){
				//error
				iOffset = 0;
				iRead = 0;
				iLength = 0;
			}
			if(iLength == 0 || iLength == 0xffff){
				//not found or not valid
				iRead = 0;
				iLength = 0;
				iOffset = 0;
			}			
			if(iOffset + iLength > this.dataLength){
				iOffset = 0;
				iRead = 0;
				iLength = 0;
			}			
			// Packs the offset into bits 32 and up, the low byte of the field at entry byte 4 into
			// bits 24-31, and the length below. Example: offset 8192, byte 2 and length 500 give
			// (8192L << 32) | (2 << 24) | 500.
			return (iOffset << 32) | (iRead << 24) |  iLength;
		}
		
		synchronized boolean isOpen(){
			return this.open;
		}
		
		synchronized boolean open(String path, long blockKey, int mode){
			try{
				if(GameEngine.isFocused() == false){
					return false;
				}				
				
	    		if(isOpen()){
	    			close();
	    		}

	    		this.blockKey = blockKey;
	    		filePath = cacheDir + path;    		
	    		file = GameEngine.getLocalStorage();
	    		if(!file.openWritable(filePath)){
	    			GameEngine.logTrace("Open " + filePath + " failed!");
	    			file = null;
	    			open = false;
	    			return false;
	    		}
	    		
	    		open = true;
	    		dirtyCount = 0;
	    		lastUsed = GameEngine.startTime;
	    		//readDataLength
	    		dataLength = (int)file.getFilePointer();
	    		if(dataLength > dataSize ){
	    			file.read(data, 0, data.length);
	    		}else{
	    			//write 
					int i = data.length;
					while(i > 0){
						i--;
						data[i] = (byte)0xFF;
					}			
					file.write(data, 0, data.length);
	    		}		
	    		return true;
			}catch(Exception ex){
				GameEngine.logError(-1296, ex);
				return false;
			}    		
		}  
		private void checkOpen() throws Exception{
			if(!isOpen()){
				throw new Exception("Block is Closed!");
			}
			lastUsed = GameEngine.startTime;
		}

		private void readData(int offset, byte []data){			
			file.seekWrite(offset);
			file.read(data, 0, data.length);
		}
		private int writeData(byte [] data) throws Exception{
			checkOpen();
			// Image bytes are always appended at the current file end and their start offset
			// returned, so a rewritten tile leaves its older bytes in the file.
			int iPut = (int)file.length();
			file.seekRead(iPut);
			file.write(data, 0, data.length);
			dataLength = data.length + iPut;
			return iPut;
		}
		
		synchronized void writeImage(int offset, int level, byte [] bImage) throws Exception{
			checkOpen();
			
			// Marks the index dirty so flush writes it on close. A null image, as remove passes,
			// zeroes the offset, length and level.
			dirtyCount++;
			int iOffset, iLength;	
			if(bImage != null){
				iOffset = writeData(bImage);
				iLength = bImage.length;
			}else{
				iOffset = 0;
				iLength = 0;
				level = 0;
			}
			FileUtil.putInt(data, offset * entrySize ,  iOffset);
			data[offset * entrySize + 4] = (byte)(iLength >> 16);
			data[offset * entrySize + 4 + 1] = (byte)level;
			FileUtil.putShort(data, offset * entrySize + 4 +2, 
					(short)iLength);
		}
	}
	
	@Override
	public synchronized void remove(long key){
		if(closed){
			return;
		}
		try{
			if(cacheDir == null){
				GameEngine.showMessage(GameEngine.getLocalizedString(1496));
				return;
			}
			
			long xD = ((key >> 20) & 0xFFFFF) ;
			long yD = key &  0xFFFFF;
			long keyID = (long) (((long) (key >> 40)) << (levelShift + zoomShift - 10))
			+ ( (xD >> 5)  << (zoomShift  - 5) ) + (yD >> 5);
			ImageBlock block = getBlock(keyID );
			if(block == null){
				return;
			}
			
			block.writeImage(( ((int)xD & 0x1f ) << 5) + ((int)yD & 0x1f), 0, null);
		}catch(Exception ex){
			GameEngine.logTrace("MapImageCache deleteImage:" +ex.toString());
		}
	}
	
	@Override
	public synchronized void close(){
		super.close();
		GameEngine.pushScreen(this);
		
		for(int i = 0; i < blockCount; i++){
			if(blocks[i].isOpen()){
				blocks[i].close();
			}
		}
	}
	
	@Override
	public synchronized long packedState(long key ){
		if(closed){
			return 0;
		}
		try{
			if(cacheDir == null){
				GameEngine.showMessage(GameEngine.getLocalizedString(1494));
				return 0;
			}
			
			long xD = ((key >> 20) & 0xFFFFF) ;
			long yD = key &  0xFFFFF;
			long keyID = (long) (((long) (key >> 40)) << (levelShift + zoomShift - 10))
			+ ( (xD >> 5)  << (zoomShift  - 5) ) + (yD >> 5);
			ImageBlock block = getBlock(keyID );
			if(block == null){
				return 0;
			}
			
			//x, y should mod 32
			return block.getImageOffset(( ((int)xD & 0x1f ) << 5) + ((int)yD & 0x1f));
		}catch(Exception ex){
			GameEngine.logTrace("MapImageCache getOffset:" +ex.toString());
		}	
		// Returns 0 for tiles not stored or unavailable, and -1 when an exception was thrown.
		return -1;
	}
	
	synchronized ImageBlock getBlock(long blockKey ){
		int i = 0;
		while(i < blockCount){
			if(blocks[i].blockKey == blockKey )
			{
				blocks[i].lastUsed = GameEngine.startTime;
				return blocks[ i ];
			}
			
			i++;
		}
		
		ImageBlock newBk = getFreeBlock();
		// The block file path is cacheDir + blockDirPath + encodeKey + ".dat". A failed open
		// returns null, which callers treat as a miss.
		if(!newBk.open( blockDirPath(blockKey, true) + encodeKey(blockKey) + ".dat", blockKey,
				(byte)1)){ 
			
			GameEngine.logTrace("Open ImageBlock Failed!");
			return null;
		}
		return newBk;
	}
	
	String blockDirPath(long key, boolean mk){	
		try{
			StringBuffer sb = new StringBuffer();
			int re = zoomShift - 5;
			// Keeps the x-block bits of the key, between bit zoomShift-5 and the top-part bits,
			// and names the folder by their low 5 bits. In the earlier example, (key >> 15) &
			// 0x7FFF = 3 gives folder "3/".
			key = (key >> re) & ((1 << re) - 1);
			re = 0;
			long te = (key >> re) & ((1 << (re + 5)) - 1);
			sb.append(te);  
			sb.append('/');	
			  
			// need create folder
			if((mk == true) && !(new File(this.cacheDir + sb.toString()).exists())){ 
				new File(this.cacheDir + sb.toString()).mkdirs();
			}
			return sb.toString();
		}catch(Exception ex){
			GameEngine.logError(-1287, ex);
			return "";
		}	
	}
	
}
