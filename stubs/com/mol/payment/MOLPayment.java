// Stand-in for the MOL payment SDK (com.mol.payment.MOLPayment), a billing service that is not
// rebuilt here. It takes no payment: every call answers at once that nothing was paid.
package com.mol.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class MOLPayment {

  private static boolean testMode;

  private final String secretKey;
  private final String applicationCode;

  public MOLPayment(Context context, String secretKey, String applicationCode) {
    this.secretKey = secretKey;
    this.applicationCode = applicationCode;
  }

  public static void setTestMode(boolean _testMode) {
    testMode = _testMode;
  }

  public void pay(Activity activity, Bundle inputBundle, PaymentListener listener) {
    Bundle outputBundle = unpaid(inputBundle);
    outputBundle.putString("currencyCode", inputBundle.getString("currencyCode"));
    if (inputBundle.containsKey("amount")) {
      outputBundle.putString("amount", String.valueOf(inputBundle.getLong("amount")));
    }
    listener.onBack(0, outputBundle);
  }

  public void paymentQuery(Activity activity, Bundle inputBundle, PaymentListener listener, boolean flag) {
    listener.onBack(0, unpaid(inputBundle));
  }

  private Bundle unpaid(Bundle inputBundle) {
    if (TextUtils.isEmpty(secretKey) || TextUtils.isEmpty(applicationCode)) {
      throw new IllegalArgumentException("secret key and application code are required");
    }
    Bundle outputBundle = new Bundle();
    outputBundle.putString("result", "UNPAID");
    outputBundle.putString("resultInfo", "nothing was paid, test mode " + (testMode ? "on" : "off"));
    outputBundle.putString("referenceId", inputBundle.getString("referenceId"));
    outputBundle.putString("customerId", inputBundle.getString("customerId"));
    return outputBundle;
  }
}
