/*
 * Computes a CRC-32 checksum over a bounded number of bytes read from an input stream, using a
 * 256-entry lookup table filled once by the constructor. getInstance creates one shared instance
 * on first call and returns it afterwards.
 */
package geo;

import java.io.InputStream;

public class Crc32
{
    long [] crcTable;
    int polynomial = 0x04C11DB7;

    static Crc32 instance;

    Crc32()
    {
       buildTable();
    }

    public static Crc32 getInstance()
    {
        if(instance==null)
            instance = new Crc32();

        return instance;
    }

     /**
      * Reads in chunks of at most 65536 bytes until size bytes are consumed, folding each byte
      * into the running value through the table; starting from all ones and inverting at the end
      * gives the usual CRC-32 result. Returns 0 if reading throws.
      */
     public  int computeChecksum(InputStream inputStream,int size)
     {
         int bufferSize = 65536;
         long crc = 0xffffffffL;

        try
        {
            byte [] block = new byte[bufferSize];
            int read = 0;

            while(read<size)
            {
                int sz = size-read;

                if(sz>bufferSize)
                    sz = bufferSize;

                int n = inputStream.read(block,0,sz);
                // When the stream ends early the loop stops and the checksum covers only the bytes
                // actually read.
                if(n<0)
                    break;

                for( int i=0; i<n; i++)
                    crc = (crc >> 8) ^ crcTable[(int)((block[i] ^ crc) & 0xff)];

                read += n;
            }

            return (int)(crc ^ 0xffffffffL);
        }

        catch(Exception ex )
        {
            ex.printStackTrace();
        }

        return 0;
    }

    /**
     * Each entry is its byte index shifted right eight times, XORing in the bit-reversed form of
     * the polynomial whenever a 1 bit falls off the low end.
     */
    void buildTable()
    {
        crcTable = new long[256];
        for (int i = 0; i < 256; i++)
        {
            long crc = (long)i;
            for (int j = 0; j < 8; j++)
                crc = ((crc & 1) == 1) ? (crc >> 1) ^ 0xEDB88320L : (crc >> 1);
            crcTable[i] = crc;
        }
    }
}
