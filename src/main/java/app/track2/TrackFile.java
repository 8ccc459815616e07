/*
 * Opens a track data file held in a RecordStore, reads its bounding rectangle at construction, and
 * loads TrackData lazily on the first draw or query. The file starts with a 32-byte header whose
 * byte 31 marks a verified file, and it may end in an 8-byte footer of four marker bytes followed
 * by a big-endian CRC32 of everything before it. openSection positions a DataInputStream backed by
 * ReadAheadStream at one part of a section. Each call closes the stream it opened before, so only
 * one section stream is live at a time.
 */
package app.track2;

import app.GameEngine;
import app.core.Crc32Calculator;
import app.draw.OverlayPainter;
import app.drawing2.CanvasPainter;
import app.render.TextBatch;
import app.util.RecordStore;
import geo.feature.Feature;
import geometry.Rect2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TrackFile {
	public TrackData data = null;
	public Rect2 header = null;
	public RecordStore file = null;
	InputStream stream = null;
	
	public TrackFile(RecordStore f)
	{
		file = f;
		readHeader();
	}
	
	public TrackFile(String file_name)
	{
        file = null;
        data = null;
        header = null;
    	stream = null;
        RecordStore recordstore;
        recordstore = GameEngine.getLocalStorage();
        if(recordstore.createFile(file_name, false))
        {
            file = recordstore;
            readHeader();
        } else
        {
            GameEngine.logTrace((new StringBuilder()).append("Open ").append(file_name).append(" failed!").toString());
        }
	}	
	
	/**
	 * Uses getFilePointer as the file size, reads the last 8 bytes, and recomputes the CRC32 over
	 * the bytes before them.
	 */
	public static boolean hasValidChecksum(RecordStore recordstore)
	{
		try
		{
			int file_size = (int)recordstore.getFilePointer();
			if(file_size < 8)
			{
				return false;
			}
			InputStream inputstream = recordstore.openInputStream();
			inputstream.skip(file_size - 8);
			byte footer[] = new byte[8];
			inputstream.read(footer, 0, 8);
			inputstream.close();
			if((footer[0] & 0xff) == 67 && (footer[1] & 0xff) == 82 && (footer[2] & 0xff) == 67 && (footer[3] & 0xff) == 52)
			{
				InputStream crcStream = recordstore.openInputStream();
				int crc32;
				try
				{
					crc32 = Crc32Calculator.getInstance().checksumStream(crcStream, file_size - 8);
				}
				catch(Exception ex)
				{
					crcStream.close();
					throw ex;
				}
				// Compares the footer's bytes 4 to 7 with the CRC from the most significant byte
				// down. For example, 0x12345678 must appear as 0x12, 0x34, 0x56, 0x78.
				if((footer[4] & 0xff) != crc32 >>> 24 || (footer[5] & 0xff) != (crc32 >>> 16 & 0xff) || (footer[6] & 0xff) != (crc32 >>> 8 & 0xff) || (footer[7] & 0xff) != (crc32 & 0xff))
				{
					crcStream.close();
					return false;
				}
				crcStream.close();
				return true;
			}
			return false;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * A file below 40 bytes returns false without being read.
	 */
	public static boolean verifyAndMark(RecordStore recordstore)
	{
		try
		{
			if(recordstore.getFilePointer() < 0x28L)
			{
				return false;
			}
			InputStream inputstream = recordstore.openInputStream();
			byte headerBytes[] = new byte[32];
			inputstream.read(headerBytes);
			inputstream.close();
			// Byte 31 set to 1 means an earlier call already checked the file, so the checksum is
			// not recomputed.
			if(headerBytes[31] == 1)
			{
				return true;
			}
			if(hasValidChecksum(recordstore))
			{
				// Overwrites byte 31 with 1, so the next call returns early.
				recordstore.seekRead(31L);
				recordstore.write(new byte[] {
					1
				}, 0, 1);
				GameEngine.showMessage(GameEngine.getLocalizedString(1017));
				return true;
			}
			// On a failed check, the caller's RecordStore is flushed and closed.
			recordstore.flush();
			recordstore.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * Consumes the stream and relies on available() reporting all remaining bytes as its length.
	 */
	public static boolean hasChecksumFooter(InputStream inputstream)
	{
		try
		{
			int file_size = inputstream.available();
			if(file_size < 8)
			{
				return false;
			} else
			{
				inputstream.skip(file_size - 8);
				byte footer[] = new byte[8];
				inputstream.read(footer, 0, 8);
				return (footer[0] & 0xff) == 67 && (footer[1] & 0xff) == 82 && (footer[2] & 0xff) == 67 && (footer[3] & 0xff) == 52;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}	
	
	public void closeStream() throws IOException
	{
		if(stream != null)
			stream.close();
		stream = null;
	}
	public void close()
	{
		header = null;
		if(file != null){
			file.getName();
			file.close();
			file = null;
		}
		if(data != null)
		{
			data.release();
			data = null;
		}	
	}
	
	public void drawFeatures(Rect2 boundingBox, int zoom, Rect2 bb, CanvasPainter[] painters, int v2, int v3, OverlayPainter[] overlays, TextBatch textBatch)
	{
		if(data == null && !loadData())
			return;
		data.drawFeatures(boundingBox,zoom,this,bb,painters, v2,v3,overlays, textBatch);
	}
	
	public Feature[] getFeatures(Rect2 boundingBox, int zoom)
	{
		if(data == null)
			loadData();
		return data.getFeatures(boundingBox,zoom,this);
	}
	
	/**
	 * Returns null when v1 or v2 is outside 0..1 or the file is closed. A stream returned earlier
	 * must not be used after the next call, because that call closes the underlying source.
	 */
	public DataInputStream openSection(int section_id, int v1, int v2) throws IOException{
		if((v1 != 0 && v1 != 1) || (v2 != 0 && v2 != 1))
			return null;
		if(stream != null)
			stream.close();
		if(file == null)
			return null;
		stream = file.openInputStream();
		DataInputStream inputstream = new DataInputStream(new ReadAheadStream(stream));
		// Skips the 32-byte file header.
		inputstream.read(new byte[32]);
		// Every section before section_id is passed over as an int, a size int and that many
		// bytes. Section 0 reads only the first int.
		for(int section_index = 0;;)
		{
			inputstream.readInt();
			if(section_index >= section_id)
				break;
			int section_size = inputstream.readInt();
			inputstream.skip(section_size);
			section_index++;
		}

		inputstream.readInt();
		/* Skip section bounds */
		Rect2.skipBounds(inputstream);

		/* Read data header */
		int sec_size_field = 0;
		if(v1 == 0)
		{
			// v2 = 1 reads an int and a size, then skips that block. The next int read by the
			// caller then starts the feature data.
			if(v2 == 1)
			{
				inputstream.readInt();
				sec_size_field = inputstream.readInt();
				inputstream.skip(sec_size_field);
			} else
			if(v2 == 0){
				// v2 = 0 stops at the size int of the offset table, which FeatureCache reads next.
				sec_size_field = inputstream.readInt();				
			}
		} else
		if(v1 == 1)
		{
			// v1 = 1 first skips one size-prefixed block before applying the same v2 choice.
			int features_size = inputstream.readInt();
			inputstream.skip(features_size);
			if(v2 == 1)
			{
				inputstream.readInt();
				sec_size_field = inputstream.readInt();
				inputstream.skip(sec_size_field);
			} else
			if(v2 == 0){	
				sec_size_field =  inputstream.readInt();				
			}
		}
		
		return inputstream;
	}
	
	public boolean loadData()
	{
		long start_time = System.currentTimeMillis();
		try{
			// For example, a memory budget of 96,000,000 gives factor 3, which means 768 entries,
			// or 1536 for a path containing /TRACK_WAY/.
			int res_factor = (int) ((GameEngine.gameView.getMemoryBudget()-32000000L)/32000000L)+1;
			int feature_cache_capacity = res_factor*256;
			
			String file_name = file.getName().toUpperCase();
			if(file_name.contains("/TRACK_WAY/")){
				feature_cache_capacity = res_factor*512;
			}else if(file_name.contains("/CONTOUR/")){
			}else if(file_name.contains("/VILLAGE/")){
			}else if(file_name.contains("/WATER/")){
			}
						
			InputStream inputstream = file.openInputStream();
			DataInputStream dstream = new DataInputStream(inputstream);
			try{
			// Skips the header and two ints to reach the rectangle that TrackData.load reads
			// first, the same prefix that readHeader skips.
			dstream.read(new byte[32]);
			dstream.readInt();
			dstream.readInt();
			
			data = TrackData.fromStream(dstream);
			// This value replaces the default capacity that FeatureCache sets for itself.
			data.setCacheScale(feature_cache_capacity);
			}catch(Exception ex){inputstream.close(); throw ex;}
			
			dstream.close();
			inputstream.close();
			return true;
		}catch(Exception e){e.printStackTrace();}
		return false;
	}
	
	void readHeader()
	{
		try{		
		stream = file.openInputStream();
		DataInputStream dstream = new DataInputStream(stream);
		dstream.read(new byte[32]);
		dstream.readInt();
		dstream.readInt();
		header = TrackData.readHeader(dstream);
		dstream.close();
		stream.close();
		}catch(Exception e){e.printStackTrace();}		
	}
	
}
