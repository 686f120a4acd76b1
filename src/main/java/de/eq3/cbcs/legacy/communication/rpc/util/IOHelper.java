package de.eq3.cbcs.legacy.communication.rpc.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOHelper {

  private IOHelper() {
  }

  /** Closes the stream, ignoring a failure. */
  public static void safeClose(Closeable closeable) {
    try {
      // A null argument throws NullPointerException; only IOException is swallowed.
      closeable.close();
    }
    catch (IOException e) {
      // nothing left to do
    }
  }
}
