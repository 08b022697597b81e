package jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution;

import android.content.Context;

/**
 * data object used for solution search and so on.
 */
public class Solution {
	
	private static int m_searchNextPlayResult;
	private static final int RESULT_UNCHENGED = 0;
	private static final int RESULT_CHENGED = 1;
	private static final int RESULT_FOUND = 2;

	private byte m_data[][][];	/* work area for calculation to search solution */
	private static byte m_svdata[][][];	/* work area to save successful patterns of solutions */
	private Context mContext;

	static {
		m_svdata = new byte[9][9][10];
	}
	
	/**
	 * Constructor
	 */
	public Solution() {
		m_data = new byte[9][9][10];
	}
	
	/**
	 * set (x,y) cell data in the solution work area for the initial data
	 * @param	x    X position from 0 to 8
	 * @param	y    Y position from 0 to 8
	 * @param	d    digit number from 1 to 9
	 * @param	flg  true to execute check
	 * @return	     true when successful, false when not
	 */
	private boolean setData(int x, int y, byte d, boolean flg) {
		int i, j;
		int xx, yy;
		boolean result = false;
		// With flg, a digit already excluded for the cell is refused.
		if (flg) {
			if (m_data[x][y][d] != 0) return result;
		}
		/* update blockwise table */
		m_data[x][y][0] = d;
		// A filled cell excludes every digit. Then d is excluded along its row, its column and its
		// 3x3 block, e.g. x = 4, y = 7 gives the block starting at (3, 6).
		for (i = 1; i < 10; i++) m_data[x][y][i] = 1;
		/* update x,y-wise table */
		for (i = 0; i < 9; i++) {
			m_data[x][i][d] = 1;
			m_data[i][y][d] = 1;
		}
		/* update 3x3-block table */
		xx = x / 3 * 3;
		yy = y / 3 * 3;
		for (i = xx; i < xx + 3; i ++) {
			for (j = yy; j < yy + 3; j ++) {
				m_data[i][j][d] = 1;
			}
		}
		result = true;
		return result;
	}

	/**
	 * Check answer for completion
	 * @return	return 9 when completed and valid, -1 when failed or not completed.
	 */
	public int checkCompleted() {
		int bx, by, x, y, x1, y1, x2, y2;
		int n;
		short [][] next = new short[9][9];
		boolean completed, duplication;
		for (by = 0; by < 9; by++) {
			for (bx = 0; bx < 9; bx++) {
				next[by][bx] = 0;
			}
		}
		completed = true;
		duplication = false;
		for (by = 0; by < 9; by++) {
			for (bx = 0; bx < 9; bx++) {
				if (m_data[bx][by][ 0 ] == 0) {
					completed = false;
					continue;
				}
				n = m_data[bx][by][ 0 ];
				for (x1 = 0; x1 < 9; x1++) {
					if (x1 != bx) {
						if (m_data[x1][by][ 0 ] == n) {
							next[by][bx] = -2;
							next[by][x1] = -2;
							duplication = true;	/* absence of legal answer */
						}
					}
				}
				for (y1 = 0; y1 < 9; y1++) {
					if (y1 != by) {
						if (m_data[bx][y1][ 0 ] == n) {
							next[by][bx] = -2;
							next[y1][bx] = -2;
							duplication = true;	/* absence of legal answer */
						}
					}
				}
				x2 = (bx / 3 ) * 3;
				y2 = (by / 3 ) * 3;
				for (y1 = y2; y1 < y2 + 3; y1++) {
					for (x1 = x2; x1 < x2 + 3; x1++) {
						if (!(y1 == by && x1 == bx)) {
							if (m_data[x1][y1][ 0 ] == n) {
								next[by][bx] = -2;
								next[y1][x1] = -2;
								duplication = true;	/* absence of legal answer */
							}
						}
					}
				}
			}
		}
		if (!completed) {
			/* not completed */
			if (duplication) return -1;	/* failure - has duplications */
			else {
				return -1;	/* no failure but not completed */
			}
		} else {
			/* completed */
			if (duplication) return -1; /* failure - has duplications */
		}
		return 9;	/* completed and valid */
	}

	/**
	 * Store the data into solution class work area
	 * @param	puzzle  the array to be stored
	 * @return	             none
	 */
	public void setSolutionData(short[][] puzzle) {
		int bx, by, n, b1;
		for (by = 0; by < 9; by++) {
			for (bx = 0; bx < 9; bx++) {
				for (n = 0; n < 10; n++) {
					m_data[bx][ by ][ n ] = 0;
				}
			}
		}
		/* set the digits already given */
		for (by = 0; by < 9; by++) {
			for (bx = 0; bx < 9; bx++) {
				// Only cells whose low 6 bits are '0' to '9' are clues, e.g. 0x2035 gives 5, while
				// an empty 0x2020 is skipped. Clues are placed without the exclusion check.
				b1 = puzzle[ by ][ bx ] & 0x3f;
				if ((b1 & 0x30) == '0') {
					n = b1 & 0x0f;
					setData(bx, by, (byte)n, false);
				}
			}
		}
	}
	
	/**
	 * Store the data from solution class work area into the specified area
	 * @param	puzzle  the area to be stored
	 * @return	             none
	 */
	public void getSolutionData(short[][] puzzle) {
		int bx, by, p;
		short b1;
		for (by = 0; by < 9; by++) {
			for (bx = 0; bx < 9; bx++) {
				p = m_data[bx][by][0];
				if (p > 0) {
					b1 = puzzle[ by ][ bx ];
					// Cells that are already digits without the 0x800 bit are left alone. Others
					// get the digit with 0x2830, e.g. 7 becomes 0x2837.
					if ((b1 & 0x830) != '0') {
						puzzle[ by ][ bx ] = (short)(p | 0x2830);
					}
				}
			}
		}
	}
}
