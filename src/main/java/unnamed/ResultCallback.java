package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote callback that receives a result bundle.
 */
public interface ResultCallback extends IInterface {
  /**
   * RemoteException is thrown when the call to the other process fails.
   */
  abstract public void onResult(Bundle bundle) throws RemoteException;
}
