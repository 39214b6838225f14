package com.rennonex.sc15.gametwist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The game's activity: the plug-ins reach Android through it, and it tells whether the game is in
 * front.
 */
public class AndroidPlugin extends Activity
{
  public enum State { FOREGROUND, BACKGROUND }

  /**
   * Null until onCreate has run; each newly created activity replaces it, and Prefs with it.
   */
  public static Activity CurrentActivity;
  public static SharedPreferences Prefs;

  private static State sState = State.BACKGROUND;

  public static State getState()
    {
      return sState;
    }

  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      CurrentActivity = this;
      Prefs = getPreferences(MODE_PRIVATE);
    }

  @Override
  protected void onResume()
    {
      super.onResume();
      // FOREGROUND only between onResume and onPause; before the first resume the state is
      // BACKGROUND.
      sState = State.FOREGROUND;
    }

  @Override
  protected void onPause()
    {
      super.onPause();
      sState = State.BACKGROUND;
    }
}
