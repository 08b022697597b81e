package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.gr.java_conf.asatech.android.extraordinarysudokufree.GifAnimation.GifDecoder;
import jp.gr.java_conf.asatech.android.extraordinarysudokufree.GifAnimation.GifView;
import jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution.SaveLoad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The last right answer celebrates, scores and is recorded. */
@RunWith(RobolectricTestRunner.class)
public class CompletionTest {
  private final Player player = new Player();

  @After
  public void leaveTheCompletedBoard() {
    MainActivity.mCompleted = false;
  }

  /** Waits for the animation's worker thread to hand over its decoder and size. */
  private GifDecoder decoder() throws InterruptedException {
    GifView gif = player.activity().findViewById(R.id.gif_view);
    ((Thread) ReflectionHelpers.getField(gif, "mThread")).join(5000);
    Player.idle();
    return ReflectionHelpers.getField(gif, "decoder");
  }

  private List<String> history() throws Exception {
    return Files.readAllLines(new File(player.activity().getFilesDir(), "score_history.txt").toPath());
  }

  @Test
  public void theLastAnswerPlaysTheAnimationAndToastsTheScore() throws Exception {
    int answered = 81 - Player.givens();
    player.solveAll();
    View gif = player.activity().findViewById(R.id.gif_view);
    assertEquals(View.VISIBLE, gif.getVisibility());
    GifDecoder decoder = decoder();
    assertEquals(120, decoder.width);
    assertEquals(120, decoder.height);
    assertEquals(2, decoder.getFrameCount());
    assertEquals(400, decoder.getDelay(1));
    assertEquals(120, gif.getLayoutParams().width);
    assertEquals(player.activity().getString(R.string.toast_congratulation_w) + "\nScore: " + answered,
        ShadowToast.getTextOfLatestToast());

    player.tap(4, 4);
    assertEquals(View.GONE, gif.getVisibility());
    assertFalse(player.board().isCellFocus());
    player.menu(R.id.menu_warming_up2);
    int[] cell = Player.emptyCell();
    player.tap(cell[0], cell[1]);
    assertTrue(player.board().isCellFocus());
  }

  @Test
  public void eachCompletionIsRecordedWithItsGrid() throws Exception {
    player.solveAll();
    String[] line = history().get(0).split(",");
    assertEquals("1", line[0]);
    assertEquals(String.valueOf(81 - Player.givens()), line[1]);
    assertTrue(Integer.parseInt(line[2]) >= 0);
    assertTrue(line[3].matches("20\\d{6}") && line[4].matches("\\d{6}"));
    assertEquals("1", line[5]);
    short[] saved = new SaveLoad(player.activity()).loadFromPrivateFile(1);
    for (int y = 0; y < 9; y++) {
      assertArrayEquals(Player.cells()[y], java.util.Arrays.copyOfRange(saved, y * 9, y * 9 + 9));
    }

    player.menu(R.id.menu_boss);
    int answered = 81 - Player.givens();
    player.solveAll();
    assertEquals(player.activity().getString(R.string.toast_congratulation_b) + "\nScore: " + answered,
        ShadowToast.getTextOfLatestToast());
    line = history().get(1).split(",");
    assertEquals("2", line[0]);
    assertEquals("0", line[5]);
  }

  @Test
  public void callerCallsWorkWhenCalled() throws Exception {
    File debug = new File(android.os.Environment.getExternalStorageDirectory(), "Documents/SudokuDebug");
    debug.mkdirs();
    player.board().saveToDebugFile();
    SaveLoad saveLoad = new SaveLoad(player.activity());
    String saved = saveLoad.loadTextLocal(new File(debug, "SN20000101_000000.txt").getPath());
    assertEquals(player.board().getPuzzleString(), saved.substring(saved.indexOf('\n') + 1));

    byte[] recognised = new byte[81];
    recognised[80] = 9;
    player.board().setRecognizedPuzzle(recognised);
    assertEquals(1, Player.givens());
    assertEquals(0x2039, Player.cells()[8][8]);

    GifView gif = player.activity().findViewById(R.id.gif_view);
    File file = new File(debug, "celebration.gif");
    Files.copy(player.activity().getResources().openRawResource(R.raw.celebration_boss), file.toPath());
    gif.setGif(file.getPath());
    assertEquals(2, decoder().getFrameCount());
    gif.setGif(R.raw.celebration_warming_up, 60, 0);
    decoder();
    assertEquals(60, gif.getLayoutParams().height);
  }
}
