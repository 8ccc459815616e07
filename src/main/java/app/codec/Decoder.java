package app.codec;

import app.store.CodedException;

/**
 * Decoder lifecycle: readiness and closed checks, plus decode and count, which may throw
 * CodedException.
 */
public interface Decoder {

  public boolean isReady();
  public int decode() throws CodedException;
  public boolean isClosed();
  public void destroy();

  public int count() throws CodedException;

}
