/*
 * Exercises MolPayHandler and MolPayActivity together under Robolectric. Each test calls a static
 * handler entry point, takes the intent it started from a plain activity set as Unity's current
 * one, and builds MolPayActivity from that intent. It then compares the line that
 * UnityPlayer.UnitySendMessage printed. Standard output is redirected for each test so those lines
 * can be read back. One test installs a MOLPayment shadow that answers paid and records its
 * inputs.
 */
package com.zentelio.skeleton.mol.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.EvtaNex.PPD_g.Manifest;
import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Calls MolPayHandler as Unity does and checks what Unity's _MolPay object receives. */
@RunWith(RobolectricTestRunner.class)
public class MolPayHandlerTest {

  private static final String READ_PHONE_STATE = android.Manifest.permission.READ_PHONE_STATE;
  /**
   * Nine '||' separators with nothing between them, so a failure message is the flow name and code
   * 0 followed by nine empty fields.
   */
  private static final String NINE_EMPTY_FIELDS = "||".repeat(9);

  private final ByteArrayOutputStream unityOut = new ByteArrayOutputStream();
  private PrintStream stdout;
  private Activity unityActivity;

  @Before
  public void setUp() {
    stdout = System.out;
    // Autoflush is on, so every println lands in unityOut at once. tearDown must restore the saved
    // stream, or later tests would print into this buffer.
    System.setOut(new PrintStream(unityOut, true));
    unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = unityActivity;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
  }

  @After
  public void tearDown() {
    System.setOut(stdout);
  }

  private Intent startedIntent() {
    // getNextStartedActivity removes the intent it returns, so it yields the latest handler call's
    // intent, and null once none is left.
    return shadowOf(unityActivity).getNextStartedActivity();
  }

  private MolPayActivity launch() {
    return Robolectric.buildActivity(MolPayActivity.class, startedIntent()).setup().get();
  }

  private String sentToUnity() {
    // trim drops println's newline. A second message would remain in the text, so each equality
    // check also proves exactly one message was sent.
    String sent = unityOut.toString().trim();
    unityOut.reset();
    return sent;
  }

