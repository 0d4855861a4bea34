/*
 * Runs one payment library call, chosen by the "pay-type" extra, and reports the outcome to Unity
 * before closing. onCreate copies the launching intent's extras into bundleInfo, which every flow
 * reads, including reruns. Each flow first calls needPermission. If READ_PHONE_STATE is missing,
 * the flow stops there and onRequestPermissionsResult later either reruns that same flow or sends
 * its failure event. Results leave only through SendToUnity, as one "type::flag||field||..."
 * string, and every path that sends a result also calls finish.
 */
package com.zentelio.skeleton.mol.points;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.Set;

public class MolPayActivity extends Activity {

  /**
   * Extras of the launching intent. They are set in onCreate and read again by every flow, so a
   * flow rerun after a permission grant sees the same values.
   */
  Bundle bundleInfo;

  /**
   * Each flow has its own request code so onRequestPermissionsResult can tell which flow asked and
   * must be resumed or failed.
   */
  static final private int MOLPAY_PERMISSIONS_REQUEST = 1001;
  static final private int MOLPAY_WITHOUT_AMOUNT_PERMISSIONS_REQUEST = 1002;
  static final private int MOLQUERY_PERMISSIONS_REQUEST = 1003;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    if(bundleInfo == null) {
      Intent intent = getIntent();
      bundleInfo = intent.getExtras();
    }

    Log.d("MolPayActivity","PayType: " + bundleInfo.getString("pay-type"));

