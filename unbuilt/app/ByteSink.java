/*
 * Closeable, flushable destination that writes byte counts from a Buffer under a Timeout.
 */
package app;

import java.io.Closeable;
import java.io.Flushable;

public interface ByteSink extends Closeable, Flushable {
  void write(Buffer source, long byteCount);

  Timeout timeout();

  @Override
  void flush();

  @Override
  void close();
}
