/*
 * Holds one raw deflate stream around a Buffer: mode 1 inflates data read from the buffer, and any
 * other mode compresses into it. The Inflater or Deflater is kept in engine, and finish is stored
 * unchanged.
 */
package app;

import java.io.Closeable;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class ZipStream implements Closeable {
   public final int mode;
   public final boolean finish;
   public final Buffer buffer;
   public final Object engine;
   public final Closeable stream;

   public ZipStream(int mode, boolean finish) {
      this.mode = mode;
      switch(mode) {
      case 1:
         this.finish = finish;
         Buffer inputBuffer = new Buffer();
         this.buffer = inputBuffer;
         // Passing true (nowrap) means raw deflate data with no zlib header or checksum.
         Inflater inflater = new Inflater(true);
         this.engine = inflater;
         this.stream = new InflaterSource(BufferUtils.buffered(inputBuffer), inflater);
         break;
      default:
         this.finish = finish;
         Buffer outputBuffer = new Buffer();
         this.buffer = outputBuffer;
         // Level -1 is Deflater.DEFAULT_COMPRESSION, and nowrap true matches the inflate side.
         Deflater deflater = new Deflater(-1, true);
         this.engine = deflater;
         this.stream = new DeflaterSink(outputBuffer, deflater);
      }

   }

   @Override
   public void close() throws IOException {
      // Mode 0 closes the deflate sink; any other mode closes the inflate source.
      switch(this.mode) {
      case 0:
         ((DeflaterSink)this.stream).close();
         break;
      default:
         ((InflaterSource)this.stream).close();
      }

   }
}