    // A missing pay-type gives null, and a switch on a null String throws NullPointerException. A
    // value not listed here runs no flow, so no event reaches Unity and the activity stays open.
    switch(bundleInfo.getString("pay-type")) {
      case "payWithOutAmount":
        payWithOutAmount();
      break;
      case "pay":
        pay();
      break;
      case "paymentQuery":
        paymentQuery();
      break;
    }
  }

  private void payWithOutAmount() {
    // Without READ_PHONE_STATE, needPermission has asked for it; the activity stays open and
    // onRequestPermissionsResult reruns the flow or sends the failure event.
    if (needPermission(MOLPAY_WITHOUT_AMOUNT_PERMISSIONS_REQUEST)) {
      Log.d("MolPayActivity", "Wait: payWithOutAmount(), permission requested");
    }
    else {
      Log.d("MolPayActivity", "Start: payWithOutAmount()");

      String secretKey = bundleInfo.getString("secret-key");
      String applicationCode = bundleInfo.getString("application-code");
      String referenceId = bundleInfo.getString("reference-id");
      String customerId = bundleInfo.getString("customer-id");
      String virtualCurrencyName = bundleInfo.getString("virtual-currency-name");
      // getFloat returns 0.0 when the key is absent.
      float virtualCurrencyRate = bundleInfo.getFloat("virtual-currency-rate");
      String description = bundleInfo.getString("description");

      final MOLPayment molPayment = new MOLPayment(this, secretKey, applicationCode);

      // The library input uses its own camelCase keys, so the hyphenated launch extras are copied
      // across under new names.
      Bundle inputBundle = new Bundle();
      inputBundle.putString("referenceId", referenceId);
      inputBundle.putString("customerId", customerId);
      inputBundle.putString("virtualCurrencyName", virtualCurrencyName);
      inputBundle.putFloat("virtualCurrencyRate", virtualCurrencyRate);
      inputBundle.putString("description", description);

      try {
        // The listener is where the result is handled and the activity finishes. Code after this
        // call does not wait for the payment outcome.
        molPayment.pay(this, inputBundle, new PaymentListener() {

          @Override
          public void onBack(int result, Bundle outputBundle) {

            String result_payment = outputBundle.getString("result");
            String resultInfo_payment = outputBundle.getString("resultInfo");
            String referenceId_payment = outputBundle.getString("referenceId");
            String paymentId_payment = outputBundle.getString("paymentId");
            String currencyCode_payment = outputBundle.getString("currencyCode");
            String amount_payment = outputBundle.getString("amount");
            String paymentStatusDate_payment = outputBundle.getString("paymentStatusDate");
            String virtualCurrencyAmount_payment = outputBundle.getString("virtualCurrencyAmount");
            String customerId_payment = outputBundle.getString("customerId");

            // The flag is "1" only when result equals A10000. Calling equals on the literal keeps
            // a null result from throwing and yields "0".
            SendToUnity("payWithOutAmount",
              "A10000".equals(result_payment) ? "1" : "0",
              result_payment,
              resultInfo_payment,
              referenceId_payment,
              paymentId_payment,
              currencyCode_payment,
              amount_payment,
              paymentStatusDate_payment,
              virtualCurrencyAmount_payment,
              customerId_payment
            );

            Log.d("MolPayActivity", "End: payWithOutAmount()");
            LogBundle(outputBundle);
            finish();
          }

        });

      } catch (Exception e){

        // If the library call throws, a failure event with flag "0" and nine empty fields is sent,
        // keeping the same field count as a real result.
        SendToUnity("payWithOutAmount","0","","","","","","","","","");
        Log.d("MolPayActivity","End: payWithOutAmount()"+ e.getMessage());
        finish();

      }
    }
  }

  private void pay() {

    if (needPermission(MOLPAY_PERMISSIONS_REQUEST)) {
      Log.d("MolPayActivity","Wait: pay(), permission requested");
    }
    else {
      String secretKey = bundleInfo.getString("secret-key");
      String applicationCode = bundleInfo.getString("application-code");
      String referenceId = bundleInfo.getString("reference-id");
      // getInt returns 0 when the amount extra is absent.
      int amount = bundleInfo.getInt("amount");
      String currencyCode = bundleInfo.getString("currency-code");
      String customerId = bundleInfo.getString("customer-id");
      String description = bundleInfo.getString("description");
      Log.d("MolPayActivity","Start: pay(), appCode: " + applicationCode);

      MOLPayment molPayment = new MOLPayment(this, secretKey, applicationCode);
      Bundle inputBundle = new Bundle();
      inputBundle.putString("referenceId", referenceId);
      // The int amount is widened and stored with putLong, so the library receives a long under
      // "amount". For example, 500 becomes 500L.
      inputBundle.putLong("amount", amount);
      inputBundle.putString("currencyCode", currencyCode);
      inputBundle.putString("customerId", customerId);
      inputBundle.putString("description", description);

      try {
        // As in payWithOutAmount, the activity closes only inside onBack or the catch below.
        molPayment.pay(this, inputBundle, new PaymentListener() {

          @Override
          public void onBack(int result, Bundle outputBundle) {

            String result_payment = outputBundle.getString("result");
            String resultInfo_payment = outputBundle.getString("resultInfo");
            String referenceId_payment = outputBundle.getString("referenceId");
            String paymentId_payment = outputBundle.getString("paymentId");
            String currencyCode_payment = outputBundle.getString("currencyCode");
            // Every output field is read with getString, which returns null for a key that is
            // absent or holds a non-String value.
            String amount_payment = outputBundle.getString("amount");
            String paymentStatusDate_payment = outputBundle.getString("paymentStatusDate");
            String virtualCurrencyAmount_payment = outputBundle.getString("virtualCurrencyAmount");
            String customerId_payment = outputBundle.getString("customerId");

            SendToUnity("pay",
              "A10000".equals(result_payment) ? "1" : "0",
              result_payment,
              resultInfo_payment,
              referenceId_payment,
              paymentId_payment,
              currencyCode_payment,
              amount_payment,
              paymentStatusDate_payment,
              virtualCurrencyAmount_payment,
              customerId_payment
            );

            Log.d("MolPayActivity", "End: pay()");
            LogBundle(outputBundle);
            finish();          
          }

        });

      } catch (Exception e) {

        SendToUnity("pay","0","","","","","","","","","");
        Log.d("MolPayActivity","End: pay()\n"+ e.getMessage());
        finish();

      }
    }
  }

  private void paymentQuery() {

    if (needPermission(MOLQUERY_PERMISSIONS_REQUEST)) {
      Log.d("MolPayActivity","Wait: paymentQuery(), permission requested");
    }
    else {

      Log.d("MolPayActivity","Start: paymentQuery()");

      String secretKey = bundleInfo.getString("secret-key");
      String applicationCode = bundleInfo.getString("application-code");
      String referenceId = bundleInfo.getString("reference-id");

      MOLPayment molPayment = new MOLPayment(this, secretKey, applicationCode);
      Bundle inputBundle = new Bundle();
      inputBundle.putString("referenceId", referenceId);
      try {

        // The query sends only referenceId and passes a trailing false argument, unlike the two
        // pay calls.
        molPayment.paymentQuery(this, inputBundle, new PaymentListener() {

          @Override
          public void onBack(int result, Bundle outputBundle) {

            String result_payment = outputBundle.getString("result");
            String resultInfo_payment = outputBundle.getString("resultInfo");
            String referenceId_payment = outputBundle.getString("referenceId");
            String paymentId_payment = outputBundle.getString("paymentId");
            String currencyCode_payment = outputBundle.getString("currencyCode");
            String amount_payment = outputBundle.getString("amount");
            String paymentStatusDate_payment = outputBundle.getString("paymentStatusDate");
            String virtualCurrencyAmount_payment = outputBundle.getString("virtualCurrencyAmount");
            String customerId_payment = outputBundle.getString("customerId");

            // The query reuses the payment result layout, so Unity parses all three event types
            // the same way. Fields the query does not return arrive as null.
            SendToUnity("paymentQuery",
              "A10000".equals(result_payment) ? "1" : "0",
              result_payment,
              resultInfo_payment,
              referenceId_payment,
              paymentId_payment,
              currencyCode_payment,
              amount_payment,
              paymentStatusDate_payment,
              virtualCurrencyAmount_payment,
              customerId_payment
            );

            Log.d("MolPayActivity","End: paymentQuery()");
            LogBundle(outputBundle);
            finish();

          }

        }, false);

      } catch (Exception e){

        SendToUnity("paymentQuery","0","","","","","","","","","");
        Log.d("MolPayActivity","End: paymentQuery()"+ e.getMessage());
        finish();

      }
    }
  }

  // Requests READ_PHONE_STATE if missing; returns true while the permission is not yet granted
  private boolean needPermission(int requestCode) {
    // requestPermissions is asynchronous: the answer arrives later in onRequestPermissionsResult,
    // so callers must return instead of continuing the flow.
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
      return true;
    }
    else{
      return false;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // An empty grantResults array, which Android delivers when the request is interrupted, is
    // treated as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // On a grant the same flow is called again. needPermission now returns false, so the flow
      // goes past the check and starts the library call.
      switch (requestCode) {
        case MOLPAY_PERMISSIONS_REQUEST:
          pay();
        break;
        case MOLPAY_WITHOUT_AMOUNT_PERMISSIONS_REQUEST:
          payWithOutAmount();
        break;
        case MOLQUERY_PERMISSIONS_REQUEST:
          paymentQuery();
        break;
      }
    }
    else {
      // A denial sends the matching failure event, flag "0" and nine empty strings so that field
      // positions match a real result, and the activity closes.
      switch (requestCode){
        case MOLPAY_PERMISSIONS_REQUEST:
          SendToUnity("pay","0","","","","","","","","","");
        break;
        case MOLPAY_WITHOUT_AMOUNT_PERMISSIONS_REQUEST:
          SendToUnity("payWithOutAmount","0","","","","","","","","","");
        break;
        case MOLQUERY_PERMISSIONS_REQUEST:
          SendToUnity("paymentQuery","0","","","","","","","","","");
        break;
      }
      // finish runs on any denial, even for a request code not listed above.
      finish();
    }
  }

  /**
   * The output is type, then "::", then args joined by "||". For example, ("pay","0","","") gives
   * "pay::0||||". TextUtils.join appends a null arg as the text null. The string goes to the
   * OnEvent method of the Unity object named _MolPay.
   */
  private void SendToUnity(String type, String... args){
    UnityPlayer.UnitySendMessage("_MolPay","OnEvent",type + "::" + TextUtils.join("||",args));
  }
  /**
   * Logs each key:value pair of the result bundle, separated by "\n\r". A null bundle logs
   * "Empty".
   */
  private void LogBundle(Bundle bundle){
    StringBuilder str = new StringBuilder();

    if(null != bundle){
      Set<String> keys = bundle.keySet();
      Iterator<String> it = keys.iterator();
      while (it.hasNext()){
        String key = it.next();
        str.append(key).append(":").append(bundle.get(key)).append("\n\r");
      }
      Log.d("MolPayActivity","LogBundle: " + str.toString());
    }
    else{
      Log.d("MolPayActivity","LogBundle: Empty");
    }
  }

}
