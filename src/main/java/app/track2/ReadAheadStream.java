/*
 * Wraps an InputStream with a 16 KB read-ahead buffer, so the many small reads and short forward
 * skips made through DataInputStream are served from memory. The bytes from bufferPos up to
 * bufferLength are buffered and not yet read. Every read and skip uses them first, then refills
 * from the source through readFully. mark copies the unread buffered bytes, and reset restores
 * them after resetting the source. readCount and hitCount count calls and calls served from the
 * buffer.
 */
package app.track2;

import app.GameEngine;

import java.io.IOException;
import java.io.InputStream;

public class ReadAheadStream extends InputStream{
	InputStream source;
	byte [] buffer;
	int bufferLength = 0;
	int bufferPos = 0;
	byte [] marked;
	
	/**
	 * Loops until wait bytes are read or the source ends. On an exception it logs and returns the
	 * partial count instead of throwing.
	 */
	public static int readFully(InputStream source, byte [] buffer, int from, int wait){
		int buffered_length = 0;		
		while(buffered_length < wait){
			try{
			int r = source.read(buffer,from+buffered_length,wait-buffered_length);
			if(r != -1)
				buffered_length += r;
			else break;
			}catch(Exception ex){ 
				GameEngine.logError(-1064, ex);
				GameEngine.logTrace("safeRead -> Cann't read "+wait+" bytes get "+buffered_length+" buf:"+buffer.length);
				break;			
			}
		}
		return buffered_length;
	}
	
	int refillCount = 0;
	int pendingCount = 0;
	int readCount = 0, hitCount = 0;
	
	public ReadAheadStream(InputStream source_){
		source = source_;
		buffer = new byte[16*1024];
	}
	
	public int available() throws IOException{		
		return bufferLength-bufferPos+source.available();
	}
	
	
	public void close() throws IOException{
		source.close();
	}
	
	public void mark (int readLimit){
		source.mark(readLimit);
		marked = java.util.Arrays.copyOfRange(buffer, bufferPos, Math.max(bufferPos, bufferLength));
	}
	
	public boolean markSupported(){
		return source.markSupported();
	}
	
	public int read() throws IOException{	
		readCount++;
		if(bufferPos>=bufferLength){
			// The single-byte path refills with one plain read. At end of stream it throws rather
			// than returning -1.
			bufferLength = source.read(buffer);
			bufferPos = 0;
		}else hitCount++;
		if(bufferPos>=bufferLength) throw new IOException("no data");
		return buffer[bufferPos++]&0xff;
	}
	
	public int read(byte[] b) throws IOException{
		return read(b,0,b.length);
	}
	
	public int read(byte[] b, int off, int len) throws IOException{
		
		readCount++;
		
		/* No buffer */
		if(bufferPos>=bufferLength){ 
			
			/* Small read use the buffer to optimize following reads */
			if(len<buffer.length){
				bufferLength=readFully(source, buffer, 0, buffer.length); 
				bufferPos=0;
				if(bufferLength==0 && len>0) return -1;
				int tl = len>bufferLength?bufferLength:len;
				System.arraycopy(buffer, 0, b, off,tl);
				bufferPos +=tl;
				return tl;				
			}else return readFully(source, b, off, len);
		}else{			
			// This is min(remaining, len). For example, with bufferLength 100, bufferPos 90 and
			// len 30, from_mem is 10 and from_src is 20.
			int from_mem = bufferPos+len>bufferLength?bufferLength-bufferPos:len; // > 0;
			System.arraycopy(buffer, bufferPos, b, off,from_mem);
			int from =off+from_mem;
			int from_src = len-from_mem; // >= 0;
			bufferPos += from_mem;
			
			hitCount++;
			
			int buffered_length = from_mem;
			
			if(from_src>0){ 
				// Compares against the old fill length. In the example, 20 < 100, so the buffer is
				// refilled and up to 20 more bytes are copied.
				if(from_src<bufferLength){
					bufferLength=readFully(source, buffer,0,buffer.length);
					bufferPos = 0;
					if(bufferLength!=0){
					   if(from_src>bufferLength) from_src=bufferLength;
					   System.arraycopy(buffer, 0, b, from, from_src);     
					   bufferPos = from_src;
					   buffered_length += from_src;
					}
					return buffered_length;				    
				}
				len -= buffered_length;
				if(len>0){
					// A single source read may return fewer bytes than from_src.
					int r = source.read(b, from, from_src);
					if(r>0) buffered_length += r;
				}
			} 
			return buffered_length;
		}
		
	}
	
	public void reset() throws IOException{
		source.reset();
		// The source was marked past the bytes still buffered then, so those are put back first.
		bufferLength = marked.length;
		System.arraycopy(marked, 0, buffer, 0, bufferLength);
		bufferPos = 0;
	}
	
	public long skip(long no) throws IOException{
		readCount++;
		// A target inside the buffer just moves bufferPos. For example, at bufferPos 10 of 100,
		// skipping 50 gives 60. Skipping 200 instead counts the 90 buffered bytes, asks the source
		// for 110, and empties the buffer.
		if((bufferPos+no<bufferLength)&&((bufferPos+no)>=0)){
			bufferPos += no;
			hitCount++;
			return no;
		}else {
			long sk = (bufferLength-bufferPos)+source.skip(no-(bufferLength-bufferPos));
			bufferLength = 0;
			bufferPos = 0;
			return 0+sk-0;
		}
	}	
}
