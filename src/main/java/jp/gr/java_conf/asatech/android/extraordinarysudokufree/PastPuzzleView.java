/*
 * Draws a 9×9 board of a saved game, centered and kept square, for the history dialog. Callers set
 * colors and font with setColorIdx, then fill the grid with setPastPuzzle. setPastPuzzle loads a
 * flat 81-entry short array through SaveLoad, and setPuzzle copies it into rows. Each onDraw
 * recomputes size-dependent metrics and paints when the view size has changed, shades cells, then
 * draws grid lines and digits. Each grid short is either a value cell (bits 0x30 both set, digit
 * in the low four bits, bit 0x0800 choosing the thin paint) or a note cell whose candidate flags
 * are drawn as small digits.
 */
package jp.gr.java_conf.asatech.android.extraordinarysudokufree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import jp.gr.java_conf.asatech.android.extraordinarysudokufree.Solution.SaveLoad;

public class PastPuzzleView extends View {

    /**
     * Paint for thin digits. drawBackground also reuses it for fills and drawPuzzle for grid
     * lines, so each use sets its own style and color first.
     */
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private Typeface mTypeface;

    /**
     * The board side is rounded down to a multiple of 9, so every cell is the same whole number of
     * pixels.
     */
    private int mSaneWidth;
    private int mSaneHeight;
    private int mDeltaX;
    private int mDeltaY;
    /**
     * Pixel offsets that center the rounded-down board inside the view.
     */
    private int mOriginX;
    private int mOriginY;
    private int mMajorBorderWidth;
    private int mMinorBorderWidth;
    /**
     * Digit text size as a fraction of cell height.
     */
    private float mFontScale;
    private float mFontAdjuster;
    /**
     * Offsets from a cell's top-left corner to the centered text baseline. There is one X/Y pair
     * per paint: normal here, then bold (B) and small (S).
     */
    private float mCharOffsetX;
    private float mCharOffsetY;
    private float mCharOffsetBX;
    private float mCharOffsetBY;
    private float mCharOffsetSX;
    private float mCharOffsetSY;

    private String[] mDigitStrings;
    /**
     * Indexed by digit like mDigitStrings; it is used instead for thin value digits when
     * mHandwrittenThinCode is set.
     */
    private String[] mDigitStringsHandThin;
    private Path mFloatOnRight;
    private Path mFloatOnLeft;
    /**
     * 0 selects the dark scheme and 1 the light one; it indexes every CLR_ array below.
     */
    private int mColorIdx;
    private boolean mHandwrittenFont;
    private boolean mHandwrittenThinCode;

    private Paint mPaintB;
    private Paint mPaintS;
    private Typeface mTypefaceB;

    private float mPadDistX = 1.2f;  // pad-cell/cell-width
    private float mPadDistY = -0.8f;   // pad-cell/cell-height

    /**
     * In every color pair, element 0 belongs to the dark scheme and element 1 to the light scheme,
     * chosen by mColorIdx.
     */
    private final int[] CLR_BACKGROUND      = { Color.rgb(43,43,43),      Color.rgb(248,254,251)   };  // background
    private final int[] CLR_DIGIT           = { Color.rgb(0,255,127),     Color.rgb(0,128,128) };  // thin digit
    private final int[] CLR_DIGIT_B         = { Color.rgb(225,219,217),   Color.rgb(0,0,0)     };  // bold-font
    private final int[] CLR_DIGIT_S         = { Color.rgb(255,255,255),   Color.rgb(0,0,0)     };  // small digit
    private final int[] CLR_THIN_LINE       = { Color.rgb(255,255,255),   Color.rgb(0,0,0)     };  // thin fence
    private final int[] CLR_BOLD_LINE       = { Color.rgb(212,212,212),   Color.rgb(0,0,0)     };  // thick fence
    private final int[] CLR_QUEST           = { Color.rgb(60,68,83),      Color.rgb(220,220,220)   };  // question-mark square

    /**
     * Each view holds its own grid, reset to zeros by the constructor.
     */
    private short[][] mPuzzle;

