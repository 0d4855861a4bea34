/*
 * Provides static entry points that start MolPayActivity for one of three flows: pay,
 * payWithOutAmount or paymentQuery. init or initTest stores the secret key and application code in
 * static fields and sets the library's test mode. Every later call copies those fields into the
 * launch extras, so an init must run first or the activity gets null credentials. Each entry point
 * builds its extras inside a Runnable posted to UnityPlayer.currentActivity's UI thread. When
 * there is no current activity, the call does nothing.
 */
package com.zentelio.skeleton.mol.points;

import android.content.Intent;
import android.os.Bundle;

import com.mol.payment.MOLPayment;
import com.unity3d.player.UnityPlayer;

public class MolPayHandler {

  /**
   * These static fields are shared by all later calls and written only by init and initTest.
   */
  private static String secretKey;
  private static String applicationCode;

  public static void init(String _secretKey, String _applicationCode) {

    secretKey = _secretKey;
    applicationCode = _applicationCode;
    // setTestMode is called statically, so the most recent init or initTest decides the mode for
    // all later launches.
    MOLPayment.setTestMode(false);
  }

  public static void initTest(String _secretKey, String _applicationCode) {

    secretKey = _secretKey;
    applicationCode = _applicationCode;
    MOLPayment.setTestMode(true);
  }

  /**
  * Payment with a given amount
  * @param referenceId => User Reference ID
  * @param amount => Amount of payment
  * @param currencyCode => Currency code
  * @param description => payment description
  */
  public static void pay(final String referenceId, final String amount, final String currencyCode, final String customerId , final String description){

    // Without a current activity the request is dropped, and no result event is ever sent to
    // Unity.
    if (UnityPlayer.currentActivity != null) {
      Runnable runnable = new Runnable(){
        public void run() {

          Bundle bundle = new Bundle();

          bundle.putString("pay-type", "pay");
          bundle.putString("secret-key", secretKey);
          bundle.putString("application-code", applicationCode);
          bundle.putString("reference-id", referenceId);
          // Integer.valueOf throws NumberFormatException for a non-integer string such as "9.99".
          // It throws inside the runnable on the UI thread, so the activity is not started.
          bundle.putInt("amount",Integer.valueOf(amount));
          bundle.putString("currency-code", currencyCode);
          bundle.putString("customer-id", customerId);
          bundle.putString("description",description);

          Intent intent = new Intent(UnityPlayer.currentActivity, MolPayActivity.class);
          intent.putExtras(bundle);
          UnityPlayer.currentActivity.startActivity(intent);
        }
      };
      // The runnable is posted to the UI thread, so this method returns before the activity
      // starts.
      UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
  }

  /**
  * Payment without a given amount, using a virtual currency
  * @param referenceId => User Reference ID
  * @param customerId => Customer ID
  * @param virtualCurrencyName => Virtual currency name
  * @param virtualCurrencyRate => Virtual currency rate
  * @param description => payment description
  */
  public static void payWithOutAmount(final String referenceId,final String customerId,final String virtualCurrencyName,final String virtualCurrencyRate,final String description){

    if (UnityPlayer.currentActivity != null) {
      Runnable runnable = new Runnable(){
        public void run() {

          Bundle bundle = new Bundle();

          bundle.putString("pay-type", "payWithOutAmount");
          bundle.putString("secret-key", secretKey);
          bundle.putString("application-code", applicationCode);
          bundle.putString("reference-id", referenceId);
          bundle.putString("customer-id", customerId);
          bundle.putString("virtual-currency-name", virtualCurrencyName);
          // Float.valueOf accepts decimals such as "0.5". A non-numeric rate throws inside the
          // runnable, and nothing is launched.
          bundle.putFloat("virtual-currency-rate", Float.valueOf(virtualCurrencyRate));
          bundle.putString("description", description);

          Intent intent = new Intent(UnityPlayer.currentActivity, MolPayActivity.class);
          intent.putExtras(bundle);
          UnityPlayer.currentActivity.startActivity(intent);
        }
      };
      UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
  }

  /**
  * Queries the status of a payment using the reference ID.
  * @param referenceId => User Reference ID
  */
  public static void paymentQuery(final String referenceId){

    if (UnityPlayer.currentActivity != null) {
      Runnable runnable = new Runnable(){
        public void run() {

          Bundle bundle = new Bundle();

          // Only the credentials and reference-id are sent. MolPayActivity reads no other extras
          // for a query.
          bundle.putString("pay-type", "paymentQuery");
          bundle.putString("secret-key", secretKey);
          bundle.putString("application-code", applicationCode);
          bundle.putString("reference-id", referenceId);

          Intent intent = new Intent(UnityPlayer.currentActivity, MolPayActivity.class);
          intent.putExtras(bundle);
          UnityPlayer.currentActivity.startActivity(intent);
        }
      };
      UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
  }
}
