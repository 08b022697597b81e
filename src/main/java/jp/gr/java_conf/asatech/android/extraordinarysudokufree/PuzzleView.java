/*
 * Draws and edits a 9x9 sudoku board held in two static short grids: mPuzzle packs each cell's
 * state into bit flags (placed digit, given versus player answer, memo candidates, remark mark),
 * and mSlash holds a per-candidate strike-out mask. onDraw sizes the grid in updateMetrics, fills
 * cells and runs the completion check in drawBackground, then draws lines and digits in
 * drawPuzzle. A touch picks the focused cell, and setNumber writes into that cell either as an
 * answer or as memo candidates, depending on memo mode. Boards arrive through setPuzzle,
 * setOrgPuzzle, setRecognizedPuzzle or loadPuzzle, can be shuffled into another valid sudoku, and
 * survive recreation through the Bundle helpers and the SavedState parcel.
 */
package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

import jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution.SaveLoad;
import jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution.Solution;

public class PuzzleView extends View {
	// 格子の数
	private final static int SQUARE_NUM = 9 * 9;
	
	// 盤面データ
	private static short[][] mPuzzle;
	/**
	 * Bit z of a cell's mask strikes through memo candidate z+1. Both grids are static, so every
	 * PuzzleView and the static SavedState class read and write the same boards.
	 */
	private static short[][] mSlash;
	private final float mPadDistX = 1.2f;
	private final float mPadDistY = -0.8f;
	
	// 描画時の色
	private final int[] CLR_BACKGROUND = new int[]{Color.rgb(43, 43, 43), Color.rgb(248, 254, 251)};
	/**
	 * Each colour array is indexed by mColorIdx: 0 picks the dark set and 1 the light set, chosen
	 * in setColorIdx. This translucent set has alpha 191 and replaces the opaque background when
	 * mTranslucent is on.
	 */
	private final int[] CLR_BACKGROUND_T = new int[]{Color.argb(191, 43, 43, 43), Color.argb(191, 248, 254, 251)};
	private final int[] CLR_DIGIT = new int[]{Color.rgb(0, 255, 127), Color.rgb(0, 128, 128)};
	private final int[] CLR_DIGIT_B = new int[]{Color.rgb(225, 219, 217), Color.rgb(0, 0, 0)};
	private final int[] CLR_DIGIT_S = new int[]{Color.rgb(255, 255, 255), Color.rgb(0, 0, 0)};
	private final int[] CLR_DIGIT_SLASH = new int[]{Color.rgb(255, 255, 255), Color.rgb(0, 0, 0)};
	private final int[] CLR_THIN_LINE = new int[]{Color.rgb(255, 255, 255), Color.rgb(0, 0, 0)};
	private final int[] CLR_BOLD_LINE = new int[]{Color.rgb(212, 212, 212), Color.rgb(0, 0, 0)};
	private final int[] CLR_QUEST = new int[]{Color.rgb(60, 68, 83), Color.rgb(220, 220, 220)};
	private final int[] CLR_FOCUS = new int[]{Color.rgb(96, 96, 0), Color.rgb(240, 240, 96)};
	private final int[] CLR_FOCUS_MEMO = new int[]{Color.rgb(0, 112, 112), Color.rgb(96, 240, 240)};
	private final int[] CLR_REMARK = new int[]{Color.rgb(138, 0, 121), Color.rgb(200, 138, 244)};
	private final int[] CLR_FOCUS_REMARK = new int[]{Color.rgb(0, 94, 198), Color.rgb(154, 198, 245)};
	private final int[] CLR_COMPLETED = new int[]{Color.rgb(255, 215, 0), Color.rgb(255, 215, 0)};
	private int mColorIdx;
	// 大セル境界の幅
	private final int mMajorBorderWidth;
	// 小セル境界の幅
	private final int mMinorBorderWidth;
	private final int mNextPlayBorderWidth;
	// 完了時の線の幅
	private final int mCompletedBorderWidth;
	// 表示スケール(枠の高さに対する文字の高さの比率)
	private final float mFontScale;
	// 表示位置の微調整
	private final float mFontAdjuster;
	// X座標計算用
	private int mOriginX, mDeltaX, mWidth, mSaneWidth;
	// Y座標計算用
	private int mOriginY, mDeltaY, mHeight, mSaneHeight;
	// 数字描画用のフォント
	private Typeface mTypeface, mTypefaceB, mTypefaceSlash;
	private boolean mHandwrittenFont, mHandwrittenThinCode;
	// 外観
	private Paint mPaint;
	private Paint mPaintB;
	private Paint mPaintS;
	private Paint mPaintSlash;
	// 半透過が有効か
	private boolean mTranslucent;
	// 文字描画定義
	private float mCharOffsetX, mCharOffsetY;
	private float mCharOffsetBX, mCharOffsetBY;
	private float mCharOffsetSX, mCharOffsetSY;
	private float mPadOriginX, mPadOriginY;
	
	// 数字表示文字
	private final String[] mDigitStrings = {"","1","2","3","4","5","6","7","8","9"};
	/**
	 * Index 0 is empty in both tables, so digit d maps to entry d. The thin table supplies
	 * alternate glyphs for answers when mHandwrittenThinCode is set.
	 */
	private final String[] mDigitStringsHandThin = {"","\"","#","$","%","&","'","(",")","*"};
	// 左右の三角形の描画パス
	private final Path mFloatOnRight = new Path();
	/**
	 * Triangles in cell-relative coordinates, rebuilt in updateMetrics for each cell size; the
	 * right one reaches two cell widths past the cell origin, and the left one reaches one width
	 * before it.
	 */
	private final Path mFloatOnLeft = new Path();

	// 完了表示を行ったかどうか
	private boolean mCompleted;
	
	// 解答数字入力が行われたか
	private boolean mNumberPushed;

	// メモモードか
	private boolean mMemoMode;
	
	// 盤面読み込み中か
	private boolean mChangePuzzle;
	
