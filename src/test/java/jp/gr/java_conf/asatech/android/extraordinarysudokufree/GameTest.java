package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution.SaveLoad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, play, memos, new games, shuffle, clears, and keeping the game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
  private final Player player = new Player();

  private static String game(Player player) {
    return player.board().getPuzzleString() + player.board().getSlashString();
  }

  /** Answers the first empty cell, then notes a candidate in the next one in memo mode. */
  private int[][] answerThenMemo(int digit, int candidate) {
    int[] answer = Player.emptyCell();
    player.tap(answer[0], answer[1]);
    player.key(digit);
    player.memoKey();
    int[] memo = Player.emptyCell();
    player.tap(memo[0], memo[1]);
    player.key(candidate);
    return new int[][] {answer, memo};
  }

  private static int firstGiven() {
    int i = 0;
    while ((Player.cells()[i / 9][i % 9] & 0x830) != 0x30) i++;
    return i;
  }

  @Test
  public void startShowsAShadedPuzzleAndTheKeypad() {
    assertEquals(36, Player.givens());
    int i = firstGiven();
    int[] centre = player.centre(i % 9, i / 9);
    int quarter = (int) player.board().getWidth() / 36;
    assertEquals(Color.rgb(60, 68, 83),
        Player.draw(player.board()).getPixel(centre[0] - quarter, centre[1] - quarter));
    for (int n = 0; n <= 9; n++) {
      assertNotNull(player.activity().findViewById(R.id.keypad).findViewWithTag(String.valueOf(n)));
    }
  }

  @Test
  public void aPickedCellIsAnsweredAndClearedWhileAGivenRefusesFocus() {
    int i = firstGiven();
    player.tap(i % 9, i / 9);
    assertFalse(player.board().isCellFocus());

    int[] cell = Player.emptyCell();
    player.tap(cell[0], cell[1]);
    assertTrue(player.board().isCellFocus());
    player.key(5);
    assertEquals(0x2835, Player.cells()[cell[1]][cell[0]]);
    player.tap(cell[0], cell[1]);
    player.key(0);
    assertEquals(0x2020, Player.cells()[cell[1]][cell[0]]);
  }

  @Test
  public void memoModeAddsSlashesAndDropsCandidatesAndZeroCyclesThemAll() {
    player.memoKey();
    assertTrue(player.activity().findViewById(R.id.memo).isSelected());
    int[] cell = Player.emptyCell();
    player.tap(cell[0], cell[1]);
    player.key(3);
    assertEquals(0x2420, Player.cells()[cell[1]][cell[0]]);
    player.key(3);
    assertEquals(0b100, Player.slashes()[cell[1]][cell[0]]);
    player.key(3);
    assertEquals(0x2020, Player.cells()[cell[1]][cell[0]]);
    assertEquals(0, Player.slashes()[cell[1]][cell[0]]);

    player.key(0);
    assertEquals(0x2F5F, Player.cells()[cell[1]][cell[0]]);
    player.key(0);
    assertEquals(0x1FF, Player.slashes()[cell[1]][cell[0]]);
    player.key(0);
    assertEquals(0x2020, Player.cells()[cell[1]][cell[0]]);

    player.tap(cell[0], cell[1]);
    assertEquals(0x6020, Player.cells()[cell[1]][cell[0]]);
  }

  @Test
  public void eachNewGameLoadsItsPuzzleShuffled() {
    int[] items = {R.id.menu_warming_up1, R.id.menu_warming_up2, R.id.menu_boss};
    int[] numbers = {1, 2, 0};
    for (int k = 0; k < items.length; k++) {
      short[] shipped = new SaveLoad(player.activity()).loadInnerPuzzle(numbers[k]);
      int givens = 0;
      for (short cell : shipped) if ((cell & 0x830) == 0x30) givens++;
      player.menu(items[k]);
      assertEquals(givens, Player.givens());
      int[] unshuffled = new int[81];
      for (int i = 0; i < 81; i++) if ((shipped[i] & 0x30) == 0x30) unshuffled[i] = shipped[i] & 0xf;
      assertFalse(java.util.Arrays.equals(unshuffled, Player.digits()));
      assertTrue(Player.solve(Player.digits(), 0));
    }
  }

  @Test
  public void shuffleRelabelsTheBoardKeepingAnswersAndDroppingMemos() {
    answerThenMemo(7, 1);
    int[] before = Player.digits();

    player.menu(R.id.menu_shuffle);
    assertNotEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(Player.digits()));
    assertEquals(36, Player.givens());
    int answers = 0;
    for (short[] row : Player.cells()) {
      for (short c : row) {
        if ((c & 0x830) == 0x830) answers++;
        else if ((c & 0x30) != 0x30) assertEquals(0x2020, c);
      }
    }
    assertEquals(1, answers);
  }

  @Test
  public void clearsTakeMemosThenAnswersThenEverything() {
    int[][] cells = answerThenMemo(7, 1);
    int[] answer = cells[0];
    int[] memo = cells[1];

    player.menu(R.id.menu_clear_memos);
    assertEquals(0x2020, Player.cells()[memo[1]][memo[0]]);
    assertEquals(0x2837, Player.cells()[answer[1]][answer[0]]);
    player.tap(memo[0], memo[1]);
    player.key(1);
    player.menu(R.id.menu_clear_answers);
    assertEquals(0x2020, Player.cells()[memo[1]][memo[0]]);
    assertEquals(0x2020, Player.cells()[answer[1]][answer[0]]);
    assertEquals(36, Player.givens());
    player.menu(R.id.menu_clear_all);
    assertArrayEquals(new int[81], Player.digits());
  }

  @Test
  public void theGameSurvivesRotationAndRestart() {
    answerThenMemo(4, 2);
    player.key(2);
    String game = game(player);

    player.controller.recreate();
    assertEquals(game, game(player));
    assertTrue(player.board().getMemoMode());
    assertTrue(player.activity().findViewById(R.id.memo).isSelected());

    assertEquals(game, game(player.restart()));
  }
}
