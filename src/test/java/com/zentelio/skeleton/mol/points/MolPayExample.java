/*
 * Drives the three payment flows the way a game would. A plain activity is set as Unity's current
 * activity and granted the phone-state permission. Then each MolPayHandler entry point is called,
 * and the MolPayActivity that the call started is built, so the flow runs and its result is
 * printed. Each call must be followed by its launch, because nothing runs until the started intent
 * becomes an activity.
 */
package com.zentelio.skeleton.mol.points;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does what a Unity game and the device do, and nothing else. Robolectric plays Android;
 * the Unity stand-in prints each message that Unity's _MolPay object receives. It checks nothing.
 * Run it with: mvn -B test -Dtest=MolPayExample
 */
@RunWith(RobolectricTestRunner.class)
public class MolPayExample {

  @Test
  public void run() {
    Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlayer.currentActivity = unityActivity;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

    MolPayHandler.initTest("my-secret-key", "my-application-code");
    MolPayHandler.pay("order-1001", "1500", "MYR", "player-42", "500 gems");
    launchStartedActivity(unityActivity);
    MolPayHandler.payWithOutAmount("order-1002", "player-42", "Gems", "2.5", "Gems at the MOL rate");
    launchStartedActivity(unityActivity);
    MolPayHandler.paymentQuery("order-1001");
    launchStartedActivity(unityActivity);
  }

  /** What Android does with the intent that MolPayHandler started. */
  private static void launchStartedActivity(Activity unityActivity) {
    // Takes the intent off the shadow's queue, so each launch gets the intent started by the call
    // just before it.
    Intent intent = shadowOf(unityActivity).getNextStartedActivity();
    Robolectric.buildActivity(MolPayActivity.class, intent).setup();
  }
}