	public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// 属性の取得
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.PuzzleView, defStyle, 0);
		// 各種定数の設定
		mMajorBorderWidth = a.getDimensionPixelSize(1, 2);
		// Styleable indices 0 to 3 are read directly; the second argument is the pixel size used
		// when the attribute is absent.
		mMinorBorderWidth = a.getDimensionPixelSize(0, 0);
		mNextPlayBorderWidth = a.getDimensionPixelSize(2, 3);
		mCompletedBorderWidth = a.getDimensionPixelSize(3, 3);
		mFontScale = 0.80f;
		mFontAdjuster = 0f;

		// オブジェクトの解放
		a.recycle();

		// 問題盤面の初期化(配列作成)
		mPuzzle = new short[9][9];
		// New arrays replace the static grids, so constructing another view discards the board of
		// any earlier one. In the layout editor a fixed sample board is shown instead; its values
		// are 0x30 plus the digit with 0x800 clear, so every digit draws as a given.
		mSlash = new short[9][9];

		// 開発用ダミー問題
		if ( this.isInEditMode() )
			mPuzzle = new short[][]{{49,53, 0, 0, 0,56, 0, 0,54},
								    {57, 0, 0,50, 0, 0,51, 0, 0},
								    { 0, 0,54, 0,57, 0, 0,55, 0},
								    {52, 0, 0,57, 0, 0,49, 0, 0},
								    { 0,51, 0, 0, 0, 0, 0,54, 0},
								    { 0, 0,55, 0, 0,51, 0, 0,56},
								    { 0,49, 0, 0,56, 0,53, 0, 0},
								    { 0, 0,56, 0, 0,53, 0, 0,55},
								    {51, 0, 0,52, 0, 0, 0,49,50}};
	}

	public PuzzleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// 問題盤面データを保存
	public void saveState(Bundle outState) {
		// Both grids are flattened row-major. The board is stored under the class name and the
		// other values under fixed keys, which restoreState reads back.
		short[] buf1 = new short[SQUARE_NUM];
		short[] buf2 = new short[SQUARE_NUM];
		int i = 0;
		
		// 二次元のmPuzzleを一次元のbufに変換して格納先へコピー
		for(int y = 0;y < 9;y ++) {
			for(int x = 0;x < 9;x ++) {
				buf1[i] = mPuzzle[y][x];
				buf2[i++] = mSlash[y][x];
			}
		}
		outState.putShortArray( getClass().getName(), buf1);
		outState.putShortArray( "mSlash", buf2);
		outState.putInt("mFocusX", mFocusX);
		outState.putInt("mFocusY", mFocusY);
		outState.putBoolean("mMemoMode", mMemoMode);
	}

	// 盤面データを復元
	public void restoreState(Bundle savedInstanceState) {
		int i;
		short[] buf1 = savedInstanceState.getShortArray(getClass().getName());
		short[] buf2 = savedInstanceState.getShortArray("mSlash");
		// A missing or wrong-sized slash array leaves mSlash unchanged while the board is still
		// restored. A bad board array skips both grids.
		boolean bSlash = ( buf2 != null && buf2.length == SQUARE_NUM );
		if ( buf1 != null && buf1.length == SQUARE_NUM ) {
			i = 0;
			for(int y = 0;y < 9;y ++) {
				for(int x = 0;x < 9;x ++) {
					mPuzzle[y][x] = buf1[i];
					if (bSlash) mSlash[y][x] = buf2[i];
					i++;
				}
			}
		}
		
		// 選択状態の復元
		mFocusX = savedInstanceState.getInt("mFocusX");
		// Focus and memo mode are read even when no board was stored.
		mFocusY = savedInstanceState.getInt("mFocusY");
		mMemoMode = savedInstanceState.getBoolean("mMemoMode");
	}
	
	// 入力フォーカス
	private int mFocusX = -1;
	private int mFocusY = -1;
	
	// セルがフォーカスされたか
	public boolean isCellFocus(){
		return(mFocusX >= 0 && mFocusY >= 0);
	}
	
	// 選択中セルの座標をリセット
	public void resetCellFocus(){
		mFocusX = -1;
		mFocusY = -1;
		invalidate();
	}

	// 選択中セルの座標を設定
	public void setCellFocus(int focusX, int focusY){
		mFocusX = focusX;
		mFocusY = focusY;
		invalidate();
	}

	// フォーカスをリセット
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		// Any enable change drops focus, so setNumber ignores input until a new touch selects a
		// cell.
		resetCellFocus();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// コントロールの幅、高さを取得
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// Only a dimension the parent did not fix is shrunk to match the other, clamped by the
		// suggested minimum. For example, AT_MOST 600x400 becomes 400x400, while an EXACTLY width
		// keeps its size and updateMetrics centres the board inside it.
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		// 横長の場合は高さに合わせる
		if (w > h && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
			w = Math.max(h, getSuggestedMinimumWidth());
		if (h > w && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			h = Math.max(w, getSuggestedMinimumHeight());

		// コントロールの大きさを設定
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Order matters: updateMetrics creates the paints both draw methods use, and
		// drawBackground sets mCompleted before drawPuzzle chooses the outer-border style from it.
		super.onDraw(canvas);
		
		// 矩形の大きさが変化したときは座標を再計算
		updateMetrics();
		
		// 背景の色塗り
		drawBackground(canvas);
		
		// 問題盤面の描画
		drawPuzzle(canvas);
		
	}
	
	// 描画準備
	private void updateMetrics() {
		// 状況が変化していない場合は何もしない
		if ( mWidth == getWidth() && mHeight == getHeight() ) return;
		// The size is cached, so paints, offsets and paths are rebuilt only when the view size
		// changes. mWidth and mHeight start at 0, so the first draw with a non-zero size builds
		// everything. Font flags from setColorIdx are applied only here.
		mWidth = getWidth();
		mHeight = getHeight();
		// Example: a 480x800 view with a major border of 2 gives saneSize 478, trimmed to 477, so
		// cells are 53 px and the origin is (1, 161), which centres the board.
		int borderWidth = (int)Math.ceil(Math.max(mMajorBorderWidth, mMinorBorderWidth));
		// 盤面の大きさを求める。枠線の幅を除き、9の倍数に切り捨てる。
		int saneSize = Math.min(mWidth, mHeight) - borderWidth;
		mSaneWidth = saneSize - saneSize%9;
		mSaneHeight = saneSize - saneSize%9;
		// 盤面の原点と各格子の大きさを求める
		mOriginX = (mWidth - mSaneWidth)/2;
		mOriginY = (mHeight - mSaneHeight)/2;
		mDeltaX = mSaneWidth/9;
		mDeltaY = mSaneHeight/9;
		
		// 手書きフォントを読み込む
		mTypefaceSlash = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/handwritten_numerals.ttf");
		// 設定に応じてフォントを切り替え
		if ( mHandwrittenFont ){
			mTypeface = mTypefaceSlash;
		}
		else{
			mTypeface = Typeface.DEFAULT;
		}
		mTypefaceB = Typeface.DEFAULT_BOLD;
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(mTypeface);
		mPaint.setTextAlign(Paint.Align.CENTER);

		mPaintB = new Paint();
		mPaintB.setAntiAlias(true);
		mPaintB.setTypeface(mTypefaceB);
		mPaintB.setTextAlign(Paint.Align.CENTER);

		mPaintS = new Paint();
		mPaintS.setAntiAlias(true);
		if ( mHandwrittenFont )
			mPaintS.setTypeface(mTypeface);
		else
			mPaintS.setTypeface(mTypefaceB);
		mPaintS.setTextAlign(Paint.Align.CENTER);

		mPaintSlash = new Paint();
		mPaintSlash.setAntiAlias(true);
		mPaintSlash.setTypeface(mTypefaceSlash);
		mPaintSlash.setTextAlign(Paint.Align.CENTER);

		// Canvas.drawText() のY座標は文字のベースライン
		mPaint.setTextSize(mDeltaY*mFontScale);
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		mCharOffsetX = mDeltaX/2.0f;
		// ascent is negative, so (cell height - ascent - descent)/2 gives the baseline that
		// centres the glyph box vertically. X is the cell centre because the paints align text to
		// the centre.
		mCharOffsetY = mFontAdjuster + (mDeltaY - metrics.ascent - metrics.descent)/2.0f; 

		mPaintB.setTextSize(mDeltaY*mFontScale);
		metrics = mPaintB.getFontMetrics();
		mCharOffsetBX = mDeltaX/2.0f;
		mCharOffsetBY = mFontAdjuster + (mDeltaY - metrics.ascent - metrics.descent)/2.0f; 

		// メモ表示は小さめに描画する
		if(mHandwrittenFont)
			mPaintS.setTextSize(mDeltaY*mFontScale*40/100f);
		else
			mPaintS.setTextSize(mDeltaY*mFontScale*35/100f);

		// Memo digits are 35% of the answer size (40% with the handwritten face). Their offsets
		// centre on the cell, and drawPuzzle shifts each candidate away from that point.
		metrics = mPaintS.getFontMetrics();
		mCharOffsetSX = mDeltaX/2.0f;
		mCharOffsetSY = mFontAdjuster + (mDeltaY - metrics.ascent - metrics.descent)/2.0f;
		
		// The slash paint uses the memo size, so each stroke lands over the candidate drawn at the
		// same point.
		mPaintSlash.setTextSize(mDeltaY*mFontScale*40/100f);
		
		// rewind clears the old geometry before the triangles are rebuilt for the new cell size.
		mFloatOnRight.rewind();
		mFloatOnRight.moveTo(mDeltaX*0.6f, mDeltaY*0.5f);
		mFloatOnRight.lineTo(mDeltaX*2f  , mDeltaY*0.1f);
		mFloatOnRight.lineTo(mDeltaX*2f  , mDeltaY*0.9f);
		mFloatOnRight.close();

		mFloatOnLeft.rewind();
		mFloatOnLeft.moveTo(mDeltaX*0.4f , mDeltaY*0.5f);
		mFloatOnLeft.lineTo(mDeltaX*-1f  , mDeltaY*0.9f);
		mFloatOnLeft.lineTo(mDeltaX*-1f  , mDeltaY*0.1f);
		mFloatOnLeft.close();
	}
	
	// 盤面描画
	private void drawPuzzle(Canvas canvas) {
		// The step between neighbouring memo positions is 30% of a cell, truncated by integer
		// division; for example, 53 px cells give 15.
		int mDeltaXs = mDeltaX*3/10;
		int mDeltaYs = mDeltaY*3/10;
		
		// 枠線の描画
		mPaint.setStyle(Paint.Style.STROKE);
		// 小セル境界の描画
		mPaint.setColor(CLR_THIN_LINE[mColorIdx]);
		mPaint.setStrokeWidth(mMinorBorderWidth);
		// Thin lines are skipped at 3 and 6, where the bold box lines are drawn next. The outer
		// edges come from the drawRect below.
		for (int i = 1; i<= 8; i++) {
			if (i%3 != 0) {
				canvas.drawLine(mDeltaX*i + mOriginX,            mOriginY + 0,
						mDeltaX*i + mOriginX,            mOriginY + mSaneHeight,
						mPaint);
				canvas.drawLine(mOriginX + 0,            mDeltaY*i + mOriginY,
						mOriginX + mSaneWidth,            mDeltaY*i + mOriginY,
						mPaint);
			}
		}
		// 大セル境界の描画
		mPaint.setColor(CLR_BOLD_LINE[mColorIdx]);
		mPaint.setStrokeWidth(mMajorBorderWidth);
		for (int i = 3; i<= 6; i+=3) {
			canvas.drawLine(mDeltaX*i + mOriginX,            mOriginY + 0,
					mDeltaX*i + mOriginX,            mOriginY + mSaneHeight,
					mPaint);
			canvas.drawLine(mOriginX + 0,            mDeltaY*i + mOriginY,
					mOriginX + mSaneWidth,            mDeltaY*i + mOriginY,
					mPaint);
		}
		
		// 外周の描画
		if ( mCompleted ) {
			mPaint.setStrokeWidth(mCompletedBorderWidth);
			mPaint.setColor(CLR_COMPLETED[mColorIdx]);
		}
		// Uses the paint as the bold loop left it, or the completed width and colour once the
		// board is finished.
		canvas.drawRect(mOriginX, mOriginY, mOriginX + mSaneWidth, mOriginY + mSaneHeight, mPaint);
		
		// パラメータ変更
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(CLR_DIGIT[mColorIdx]);
		mPaintB.setColor(CLR_DIGIT_B[mColorIdx]);
		mPaintS.setColor(CLR_DIGIT_S[mColorIdx]);
		mPaintSlash.setColor(CLR_DIGIT_SLASH[mColorIdx]);
		// 盤面の数字描画
		for(int y = 0; y < 9; y++){
			short[] p = mPuzzle[y];
			short[] ps = mSlash[y];
			for(int x = 0; x < 9; x++){
				// Both 0x30 bits set mark a placed digit whose value is in the low four bits;
				// 0x800 separates a player answer from a given. A digit of 0 with both bits set
				// draws nothing.
				if( ( p[x] & 0x30 ) == 0x30 ) {
					int d = p[x] & 0xf;
					if ( d > 0 ) {
						if ( ( p[x] & 0x0800 ) != 0 ){
							// 解答として入力された数字
							if(mHandwrittenThinCode)
								canvas.drawText(mDigitStringsHandThin[d], mOriginX + mDeltaX*x + mCharOffsetX,
									mOriginY + mDeltaY*y + mCharOffsetY, mPaint);
							else
								canvas.drawText(mDigitStrings[d], mOriginX + mDeltaX*x + mCharOffsetX,
									mOriginY + mDeltaY*y + mCharOffsetY, mPaint);
						}
						else{
							// 問題の初期値の数字
							canvas.drawText(mDigitStrings[d], mOriginX + mDeltaX*x + mCharOffsetBX,
									mOriginY + mDeltaY*y + mCharOffsetBY, mPaintB);
						}
					}
				}
				else{
					// メモ表示状態
					int d = ((p[x] & 0xf00) >> 8) | ((p[x] & 0x01f) << 4);
					// Candidates 1-4 sit in bits 8-11 and candidates 5-9 in bits 0-4. d repacks
					// them so that bit z is candidate z+1, the same layout as the slash mask ds.
					// For example, cell 0x2121 gives d = 0x11, which is candidates 1 and 5.
					int ds = ps[x];
					for(int z = 0; z < 9; z++){
						if((d & 0x01) != 0) {
							// メモ番号を表示
							int xc = mDeltaXs*(z%3-1);
							int yc = mDeltaYs*(z/3-1);
							canvas.drawText(mDigitStrings[z+1],mOriginX + mDeltaX*x + mCharOffsetSX+xc,
									mOriginY + mDeltaY*y + mCharOffsetSY+yc, mPaintS);
							if((ds & 0x01) != 0) {
								// 斜線を重ねて描画
								canvas.drawText("/", mOriginX + mDeltaX*x + mCharOffsetSX+xc,
										mOriginY + mDeltaY*y + mCharOffsetSY+yc, mPaintSlash);
							}
						}
						// Both masks shift together, so bit 0 tests candidate z+1 on the next
						// pass.
						d >>= 1;
						ds >>= 1;
					}
				}
			}
		}
	}

	// 背景描画
	private void drawBackground(Canvas canvas) {
		// 完成チェック
		Solution sol = new Solution();
		// A fresh Solution checks the current board on every draw; a result of 9 is taken as
		// completion.
		sol.setSolutionData(mPuzzle);
		if ( sol.checkCompleted() == 9 ) {
			// 完成に至った瞬間のみ祝福する
			if ( !mCompleted && mNumberPushed ) {
				MainActivity mact = (MainActivity)getContext();
				// アニメーションを表示
				int addScore = mact.showGifAnimation(mPuzzle);
				boolean boss = false;
				// The sign of the returned value selects the message: negative means the boss
				// message, and the magnitude is the score shown.
				if ( addScore < 0 ) {
					// 負の値はボスとして扱う
					boss = true;
					addScore = -addScore;
				}
				// 祝福しスコアを表示
				Resources res = mact.getResources();
				String str;
				if ( boss ) str = res.getString(R.string.toast_congratulation_b);
				else str = res.getString(R.string.toast_congratulation_w);
				String fmt = mact.getString(R.string.toast_score_gotten);
				str += String.format(Locale.US, fmt, addScore);
				Toast toast = Toast.makeText(mact, str, Toast.LENGTH_LONG);
				// Shown above the screen centre, offset by 30% of the view height.
				toast.setGravity(Gravity.CENTER, 0, -(getHeight()*3/10));
				toast.show();
			}
			mCompleted = true;
		}
		else{
			mCompleted = false;
		}
		// 数字入力は1回完成判定で使用したらリセット
		mNumberPushed = false;
		// 各セルの塗りつぶし色
		int[][] squareColor = new int[9][9];
		// 背景色描画
		mPaint.setStyle(Paint.Style.FILL);
		// 半透明対応
		if ( mTranslucent ) mPaint.setColor(CLR_BACKGROUND_T[mColorIdx]);
		else mPaint.setColor(CLR_BACKGROUND[mColorIdx]);
		// Cells left at 0 in squareColor get no extra fill and show this base. Every CLR value
		// comes from Color.rgb or argb with non-zero alpha, so 0 never matches a real colour.
		canvas.drawRect(mOriginX,mOriginY,mOriginX + mDeltaX*9,mOriginY + mDeltaY*9, mPaint);
		// 問題の初期値と気になるマスを色づけ登録
		for (int y = 0; y < 9; y++) {
			short[] p = mPuzzle[y];
			for (int x = 0; x < 9; x++) {
				// Masking with 0x830 keeps the answer flag, so only givens match; a player answer
				// also has 0x30 but carries 0x800. Givens take the given colour even when their
				// remark bit is set.
				if( (p[x] & 0x830) == 0x30 ) {
					// 問題のマス
					squareColor[y][x] = CLR_QUEST[mColorIdx];
				}
				else if( (p[x] & 0x4000) != 0 ) {
					// 気になるマス
					squareColor[y][x] = CLR_REMARK[mColorIdx];
				}
			}
		}
		// 選択中のセルがあれば色づけ登録
		if ( mFocusX >= 0 && mFocusY >= 0 ) {
			// メモモードならメモ用の色
			if ( mMemoMode ) {
				// The focus colour is assigned last, so it overrides the given and remark fills.
				// In memo mode a remarked cell gets its own focus colour.
				if( ( mPuzzle[mFocusY][mFocusX] & 0x4000 ) != 0 )
					squareColor[mFocusY][mFocusX] = CLR_FOCUS_REMARK[mColorIdx];
				else
					squareColor[mFocusY][mFocusX] = CLR_FOCUS_MEMO[mColorIdx];
			}
			else {
				squareColor[mFocusY][mFocusX] = CLR_FOCUS[mColorIdx];
			}
		}
		// セル着色
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				int c = squareColor[y][x];
				if ( c != 0 ) {
					mPaint.setColor(c);
					int x0 = mOriginX + mDeltaX*x;
					int y0 = mOriginY + mDeltaY*y;
					canvas.drawRect(x0, y0, x0 + mDeltaX, y0 + mDeltaY, mPaint);
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				MainActivity mact = (MainActivity)getContext();
				// Any press stops the running animation first, even when the board is complete and
				// the touch is otherwise ignored.
				mact.stopAnimation();
				// 完成時はタッチ無効
				if ( !MainActivity.mCompleted ) {
					// Java division truncates toward zero, so -5/53 would be 0 and map a touch
					// left of the board into column 0. Negative values skip the division and fail
					// the range test.
					int x = (int)event.getX() - mOriginX;
					int y = (int)event.getY() - mOriginY;
					
					// 負の座標はそのまま範囲外として扱う
					if ( x >= 0 ) x = x/mDeltaX;
					if ( y >= 0 ) y = y/mDeltaY;
					if ( x >= 0 && x < 9 && y >= 0 && y < 9 ) {
						// Givens can't be focused. Placed digits can be focused only outside memo
						// mode, where setNumber may overwrite them.
						if ( ( mPuzzle[y][x] & 0x830 ) == 0x30 ){
							resetCellFocus();
						}
						else if ( ( mPuzzle[y][x] & 0x30 ) == 0x30 && mMemoMode ) {
							resetCellFocus();
						}
						else{
							// Tapping the focused cell again in memo mode toggles its remark bit
							// 0x4000, which drawBackground colours.
							if ( mMemoMode && x == mFocusX && y == mFocusY ) {
								mPuzzle[y][x] ^= 0x4000 ;
							}
							setCellFocus(x,y);
						}
					}
					else resetCellFocus();
				}
				break;
		}
		// we have handled the event.
		return true;
	}

	// 数字入力処理
	public int setNumber ( int number ) {
		int ret = 0;
		// Numbers outside 0..9, or a call with no focused cell, leave the board unchanged.
		if ( number < 0 || number > 9 ) return(ret);
		if ( mFocusX < 0 || mFocusY < 0 ) return(ret);
		// メモモード
		if ( mMemoMode ){
			if ( number == 0 ){
				// Masking off 0x4000 lets the remark mark survive. Repeated 0 cycles a cell from
				// empty (0x2020) to all nine candidates (0x2F5F), then to all nine struck, then
				// back to empty.
				if ( ( mPuzzle[mFocusY][mFocusX] & ~0x4000 ) == 0x2020 ){
					// 空白なら全候補を表示
					mPuzzle[mFocusY][mFocusX] &= 0x4000;
					mPuzzle[mFocusY][mFocusX] |= 0x2F5f;
					mSlash[mFocusY][mFocusX] = 0;
				}
				else if ( ( mPuzzle[mFocusY][mFocusX] & ~0x4000 ) == 0x2F5f &&
						mSlash[mFocusY][mFocusX] == 0 ){
					// 全候補表示なら全てに斜線
					mSlash[mFocusY][mFocusX] = 0x1ff;
				}
				else{
					// それ以外は候補と斜線を消去
					mPuzzle[mFocusY][mFocusX] &= 0x4000;
					mPuzzle[mFocusY][mFocusX] |= 0x2020;
					mSlash[mFocusY][mFocusX] = 0;
				}
			}
			else{
				int bit = 0;
				// A placed digit is turned into its single candidate bit (digit 3 gives 0x4), so
				// memo editing starts from that digit.
				int tmpsq = mPuzzle[mFocusY][mFocusX];
				
				// まず現セルの状態をビット表現に変換
				if( (tmpsq & 0x30) == 0x30 ) {
					// 解答のとき
					tmpsq &= 0xf;
					if ( tmpsq >= 1 && tmpsq <= 9 ){
						bit = 1;
						for ( int i = 0; i < tmpsq-1; i++ ) bit <<= 1;
					}
				}
				else{
					// メモのとき
					bit = ( tmpsq & 0xf00 ) >> 8 | ( tmpsq & 0x1f ) << 4;
				}
				int tmpbop = 1;
				// tmpbop is the mask bit for the pressed number (4 gives 0x8), in the same layout
				// as mSlash.
				for ( int i = 0; i < number-1; i++ ) tmpbop <<= 1;
				// Repeated presses of one number cycle through three states: add the candidate,
				// strike it (bPut false leaves the cell value as it is), then remove both.
				boolean bPut = true;
				// 未登録の数字なら追加
				if ( ( bit & tmpbop ) == 0 ) bit ^= tmpbop;
				else{
					// 斜線なしなら斜線を付け、斜線ありなら斜線と数字を消す
					if ( ( mSlash[mFocusY][mFocusX] & tmpbop ) == 0 ){
						mSlash[mFocusY][mFocusX] |= tmpbop;
						bPut = false;
					}
					else{
						mSlash[mFocusY][mFocusX] &= ~tmpbop;
						bit ^= tmpbop;
					}
				}
				
				// 候補ビットをセルの値に変換して書き込む
				if ( bPut ){
					// Candidates 1-4 go back to bits 8-11 and 5-9 to bits 0-4, the reverse of the
					// decode above. For example, candidates 2 and 9 (bit = 0x102) give 0x210.
					tmpsq = (bit & 0xf) << 8 | (bit & 0x1f0) >> 4;
					// Candidate 9 lands on 0x10; adding 0x20 would make both 0x30 bits set and the
					// cell would read as a placed digit, so 0x40 is used as the marker instead.
					if( ( tmpsq & 0x10 ) != 0 ) tmpsq |= 0x2040;
					else tmpsq |= 0x2020;
					// Everything except the remark bit is replaced, so a former placed digit loses
					// its digit flags here.
					mPuzzle[mFocusY][mFocusX] &= 0x4000;
					mPuzzle[mFocusY][mFocusX] |= tmpsq;
				}
			}
			invalidate();
		}
		else{
			// 0 clears the cell to empty but keeps the remark bit. A number writes the digit with
			// 0x2830, which sets the answer flag 0x800 and drops the remark and memo bits.
			if ( number == 0 )
				mPuzzle[mFocusY][mFocusX] = (short) ( ( mPuzzle[mFocusY][mFocusX] & 0x4000 ) | 0x2020 );
			else{
				mPuzzle[mFocusY][mFocusX] = (short) ( number | 0x2830 );
				// Arms the one-time completion celebration checked on the next draw.
				mNumberPushed = true;
			}
			mSlash[mFocusY][mFocusX] = 0;
			// After a number is entered focus is dropped, so each answer needs a fresh tap.
			if ( number == 0 ) invalidate();
			else resetCellFocus();
		}
		return(ret);
	}
	
	// メモ・解答の切り替え
	public boolean alternateMemoMode() {
		// Entering memo mode while a placed digit is focused drops focus, matching the touch rule
		// that such cells can't be focused in memo mode. Returns the new mode.
		mMemoMode = !mMemoMode;
		if ( mMemoMode && mFocusX >= 0 && mFocusY >= 0
				&& ( mPuzzle[mFocusY][mFocusX] & 0x30 ) == 0x30 )
			resetCellFocus();
		else invalidate();
		return(mMemoMode);
	}
	public boolean getMemoMode(){
		return(mMemoMode);
	}
	
	// 全消去処理
	// target 1:メモのみ消す 3:問題も消す それ以外:解答とメモを消す(問題は消さない)
	public void allClear(int target){
		// Cleared cells return to 0x2020 with no slashes, which also drops any remark bit. Targets
		// 3 and 1 are special cases; every other value takes the last branch.
		if ( target == 3 ){
			for ( int y = 0; y < 9; y++ ){
				for ( int x = 0; x < 9; x++ ){
					mPuzzle[y][x] = 0x2020;
					mSlash[y][x] = 0;
				}
			}
		}
		else if ( target == 1 ){
			// 数字が入っていないセルを消去
			for ( int y = 0; y < 9; y++ ){
				for ( int x = 0; x < 9; x++ ){
					// Givens and answers are kept; any cell without both 0x30 bits holds memos.
					if ( ( mPuzzle[y][x] & 0x30 ) != 0x30 ){
						mPuzzle[y][x] = 0x2020;
						mSlash[y][x] = 0;
					}
				}
			}
		}
		else{
			// 問題以外のセルを消去
			for ( int y = 0; y < 9; y++ ){
				for ( int x = 0; x < 9; x++ ){
					// The 0x830 test keeps only givens, so answers and memos are cleared.
					if ( (  mPuzzle[y][x] & 0x830 ) != 0x30 ){
						mPuzzle[y][x] = 0x2020;
						mSlash[y][x] = 0;
					}
				}
			}
		}
		resetCellFocus();
	}
	
	// Shuffle処理
	public void shufflePuzzle(boolean drastic){
		// あらかじめメモはリセット
		for ( int y = 0; y < 9; y++ ){
			for ( int x = 0; x < 9; x++ ){
				// Memos are cleared first because the digit relabelling below rewrites only placed
				// digits; candidate bits would otherwise keep the old numbering. Slashes are
				// cleared everywhere.
				if ( ( mPuzzle[y][x] & 0x30 ) != 0x30 ) 
					mPuzzle[y][x] = 0x2020;
				mSlash[y][x] = 0;
			}
		}
		long now = System.currentTimeMillis();
		Random rnd = new Random();
		// Seeded from the current time in milliseconds.
		rnd.setSeed(now);
		int[][] pzTmp1 = new int[9][9];
		int[][] pzTmp2 = new int[9][9];
		// dt picks one of four rotations: case 1 reads source row x, column 8-y, and the default
		// case reads row 8-x, column y.
		int dt = rnd.nextInt(4);
		// 盤面の回転
		switch (dt){
		case 0:
			for ( int y = 0; y < 9; y++ )
				for ( int x = 0; x < 9; x++ ) pzTmp1[y][x] = mPuzzle[y][x];
			break;
		case 1: // 90度回転
			for ( int y = 0; y < 9; y++ )
				for ( int x = 0; x < 9; x++ ) pzTmp1[y][x] = mPuzzle[x][8-y];
			break;
		case 2:	// 180度回転
			for ( int y = 0; y < 9; y++ )
				for ( int x = 0; x < 9; x++ ) pzTmp1[y][x] = mPuzzle[8-y][8-x];
			break;
		default:
			for ( int y = 0; y < 9; y++ )
				for ( int x = 0; x < 9; x++ ) pzTmp1[y][x] = mPuzzle[8-x][y];
			break;
		}
		// 上下反転(回転しなかった場合は必ず反転)
		if ( dt == 0 ) dt = 1; else dt = rnd.nextInt(2);
		if ( dt == 1 ){
			for ( int y = 0; y < 9; y++ )
				for ( int x = 0; x < 9; x++ ) pzTmp2[y][x] = pzTmp1[8-y][x];
		}
		else
			for ( int y = 0; y < 9; y++ )
				for ( int x = 0; x < 9; x++ ) pzTmp2[y][x] = pzTmp1[y][x];
		
		int[] tbl = new int[9];
		// Rows move only within their band of three and columns within their stack, then whole
		// bands and stacks are reordered. Each of these moves keeps rows, columns and boxes valid,
		// so the result is still a sudoku.
		if ( drastic ){
			// 各大セル行内で行をシャッフルする
			for(int i = 0; i < 3; i++){
				int j;
				// 3つの行を並び替えるためのテーブルを作成
				for(j = 0; j < 3;){
					dt = rnd.nextInt(3);
					int k;
					for ( k = 0; k < j; k++ ){
						if ( tbl[k] == dt ) break;
					}
					if ( k >= j ) tbl[j++] = dt;
				}
				for(j = 0; j < 3; j++){
					// テーブルに従い行を並び替える
					dt = tbl[j];
					for(int x = 0; x < 9; x++){
						pzTmp1[3*i+j][x] = pzTmp2[3*i+dt][x];
					}
				}
			}
			// 各大セル列内で列をシャッフルする
			for(int i = 0; i < 3; i++){
				int j;
				// 3つの列を並び替えるためのテーブルを作成
				for(j = 0; j < 3;){
					dt = rnd.nextInt(3);
					int k;
					for ( k = 0; k < j; k++ ){
						if ( tbl[k] == dt ) break;
					}
					if ( k >= j ) tbl[j++] = dt;
				}
				for(j = 0; j < 3; j++){
					// テーブルに従い列を並び替える
					dt = tbl[j];
					for(int x = 0; x < 9; x++){
						pzTmp2[x][3*i+j] = pzTmp1[x][3*i+dt];
					}
				}
			}
			int j;
			// 大セル行単位でシャッフルする
			for(j = 0; j < 3;){
				dt = rnd.nextInt(3);
				int k;
				for ( k = 0; k < j; k++ ){
					if ( tbl[k] == dt ) break;
				}
				if ( k >= j ) tbl[j++] = dt;
			}
			// Band i takes band tbl[i]. The steps alternate between the two buffers, so the
			// drastic path ends in pzTmp2, like the plain path.
			for(int i = 0; i < 3; i++){
				dt = tbl[i];
				for(int j1 = 0; j1 < 3; j1++){
					for(int x = 0; x < 9; x++){
						pzTmp1[3*i+j1][x] = pzTmp2[3*dt+j1][x];
					}
				}
			}
			
			// 大セル列単位でシャッフルする
			for(j = 0; j < 3;){
				dt = rnd.nextInt(3);
				int k;
				for ( k = 0; k < j; k++ ){
					if ( tbl[k] == dt ) break;
				}
				if ( k >= j ) tbl[j++] = dt;
			}
			for(j = 0; j < 3; j++){
				for(int i = 0; i < 3; i++){
					dt = tbl[i];
					for(int x = 0; x < 9; x++){
						pzTmp2[x][3*i+j] = pzTmp1[x][3*dt+j];
					}
				}
			}
		}
		int j = 0;
		// 数字の置換テーブルを作成(1は1以外へ置換する) 重複排除
		for(; j < 9;){
			dt = rnd.nextInt(9);
			// Rejecting 0 for the first slot makes digit 1 map to another digit, so the
			// relabelling is never the identity. Digit d becomes tbl[d-1]+1; for example, tbl[0] =
			// 4 turns every 1 into 5.
			if ( j == 0 && dt == 0 ) continue;
			int k;
			for ( k = 0; k < j; k++ ){
				if ( tbl[k] == dt ) break;
			}
			if ( k >= j ) tbl[j++] = dt;
		}
		
		// 有効な数字のみ変換を施す
		for(int y = 0; y < 9; y++){
			for(int x = 0; x < 9; x++){
				if((pzTmp2[y][x] & 0x30) == 0x30){
					j = pzTmp2[y][x] & 0x0f;
					j = tbl[j-1]+1;
					// Bits above the low four are kept, so givens stay givens and answers stay
					// answers.
					mPuzzle[y][x] = (short) (( pzTmp2[y][x] & ~0x0f ) | j);
				}
				else mPuzzle[y][x] = (short) pzTmp2[y][x];
			}
		}
		resetCellFocus();
	}

	// 盤面をセット
	public void setPuzzle(short[] puzzle, short[] slash){
		for(int y = 0; y < 9;y++){
			for(int x = 0; x < 9;x++){
				short s = puzzle[y*9+x];
				// Input is flat row-major. 0x2030 has both digit bits set with value 0, which
				// touch handling would treat as a blank given, so it is rewritten to the empty
				// value.
				if(s == 0x2030) s=0x2020;
				mPuzzle[y][x] = s;
				// A null slash array clears every strike.
				if(slash == null) mSlash[y][x] = 0;
				else mSlash[y][x] = slash[y*9+x];
			}
		}
		invalidate();
	}
	
	// 初期値のみセット
	public void setOrgPuzzle(short[] puzzle){
		for(int y = 0; y < 9;y++){
			for(int x = 0; x < 9;x++){
				short s = puzzle[y*9+x];
				// Only givens (0x30 without 0x800) are kept; answers and memos become empty. There
				// is no redraw here, and loadPuzzle relies on its shuffle to trigger one.
				if((s & 0x830) == 0x30) mPuzzle[y][x] = s;
				else mPuzzle[y][x] = 0x2020;
				mSlash[y][x] = 0;
			}
		}
	}
	
	// 認識した数字を問題としてセット
	public void setRecognizedPuzzle ( byte[] puzzle ){
		for(int y = 0; y < 9;y++){
			for(int x = 0; x < 9;x++){
				// Positive entries become givens by OR-ing in 0x2030, so values are expected in
				// 1..9; zero and negative entries become empty.
				if ( puzzle[x+y*9] > 0 )
					mPuzzle[y][x] = (short) ( puzzle[x+y*9] | 0x2030);
				else
					mPuzzle[y][x] = 0x2020;
				mSlash[y][x] = 0;
			}
		}
		// Memo mode is turned off, so the next input is an answer.
		mMemoMode = false;
		resetCellFocus();
	}

	// 問題をロード
	public void loadPuzzle(int no) {
		SaveLoad sl = new SaveLoad(getContext());
		short[] puzzle = sl.loadInnerPuzzle(no);
		// A null result leaves the board untouched. Otherwise the stored givens are kept and
		// reshuffled with drastic moves, giving a randomized layout each load.
		if(puzzle != null) {
			setOrgPuzzle(puzzle);
			shufflePuzzle(true);
		}
	}

	// 問題文字列を取得
	public String getPuzzleString(){
		SaveLoad sl = new SaveLoad(getContext());
		return(sl.getPuzzleString(mPuzzle));
	}

	// 斜線文字列を取得
	public String getSlashString(){
		SaveLoad sl = new SaveLoad(getContext());
		String str = sl.getSlashString(mSlash);
		// A null from SaveLoad becomes an empty string, so callers always receive a string.
		if(str == null) str = "";
		return(str);
	}

	// 問題文字列から盤面をセット
	public void setPuzzleString(String strPuzzle){
		SaveLoad sl = new SaveLoad(getContext());
		short[] puzzle = sl.getPuzzleShort(strPuzzle);
		short[] slash = sl.getSlashShort(strPuzzle);
		// A null board leaves everything unchanged; a null slash array makes setPuzzle clear the
		// strikes.
		if(puzzle != null) setPuzzle(puzzle, slash);
	}
	
	// デバッグ用に盤面を保存
	public void saveToDebugFile(){
		SaveLoad sl = new SaveLoad(getContext());
		sl.saveToDebugFile(mPuzzle);
	}

	/* ------------------------------------------------------------------------
	 * インスタンスの状態保存用
	 * mPuzzleは単なる二次元配列変数だが、Parcelable対応のためSavedStateクラスを定義
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// The board values are copied into the SavedState at once, so later edits don't change the
		// saved state.
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.savePuzzle();
		return(ss);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// mChangePuzzle, set through setChangePuzzle, makes this restore skip the saved board
		// once. The flag is cleared after every restore.
		if ( !mChangePuzzle ) ss.restorePuzzle();
		mChangePuzzle = false;
		requestLayout();
	}
	
	// 盤面変更中であることを設定
	public void setChangePuzzle(boolean flg){
		mChangePuzzle = flg;
	}

	// 表示色変更
	public void setColorIdx(boolean flgLightColors, boolean flgTranslucent, boolean flgHandwrittenFont,
			boolean flgHandwrittenThinCode) {
		// Colours are read on every draw, but the font flags take effect only when updateMetrics
		// rebuilds the paints after a size change.
		mColorIdx = flgLightColors ? 1 : 0;
		mTranslucent = flgTranslucent;
		mHandwrittenFont = flgHandwrittenFont;
		mHandwrittenThinCode = flgHandwrittenThinCode;
	}
	
	public static class SavedState extends BaseSavedState {
		/**
		 * Flat row-major copies of both grids. Write and read order must match: the super state,
		 * 81 board ints, then 81 slash ints.
		 */
		private short[] mSavePuzzle = new short[SQUARE_NUM];
		private short[] mSaveSlash = new short[SQUARE_NUM];
		
		/**
		 * Used by CREATOR; it reads the shorts back from ints in the order writeToParcel wrote
		 * them.
		 */
		private SavedState(Parcel in) {
			super(in);
			for(int i = 0; i < SQUARE_NUM;i++) {
				mSavePuzzle[i] = (short)in.readInt();
			}
			for(int i = 0; i < SQUARE_NUM;i++) {
				mSaveSlash[i] = (short)in.readInt();
			}
		}
		
		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			for(int i = 0; i < SQUARE_NUM;i++) {
				out.writeInt(mSavePuzzle[i]);
			}
			for(int i = 0; i < SQUARE_NUM;i++) {
				out.writeInt(mSaveSlash[i]);
			}
		}

		/**
		 * Copies from the static grids, so it captures the board that all PuzzleViews share at
		 * save time.
		 */
		public void savePuzzle(){
			int idx = 0;
			for(int y= 0; y < 9; y++) {
				for(int x= 0; x < 9; x++) {
					mSavePuzzle[idx] = mPuzzle[y][x];
					mSaveSlash[idx++] = mSlash[y][x];
				}
			}
		}
		
		/**
		 * Writes straight into the static grids, which a PuzzleView constructor must already have
		 * allocated.
		 */
		public void restorePuzzle(){
			int idx = 0;
			for(int y= 0; y < 9; y++) {
				for(int x= 0; x < 9; x++) {
					mPuzzle[y][x] = mSavePuzzle[idx];
					mSlash[y][x] = mSaveSlash[idx++];
				}
			}
		}

		/**
		 * Parcelable requires this field to rebuild SavedState objects; newArray only sizes an
		 * array.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		}
	}
