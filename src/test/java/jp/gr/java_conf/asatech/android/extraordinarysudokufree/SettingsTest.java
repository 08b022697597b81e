/*
 * Checks that menu settings change how the board is drawn and come back after a restart. It also
 * checks that a picture chosen through the background item shows through the board. Each test uses
 * a fresh Player. It compares rendered bitmaps, or single pixels sampled at the centre of an empty
 * cell.
 */
package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Display settings and the background picture. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  private final Player player = new Player();

  /**
   * Picks the menu item and renders the board at once, so each bitmap reflects only the settings
   * chosen so far.
   */
  private Bitmap toggle(int item) {
    player.menu(item);
    return Player.draw(player.board());
  }

  @Test
  public void displaySettingsChangeTheBoardAndSurviveARestart() {
    int[] cell = Player.emptyCell();
    player.tap(cell[0], cell[1]);
    // Keys 5 into one empty cell so the board holds an entered digit; the pixel is then sampled at
    // a different empty cell, where no digit is drawn.
    player.key(5);
    int[] blank = Player.emptyCell();
    int[] at = player.centre(blank[0], blank[1]);
    assertEquals(Color.rgb(43, 43, 43), Player.draw(player.board()).getPixel(at[0], at[1]));

    Bitmap light = toggle(R.id.menu_light_colors);
    assertEquals(Color.rgb(248, 254, 251), light.getPixel(at[0], at[1]));
    // Thin handwriting alters the drawing while the handwritten font is on.
    assertFalse(toggle(R.id.menu_handwritten_thin).sameAs(light));
    Bitmap plain = toggle(R.id.menu_handwritten_font);
    assertFalse(plain.sameAs(light));
    // thin handwriting without the handwritten font changes nothing
    assertTrue(toggle(R.id.menu_handwritten_thin).sameAs(plain));
    // Turned on after the last bitmap, so the restart must restore it too while the board still
    // matches plain.
    player.menu(R.id.menu_show_seconds);

    Player restarted = player.restart();
    assertTrue(restarted.menuItem(R.id.menu_light_colors).isChecked());
    assertFalse(restarted.menuItem(R.id.menu_handwritten_font).isChecked());
    assertFalse(restarted.menuItem(R.id.menu_handwritten_thin).isChecked());
    assertTrue(restarted.menuItem(R.id.menu_show_seconds).isChecked());
    // Pixel for pixel as before, so the entered 5 and the chosen colours come back as well.
    assertTrue(Player.draw(restarted.board()).sameAs(plain));
  }

  /** The dark board, three quarters opaque, over the red picture. */
  private static void assertPictureShowsThrough(Player player) {
    int[] blank = Player.emptyCell();
    int[] at = player.centre(blank[0], blank[1]);
    // Samples the whole layout, not only the board, so the picture behind it counts; the point is
    // still the board cell's centre.
    int pixel = Player.draw(player.activity().findViewById(R.id.main_layout)).getPixel(at[0], at[1]);
    assertEquals(96, Color.red(pixel), 6);
    assertEquals(32, Color.green(pixel), 6);
  }

  @Test
  public void aPickedPictureShowsBehindATranslucentBoardAfterARestartToo() throws Exception {
    player.menu(R.id.menu_background);
    // The menu item must start a request for a result that asks for any image.
    ShadowActivity.IntentForResult request = shadowOf(player.activity()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
    assertEquals("image/*", request.intent.getType());
    // A 40x40 solid red PNG is written to the cache directory and handed back as the picked
    // content's URI.
    File picture = new File(player.activity().getCacheDir(), "red.png");
    Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(picture)) {
      red.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(player.activity()).receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(picture)));
    // Runs queued main-looper work so anything the result posted has finished before sampling.
    Player.idle();
    assertPictureShowsThrough(player);
    // Repeating the check on a fresh start requires the chosen picture to persist.
    assertPictureShowsThrough(player.restart());
  }
}
