/*
 * Drives MainActivity under Robolectric the way a user would and reads the board back. Taps are
 * aimed using the board's drawn layout fields. Cell contents come from PuzzleView's static arrays,
 * so the static helpers see whichever board was set up last. solve and fits form a backtracking
 * solver that solveAll uses to key the right digit into every empty cell.
 */
package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Plays the app as a user does: taps on the board, keys, menu items. */
final class Player {
  /**
   * setup() brings the activity up to resumed and visible, so the board exists once the
   * constructor returns.
   */
  final ActivityController<MainActivity> controller;

  Player() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  MainActivity activity() {
    return controller.get();
  }

  PuzzleView board() {
    return activity().findViewById(R.id.puzzle);
  }

  /** The board's cells, as PuzzleView keeps them. */
  static short[][] cells() {
    return ReflectionHelpers.getStaticField(PuzzleView.class, "mPuzzle");
  }

  static short[][] slashes() {
    return ReflectionHelpers.getStaticField(PuzzleView.class, "mSlash");
  }

  static Bitmap draw(View view) {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  /** The centre of a cell, as the board last drew it. */
  int[] centre(int x, int y) {
    // Drawing first makes the board fill its layout fields; mDeltaX serves both axes. Example:
    // delta 100, origin (10, 20), cell (2, 3) gives (260, 370).
    draw(board());
    int delta = ReflectionHelpers.getField(board(), "mDeltaX");
    int originX = ReflectionHelpers.getField(board(), "mOriginX");
    int originY = ReflectionHelpers.getField(board(), "mOriginY");
    return new int[] {originX + delta * x + delta / 2, originY + delta * y + delta / 2};
  }

  void tap(int x, int y) {
    int[] c = centre(x, y);
    board().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
  }

  void key(int n) {
    activity().findViewById(R.id.keypad).findViewWithTag(String.valueOf(n)).performClick();
  }

  void memoKey() {
    activity().findViewById(R.id.memo).performClick();
  }

  void menu(int id) {
    shadowOf(activity()).clickMenuItem(id);
    idle();
  }

  /** An item of the options menu as the system shows it: created, then prepared. */
  MenuItem menuItem(int id) {
    // A fresh menu on each call, so checked states come only from what the activity sets while
    // creating and preparing it.
    Menu menu = new MenuBuilder(activity());
    activity().onCreateOptionsMenu(menu);
    activity().onPrepareOptionsMenu(menu);
    return menu.findItem(id);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Leaves the app and starts it again. */
  Player restart() {
    // The old controller is torn down; use only the returned Player afterwards.
    controller.pause().stop().destroy();
    return new Player();
  }

  /** The board's digits, 0 where there is none. */
  static int[] digits() {
    int[] grid = new int[81];
    short[][] cells = cells();
    for (int i = 0; i < 81; i++) {
      // Index i runs row by row: i = 12 is row 1, column 3. A cell counts as a digit only when
      // both bits of 0x30 are set; its low four bits give the digit.
      int cell = cells[i / 9][i % 9];
      if ((cell & 0x30) == 0x30) grid[i] = cell & 0xf;
    }
    return grid;
  }

  static int givens() {
    int n = 0;
    // Counts cells with both bits of 0x30 set and 0x800 clear.
    for (short[] row : cells()) for (short cell : row) if ((cell & 0x830) == 0x30) n++;
    return n;
  }

  /** An empty cell, as {x, y}. */
  static int[] emptyCell() {
    int[] digits = digits();
    int i = 0;
    while (digits[i] != 0) i++;
    return new int[] {i % 9, i / 9};
  }

  /**
   * Fills grid in place from cell i = row * 9 + column onward; true means grid now holds a full
   * solution.
   */
  static boolean solve(int[] grid, int i) {
    if (i == 81) return true;
    if (grid[i] != 0) return solve(grid, i + 1);
    for (int d = 1; d <= 9; d++) {
      if (fits(grid, i, d)) {
        grid[i] = d;
        if (solve(grid, i + 1)) return true;
      }
    }
    // Clearing on failure leaves the cell empty for the caller's next digit.
    grid[i] = 0;
    return false;
  }

  private static boolean fits(int[] grid, int i, int d) {
    int r = i / 9;
    int c = i % 9;
    for (int k = 0; k < 9; k++) {
      // Cell k of the 3x3 box holding i: for i = 40 (row 4, column 4) and k = 5 this gives 41.
      int box = (r / 3 * 3 + k / 3) * 9 + c / 3 * 3 + k % 3;
      if (grid[r * 9 + k] == d || grid[k * 9 + c] == d || grid[box] == d) return false;
    }
    return true;
  }

  /** Answers every empty cell right, then lets the board draw. */
  void solveAll() {
    int[] start = digits();
    // The clone leaves start untouched, so it still marks which cells need keying.
    int[] grid = start.clone();
    assertTrue(solve(grid, 0));
    for (int i = 0; i < 81; i++) {
      if (start[i] == 0) {
        tap(i % 9, i / 9);
        key(grid[i]);
      }
    }
    draw(board());
  }
}