  @Test
  public void payInTestModeReportsTheUnpaidResult() {
    MolPayHandler.initTest("secret", "app-code");
    MolPayHandler.pay("ref-1", "1500", "MYR", "cust-1", "Gem pack");
    MolPayActivity activity = launch();

    // Expected layout is the flow name, '::', the listener's code, then nine '||'-separated
    // fields, with absent values shown as null. The 1500 appears only if the amount reaches the
    // stub as a long, because the stub uses getLong and Bundle gives 0 for another type.
    assertEquals("_MolPay OnEvent pay::0||UNPAID||nothing was paid, test mode on||ref-1||null||MYR||1500"
        + "||null||null||cust-1", sentToUnity());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void paymentQueryWithLiveKeysReportsTheUnpaidResult() {
    MolPayHandler.init("secret", "app-code");
    MolPayHandler.paymentQuery("ref-1");
    launch();

    assertEquals("_MolPay OnEvent paymentQuery::0||UNPAID||nothing was paid, test mode off||ref-1"
        + "||null||null||null||null||null||null", sentToUnity());
  }

  @Test
  @Config(shadows = PaidMOLPayment.class)
  public void paidPayWithOutAmountPassesKeysAndRateToTheSdk() {
    MolPayHandler.initTest("secret", "app-code");
    MolPayHandler.payWithOutAmount("ref-2", "cust-2", "Gems", "2.5", "Gem pack");
    launch();

    assertEquals("secret app-code", PaidMOLPayment.keys);
    Bundle input = PaidMOLPayment.input;
    // The rate goes in as the string "2.5" and is checked as a float; a zero delta works because
    // 2.5 is exact in binary.
    assertEquals(2.5f, input.getFloat("virtualCurrencyRate"), 0f);
    assertEquals(Arrays.asList("ref-2", "cust-2", "Gems", "Gem pack"), Arrays.asList(input.getString("referenceId"),
        input.getString("customerId"), input.getString("virtualCurrencyName"), input.getString("description")));
    // currencyCode and amount are null because the shadow's output bundle holds neither; 250 is
    // the eighth field.
    assertEquals("_MolPay OnEvent payWithOutAmount::1||A10000||paid||ref-2||pay-9||null||null||null||250"
        + "||cust-2", sentToUnity());
  }

  @Test
  public void permissionIsRequestedWithTheFlowCodeAndItsResultRerunsOrFails() {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);
    MolPayHandler.initTest("secret", "app-code");
    MolPayHandler.paymentQuery("ref-3");
    MolPayActivity activity = launch();

    // With the permission denied, launching only requests it: nothing is sent and the activity
    // stays open until the result arrives.
    assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals("", sentToUnity());
    assertFalse(activity.isFinishing());

    String[] permissions = {READ_PHONE_STATE};
    activity.onRequestPermissionsResult(1003, permissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("_MolPay OnEvent paymentQuery::0" + NINE_EMPTY_FIELDS, sentToUnity());
    assertTrue(activity.isFinishing());

    MolPayHandler.paymentQuery("ref-3");
    activity = launch();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
    activity.onRequestPermissionsResult(1003, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("_MolPay OnEvent paymentQuery::0||UNPAID||nothing was paid, test mode on||ref-3"
        + "||null||null||null||null||null||null", sentToUnity());
  }

  @Test
  public void callWithoutKeysFailsAndCallWithoutActivityStartsNothing() {
    // Null keys make the MOLPayment class here throw IllegalArgumentException. The expected
    // failure message shows that the activity reports this to Unity instead of crashing.
    MolPayHandler.init(null, null);
    MolPayHandler.pay("ref-4", "1500", "MYR", "cust-4", "Gem pack");
    MolPayActivity activity = launch();

    assertEquals("_MolPay OnEvent pay::0" + NINE_EMPTY_FIELDS, sentToUnity());
    assertTrue(activity.isFinishing());

    UnityPlayer.currentActivity = null;
    MolPayHandler.pay("ref-4", "1500", "MYR", "cust-4", "Gem pack");
    // startedIntent still reads the old activity, so null here shows the handler started nothing
    // once currentActivity was cleared.
    assertNull(startedIntent());
    assertEquals("", sentToUnity());
  }

  @Test
  public void manifestDeclaresTheActivityAndThePermissions() throws Exception {
    // Called without init only to get the intent it starts; resolving that intent checks that the
    // manifest declares MolPayActivity.
    MolPayHandler.paymentQuery("ref-5");
    PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();

    assertEquals(MolPayActivity.class.getName(),
        packageManager.resolveActivity(startedIntent(), 0).activityInfo.name);
    // getPermissionInfo throws NameNotFoundException for an undeclared permission, hence the
    // throws clause.
    assertEquals(Manifest.permission.C2D_MESSAGE,
        packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
    String[] requested = packageManager.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions;
    assertTrue(Arrays.asList(requested).contains(READ_PHONE_STATE));
  }

  /** Test-only shadow: the SDK answers paid ("A10000") and keeps what it was given. */
  @Implements(MOLPayment.class)
  public static class PaidMOLPayment {

    /**
     * Static, so the test can read what the constructor and pay received after the activity has
     * run.
     */
    static String keys;
    static Bundle input;

    @Implementation
    protected void __constructor__(Context context, String secretKey, String applicationCode) {
      keys = secretKey + " " + applicationCode;
    }

    @Implementation
    protected void pay(Activity activity, Bundle inputBundle, PaymentListener listener) {
      input = inputBundle;
      Bundle outputBundle = new Bundle();
      outputBundle.putString("result", "A10000");
      outputBundle.putString("resultInfo", "paid");
      outputBundle.putString("referenceId", inputBundle.getString("referenceId"));
      outputBundle.putString("paymentId", "pay-9");
      outputBundle.putString("virtualCurrencyAmount", "250");
      outputBundle.putString("customerId", inputBundle.getString("customerId"));
      // Answers synchronously with code 1, so the message is sent before launch() returns.
      listener.onBack(1, outputBundle);
    }
  }
}