    /**
     * Delegates with defStyle 0, so the theme's default style applies.
     */
    public PastPuzzleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PastPuzzleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.PuzzleView, defStyle, 0
        );

        // These read the PuzzleView styleable by index. When the attributes are absent, the major
        // border is 2 px and the minor border 0 px.
        mMajorBorderWidth = a.getDimensionPixelSize(1, 2);
        mMinorBorderWidth = a.getDimensionPixelSize(0, 0);
        a.recycle();
        mFontScale = 0.80f;
        mFontAdjuster = 0.00f;

        mDigitStrings = new String[] {"", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        mDigitStringsHandThin = new String[] {"", "\"", "#", "$", "%", "&", "'", "(", ")", "*"};

        mFloatOnRight = new Path();
        mFloatOnLeft  = new Path();

        // An all-zero grid takes the note branch with no flags set, so a board with no loaded
        // puzzle shows only empty lines.
        mPuzzle = new short[9][9];

        // This fills a sample board so the layout editor preview shows digits.
        if( isInEditMode() ) {
            mPuzzle = new short[][]{{ 49, 53, 0, 0, 0, 56, 0, 0, 54 }, { 57, 0, 0, 50, 0, 0, 51, 0, 0 }, { 0, 0, 54, 0, 57, 0, 0, 55, 0 }, { 52, 0, 0, 57, 0, 0, 49, 0, 0 }, { 0, 51, 0, 0, 0, 0, 0, 54, 0 }, { 0, 0, 55, 0, 0, 51, 0, 0, 56 }, { 0, 49, 0, 0, 56, 0, 53, 0, 0 }, { 0, 0, 56, 0, 0, 53, 0, 0, 55 }, { 51, 0, 0, 52, 0, 0, 0, 49, 50 }};
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Keep the view square unless a dimension is fixed
        if (w > h && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            // If the width spec is not EXACTLY, the wider side shrinks to the narrower, so an
            // 800×600 at-most spec measures 600×600.
            w = Math.max(h, getSuggestedMinimumWidth());
        }
        if (h > w && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            h = Math.max(w, getSuggestedMinimumHeight());
        }

        // Use these dimensions
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This must run first, because the paints and cell sizes stay unset until the first call.
        updateMetrics();
        // The background goes down before the grid lines and digits so they paint over the
        // shading.
        drawBackground(canvas);
        drawPuzzle(canvas);
    }

    private void updateMetrics() {

        // Everything below is cached by view size. The font choice from setColorIdx is therefore
        // read only when the size changes, such as the first draw after layout.
        if (mWidth == getWidth() && mHeight == getHeight()) return;

        mWidth = getWidth();
        mHeight = getHeight();

        // The largest border width is reserved, then the side is rounded down to a multiple of 9.
        // For 600×600 with a 2 px major border, v is 598, the side is 594, cells are 66 px and the
        // origin is 3,3.
        int v = Math.min(mWidth, mHeight) -
                (int) Math.ceil(Math.max(mMajorBorderWidth, mMinorBorderWidth));
        int w = mSaneWidth = v - (v % 9);
        int h = mSaneHeight = v - (v % 9);

        mOriginX = (mWidth - w) / 2;
        mOriginY = (mHeight - h) / 2;

        int dx = mDeltaX = (w / 9);
        int dy = mDeltaY = (h / 9);

        // The handwritten asset font is loaded again on every metrics recompute.
        if( mHandwrittenFont ) {
            mTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/handwritten_numerals.ttf");
        }else{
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
        // Small note digits share the handwritten face when that font is on, or use bold
        // otherwise.
        if( mHandwrittenFont ) {
            mPaintS.setTypeface(mTypeface);
        }else{
            mPaintS.setTypeface(mTypefaceB);
        }
        mPaintS.setTextAlign(Paint.Align.CENTER);

        mPaint.setTextSize(mFontScale * dy);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        mCharOffsetX = dx / 2.0f;
        // Font ascent is negative, so this baseline puts the midpoint between ascent and descent
        // at the cell's vertical center.
        mCharOffsetY = (dy - metrics.ascent - metrics.descent) / 2.0f + mFontAdjuster;

        mPaintB.setTextSize(mFontScale * dy);
        Paint.FontMetrics metricsB = mPaintB.getFontMetrics();
        mCharOffsetBX = dx / 2.0f;
        mCharOffsetBY = (dy - metricsB.ascent - metricsB.descent) / 2.0f + mFontAdjuster;

        if( mHandwrittenFont ) {
            // Note digits are 40% of the main size with the handwritten font and 35% with the
            // default one.
            mPaintS.setTextSize(mFontScale * dy * 40 / 100);
        }else{
            mPaintS.setTextSize(mFontScale * dy * 35 / 100);
        }
        Paint.FontMetrics metricsS = mPaintS.getFontMetrics();
        mCharOffsetSX = dx / 2.0f;
        mCharOffsetSY = (dy - metricsS.ascent - metricsS.descent) / 2.0f + mFontAdjuster;

        Path path = mFloatOnRight;
        path.rewind();
        path.moveTo(dx * 0.6f, dy * 0.5f);
        path.lineTo(dx * 2f, dy * 0.1f);
        path.lineTo(dx * 2f, dy * 0.9f);
        path.close();

        path = mFloatOnLeft;
        path.rewind();
        path.moveTo(dx * 0.4f, dy * 0.5f);
        path.lineTo(dx * -1f, dy * 0.9f);
        path.lineTo(dx * -1f, dy * 0.1f);
        path.close();

    }

    private void drawPuzzle(Canvas canvas) {
        final int w = mSaneWidth;       // == mSaneWidth
        final int h = mSaneHeight;      // == mSaneHeight
        final int ox = mOriginX;        // offset x for origin
        final int oy = mOriginY;        // offset y for origin
        final int dx = mDeltaX;         // delta x for one column
        final int dy = mDeltaY;         // delta y for one row
        // Note digits sit 30% of a cell from the center, so 66 px cells give 19 px steps.
        final int ddx = dx * 3 / 10;    // delta x for one sub column
        final int ddy = dy * 3 / 10;    // delta y for one sub row
        final float cx = mCharOffsetX;  // offset x for center thin digit
        final float cy = mCharOffsetY;  // offset y for center thin digit
        final float cBx = mCharOffsetBX; // offset x for thick bold digit
        final float cBy = mCharOffsetBY; // offset y for thick bold digit
        final float cSx = mCharOffsetSX;// offset x for small digit
        final float cSy = mCharOffsetSY;// offset y for small digit

        final Paint paint = mPaint;
        final Paint paintB = mPaintB;
        final Paint paintS = mPaintS;

        // draw borders...
        paint.setStyle(Paint.Style.STROKE);

        // draw thin lines
        paint.setColor(CLR_THIN_LINE[mColorIdx]);
        paint.setStrokeWidth(mMinorBorderWidth);
        for (int i = 1; i <= 8; ++i) {
            if (i % 3 == 0) {
                continue;
            }
            canvas.drawLine(dx * i + ox, oy + 0, dx * i + ox, oy + h, paint);
            canvas.drawLine(ox, dy * i + oy, ox + w, dy * i + oy, paint);
        }

        // draw bold lines
        paint.setColor(CLR_BOLD_LINE[mColorIdx]);
        paint.setStrokeWidth(mMajorBorderWidth);
        for (int i = 3; i <= 6; i += 3) {
            canvas.drawLine(dx * i + ox, oy + 0, dx * i + ox, oy + h, paint);
            canvas.drawLine(ox + 0, dy * i + oy, ox + w, dy * i + oy, paint);
        }

        // draw outer rect
        canvas.drawRect(ox, oy, ox + w, oy + h, paint);

        // draw digits
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CLR_DIGIT[mColorIdx]);
        paintB.setColor(CLR_DIGIT_B[mColorIdx]);
        paintS.setColor(CLR_DIGIT_S[mColorIdx]);

        for (int y = 0; y < 9; y++) {
            short[] pz = mPuzzle[y];
            for (int x = 0; x < 9; x++) {
            // A cell is a value only when both 0x10 and 0x20 are set. Any other pattern is read as
            // a set of note flags.
            if( (pz[x]&0x30) != 0x30 ) {    // sub text
                int tx = 0;
                int ty = 0;

                int note = pz[x];   // note bits are 0x0f00 and 0x001f
                // The bits are regrouped so that 0x0f00 becomes candidates 1–4 and 0x001f becomes
                // candidates 5–9. For example, 0x0101 gives note 0x11, which draws 1 and 5.
                note = ((note&(0x0001f))<<4)  +  ((note&(0x0f00))>>8);

                for( int i=0; i<9; i++ ) {
                    if( (note&0x0001) != 0 ) {
                        // Candidate i+1 goes to column i%3 and row i/3 of a 3×3 pattern around the
                        // center, so 1 is top-left, 5 is centered and 9 is bottom-right.
                        tx = ddx * ((i%3)-1);
                        ty = ddy * ((i/3)-1);
                        canvas.drawText(mDigitStrings[i+1], x * dx + ox + cSx + tx, y * dy + oy + cSy + ty, paintS);
                    }
                    note = note >> 1;
                }
            }else{  // value
                int digit = pz[x] & 0x000f; // low 4 bits are the digit value
                if( digit > 0 ) {
                    // Value cells with 0x0800 set use the thin paint; the rest use bold.
                    if( (pz[x]&0x0800) != 0 ) {

                        if( mHandwrittenThinCode )
                            canvas.drawText(mDigitStringsHandThin[digit], x * dx + ox + cx, y * dy + oy + cy, paint);
                        else
                            canvas.drawText(mDigitStrings[digit], x * dx + ox + cx, y * dy + oy + cy, paint);
                    }else{
                        canvas.drawText(mDigitStrings[digit], x * dx + ox + cBx, y * dy + oy + cBy, paintB);
                    }
                }
            }
            }
        }
    }

    private void drawBackground(final Canvas canvas) {
        final int ox = mOriginX;        // offset x for origin
        final int oy = mOriginY;        // offset y for origin
        final int dx = mDeltaX;         // delta x for one column
        final int dy = mDeltaY;         // delta y for one row

        final Paint paint = mPaint;
        final int[][] color = new int[9][9];

        paint.setStyle(Paint.Style.FILL);

        paint.setColor(CLR_BACKGROUND[mColorIdx]);
        canvas.drawRect(ox, oy, ox + dx * 9, oy + dy * 9, paint);

        for (int y = 0; y < 9; y++) {
            short[] pz = mPuzzle[y];
            for (int x = 0; x < 9; x++) {
                // Shading applies to value cells with 0x0800 clear, which are the cells drawPuzzle
                // draws with the bold paint.
                if( (pz[x]&0x0830) == 0x0030 ) {
                    color[y][x] = CLR_QUEST[mColorIdx]; // question mark square
                }
            }
        }

        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                // A 0 entry means unshaded; every CLR_QUEST entry is opaque, so it is never 0.
                if (color[y][x] != 0) {
                    paint.setColor(color[y][x]);
                    final int x0 = ox + dx * x;
                    final int y0 = oy + dy * y;
                    canvas.drawRect(x0, y0, x0 + dx, y0 + dy, paint);
                }
            }
        }
    }

    /**
     * The input must hold at least 81 entries in row-major order (row i, column j at i*9+j); a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void setPuzzle(short[] puzzle){
        for (int i = 0; i < 9 ; i++ ) {
            for (int j = 0; j < 9 ; j++) {
                short s = puzzle[ i * 9 + j ];
                // 0x2030 is a value cell with digit 0 and would be shaded. 0x2020 lacks the 0x10
                // bit, so it draws as an empty, unshaded note cell.
                if( s == 0x2030 ){
                    mPuzzle[i][j] = 0x2020;
                }else {
                    mPuzzle[i][j] = s;
                }
            }
        }
    }

    public void setPastPuzzle(int successCnt){
        SaveLoad sl = new SaveLoad(getContext());
        short[] puzzle = sl.loadFromPrivateFile(successCnt);
        // When nothing was loaded, the current grid is kept, which is all zeros on a fresh view.
        if( puzzle != null ) {
            setPuzzle(puzzle);
        }
    }

    public void setColorIdx(boolean flgLightColors, boolean flgHandwrittenFont, boolean flgHandwrittenThinCode){
        mColorIdx = (flgLightColors ? 1 : 0);
        mHandwrittenFont = flgHandwrittenFont;
        mHandwrittenThinCode = flgHandwrittenThinCode;
    }
}
