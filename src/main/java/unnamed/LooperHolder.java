/*
 * Holds a dispatcher. mainInstance is created once, at class load, from an Authenticator and the
 * main looper.
 */
package unnamed;

import android.os.Looper;

public final class LooperHolder {
  public static final LooperHolder mainInstance;
  public final Authenticator dispatcher;

  public LooperHolder(Authenticator dispatcher, Looper looper) {
    super();

    this.dispatcher = dispatcher;
  }

  static {
    Authenticator mainDispatcher = new Authenticator((byte) 8);
    Looper mainLooper = Looper.getMainLooper();

    mainInstance = new LooperHolder(mainDispatcher, mainLooper);
  }
}
