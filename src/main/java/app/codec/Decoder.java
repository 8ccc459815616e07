package app.codec;

/**
 * Decoder lifecycle: readiness and closed checks, plus decode and count, which may throw
 * CodecException.
 */
public interface Decoder {

  public boolean isReady();
  public int decode() throws CodecException;
  public boolean isClosed();
  public void destroy();

  public int count() throws CodecException;

}
