// Stand-in for the MOL payment SDK's callback interface: the SDK is not rebuilt here.
package com.mol.payment;

import android.os.Bundle;

public interface PaymentListener {

  void onBack(int result, Bundle outputBundle);
}
