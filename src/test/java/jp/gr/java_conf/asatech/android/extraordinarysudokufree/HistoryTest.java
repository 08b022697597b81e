package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution.SaveLoad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The history of solved puzzles. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
  private Player player = new Player();

  @After
  public void leaveTheCompletedBoard() {
    MainActivity.mCompleted = false;
  }

  private HistoryFragment openHistory() {
    player.menu(R.id.menu_history);
    return (HistoryFragment) player.activity().getSupportFragmentManager()
        .findFragmentById(R.id.fragment_container);
  }

  private static short[][] copyOfCells() {
    short[][] grid = new short[9][];
    for (int y = 0; y < 9; y++) grid[y] = Player.cells()[y].clone();
    return grid;
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void historyListsPastSolvesOpensTheirGridsAndIsDeleted() throws Exception {
    assertFalse(player.menuItem(R.id.menu_history).isEnabled());
    player.solveAll();
    short[][] warmingUpGrid = copyOfCells();
    player.menu(R.id.menu_boss);
    player.solveAll();
    short[][] bossGrid = copyOfCells();
    Player.idle();
    assertTrue(player.menuItem(R.id.menu_history).isEnabled());

    View view = openHistory().getView();
    assertEquals(player.activity().getString(R.string.history_header),
        text(view, R.id.history_header));
    ListView list = view.findViewById(android.R.id.list);
    assertEquals(2, list.getChildCount());
    View row = list.getChildAt(1);
    assertEquals(" 2 ", text(row, R.id.text_serial));
    assertTrue(text(row, R.id.text_term).matches(" \\d\\d:\\d\\d "));
    assertEquals(" Boss", text(row, R.id.text_puzzle));
    assertEquals(" Warming-up", text(list.getChildAt(0), R.id.text_puzzle));

    row.findViewById(R.id.primary_target).performClick();
    Player.idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(org.robolectric.Shadows.shadowOf(dialog).getTitle().toString()
        .matches("2  Boss  [A-Z][a-z]{2} \\d+ 20\\d\\d  \\d\\d:\\d\\d"));
    View past = dialog.findViewById(R.id.puzzle_view);
    assertArrayEquals(bossGrid, ReflectionHelpers.getField(past, "mPuzzle"));
    try (FileOutputStream out = new FileOutputStream("target/history_dialog.png")) {
      Player.draw(past).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
    }
    // a second grid opened beside the first leaves the first as it was
    list.getChildAt(0).findViewById(R.id.primary_target).performClick();
    Player.idle();
    AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
    assertArrayEquals(warmingUpGrid, ReflectionHelpers.getField(second.findViewById(R.id.puzzle_view), "mPuzzle"));
    assertArrayEquals(bossGrid, ReflectionHelpers.getField(past, "mPuzzle"));
    second.dismiss();
    dialog.dismiss();
    view.findViewById(R.id.close).performClick();
    Player.idle();
    assertNull(player.activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container));

    player.menu(R.id.menu_show_seconds);
    view = openHistory().getView();
    assertEquals(player.activity().getString(R.string.history_header_sec),
        text(view, R.id.history_header));
    list = view.findViewById(android.R.id.list);
    assertTrue(text(list.getChildAt(0), R.id.text_term).matches(" \\d\\d:\\d\\d:\\d\\d "));

    player.menu(R.id.menu_delete_history);
    assertFalse(player.menuItem(R.id.menu_history).isEnabled());
    player.menu(R.id.menu_warming_up2);
    player.solveAll();
    File history = new File(player.activity().getFilesDir(), "score_history.txt");
    assertTrue(new String(java.nio.file.Files.readAllBytes(history.toPath())).startsWith("1,"));
  }

  private HistoryFragment.History[] parse(String lines) {
    player.activity().getSupportFragmentManager().beginTransaction()
        .add(R.id.fragment_container, HistoryFragment.newInstance(1, lines)).commit();
    Player.idle();
    HistoryFragment fragment = (HistoryFragment) player.activity().getSupportFragmentManager()
        .findFragmentById(R.id.fragment_container);
    return fragment.getHistoryList(lines);
  }

  @Test
  public void linesAreParsedUntilAShortOne() {
    HistoryFragment.History[] history = parse(
        "12,81,3725,20261217,135901,0\n3,7,59,20260105,090500,2\n1,2,3\n9,9,9,20261217,135901,1\n");
    assertEquals(2, history.length);
    assertEquals("12 ", history[0].getSerial());
    assertEquals("   81 ", history[0].getScore());
    assertEquals(" 01:02 ", history[0].getTerm());
    assertEquals(" Dec 17 2026 \n 13:59 ", history[0].getDateTime());
    assertEquals(" Boss", history[0].getPuzzle());
    assertEquals("Warming-up  Jan 5 2026  09:05", history[1].getPastPuzzleTitle());
  }

  @Test
  @Config(qualifiers = "ja")
  public void japaneseDatesPutTheYearFirst() {
    HistoryFragment.History history = parse("3,7,59,20260105,090500,2\n")[0];
    assertEquals(" 2026/01/05 \n 09:05 ", history.getDateTime());
    assertEquals("ウォーミングアップ  2026/01/05  09:05", history.getPastPuzzleTitle());
  }
}
