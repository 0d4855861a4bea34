// Stand-in for Unity's player (com.unity3d.player.UnityPlayer): the engine is not rebuilt here.
// It holds the activity that Unity would set and prints each message that Unity would deliver.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

  public static Activity currentActivity;

  /**
   * Unlike Unity, nothing reaches a GameObject; the line is only printed.
   */
  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    System.out.println(gameObject + " " + methodName + " " + message);
  }
}
