package jp.gr.java_conf.asatech.android.extraordinarysudokufree.GifAnimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Shows a GIF decoded on a worker thread, or a still image when GIF decoding fails; the view's
 * size is set from the decoded image once decoding ends.
 */
public class GifView extends View {
    private GifDecoder decoder;
    private long time;
    private int index;
    private boolean decoding = false;
    private Handler handler = new Handler();

    // Gif image name
    private String filePath;
    // Gif resource ID
    private int resId;

    // the animation is run once only or cyclically
    private int mLoopCount;
    // the animation effect is scaled or not
    private boolean mResize = false;
    // the thread to decode the Gif input stream
    private Thread mThread;
    // original Gif size
    private int width;
    private int height;
    // the fixed size in pixel or 0 that keeps the original ratio
    private int mPxWidth;
    private int mPxHeight;
    // the still image
    private Bitmap mBitmap;

    // Constructor
    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call opens a new stream, so the still-image fallback reads from the start again. A set
     * filePath is tried first; resId is used only when that file cannot be opened and resId > 0.
     * Returns null when neither source works.
     */
    private InputStream getInputStream() {
        InputStream iss = null;
        if (filePath != null) {
            try {
                iss = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {}
        }
        if ((iss == null) && (resId > 0)) {
            iss = getContext().getResources().openRawResource(resId);
        }
        return iss;
    }

    /**
     * start to decode the Gif image with the facility of JAK Gif decoder by the path
     *
     * @param filePath The file path of GIF image.
     */
    @SuppressWarnings("unused")
    public void setGif(String filePath) {
        this.filePath = filePath;
        this.mPxWidth = 0;
        this.mPxHeight = 0;
        this.mResize = false;
        decode();
    }

    /**
     * start to decode the Gif image with the facility of JAK Gif decoder by the resource ID
     *
     * @param resId The resource ID of GIF image.
     */
    @SuppressWarnings("unused")
    public void setGif(int resId) {
        this.resId = resId;
        this.mPxWidth = 0;
        this.mPxHeight = 0;
        this.mResize = false;
        decode();
    }

    /**
     * start to decode the Gif image with the facility of JAK Gif decoder by the resource ID and adjusted size in pixel
     *
     * @param resId  The resource ID of Gif image.
     * @param dpWidth  The fixed width of the scaled Gif image in dp or 0 to keep the ratio
     * @param dpHeight The fixed height of the scaled Gif image in dp or 0 to keep the ratio
     */
    @SuppressWarnings("unused")
    public void setGif (int resId, int dpWidth, int dpHeight) {
        this.resId = resId;
        // Values of 0 or below are kept as they are, because a negative value picks which side the
        // other size applies to during decoding.
        if (dpWidth <= 0) {
            this.mPxWidth = dpWidth;
        } else {
            // Converts dp to pixels and truncates, e.g. 100 dp at density 1.5 gives 150 px.
            this.mPxWidth  = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dpWidth,
                    getResources().getDisplayMetrics());
        }
        if (dpHeight <= 0) {
            this.mPxHeight = dpHeight;
        } else {
            this.mPxHeight = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dpHeight,
                    getResources().getDisplayMetrics());
        }
        mResize = (mPxWidth > 0) || (mPxHeight > 0);
        decode();
    }

    /**
     * start to decode the Gif image with the facility of JAK Gif decoder or Android BitmapFactory
     */
    private void decode() {
        // Clearing the old image first, and setting decoding, makes onDraw draw nothing and keep
        // invalidating until the worker ends.
        release();
        decoding = true;
        index = 0;
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    GifDecoder gifDecoder = new GifDecoder();
                    gifDecoder.read(getInputStream());
                    width = gifDecoder.width;
                    height = gifDecoder.height;
                    // get the number loopCount and check its validity
                    mLoopCount = gifDecoder.getLoopCount();
                    // onDraw stops the animation when the count reaches 0 and decrements only
                    // positive counts, so -1 repeats without end.
                    if (mLoopCount == 0) mLoopCount = -1;
                    // A zero side sends a GIF that did not decode to the still-image path, and
                    // keeps it out of the ratio divisions below.
                    if ((width == 0) || (height == 0)) {
                        throw new Exception();
                    }
                    // check the validity of the specified size and cancel it if out of scope
                    if (mPxWidth < 0) {
                        if (width > height) {
                            mPxWidth = mPxHeight;
                            mPxHeight = 0;
                        } else {
                            mPxWidth = 0;
                        }
                    } else if (mPxHeight < 0) {
                        if (height < width) {
                            mPxHeight = mPxWidth;
                            mPxWidth = 0;
                        } else {
                            mPxHeight = 0;
                        }
                    }
                    // The decoder is published only after its checks pass, so onDraw never
                    // animates a rejected one; time marks when the first frame starts.
                    decoder = gifDecoder;
                    time = System.currentTimeMillis();
                    return;
                } catch (Throwable e) {
                    try (InputStream is = getInputStream()) {
                        // if the file is formatted with not GIF but PNG or JPG,
                        // decode it as a still image with BitmapFactory.decodeStream()
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        mBitmap = bitmap;
                    } catch (Exception e1) {
                        // nothing decoded, so there is no size to scale from and the view gets 0x0
                        mResize = false;
                    }
                } finally {
                    // Layout parameters are set on the UI thread through the handler. This runs
                    // after both the GIF and the still-image paths.
                    handler.post(new Runnable() {
                        public void run() {
                            // set the layout parameters
                            if (mResize){
                                if (mPxWidth <= 0) {
                                    // Keeps the aspect ratio, e.g. a 200x100 image with height 50
                                    // px gets width 100 px.
                                    mPxWidth = (width*mPxHeight)/height;
                                } else if (mPxHeight <= 0) {
                                    mPxHeight = (height*mPxWidth)/width;
                                }
                                setLayoutParams(new RelativeLayout.LayoutParams(mPxWidth, mPxHeight));
                            } else {
                                setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                            }
                        }
                    });
                    // postInvalidate is used because this runs on the worker thread.
                    postInvalidate();
                    decoding = false;
                }
            }
        };
        mThread.start();
    }

    /**
     * release the resources of GifDecoder or still image
     */
    public void release() {
        decoder = null;
        mBitmap = null;
    }

    /**
     * override method onDraw() to draw the Gif image
     *
     * @param canvas The Canvas object to draw on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while decoding; invalidate keeps onDraw running until the worker clears
        // the flag.
        if (decoding) {
            invalidate();
        }
        else if (mBitmap != null) {
            if (mResize) {
                // resize the whole GIF image
                Rect rSrc = new Rect(0, 0, width, height);
                Rect rDst = new Rect(0, 0, mPxWidth, mPxHeight);
                canvas.drawBitmap(mBitmap, rSrc, rDst, null);
            } else {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }
        }
        else if (decoder != null) {
            long now = System.currentTimeMillis();
            // time advances by the frame delay instead of jumping to now, so frame timing does not
            // drift. At most one frame advances per draw. Example: time 1000, delay 100, now 1150
            // gives time 1100 and the next frame.
            if (time + decoder.getDelay(index) < now) {
                time += decoder.getDelay(index);
                index += 1;
                if (index >= decoder.getFrameCount()) {
                    if (mLoopCount > 0) --mLoopCount;
                    // When the last loop ends, the index stays on the final frame and the check
                    // below stops the redraws.
                    if (mLoopCount == 0) {
                        index--;
                    } else {
                        index = 0;
                    }
                }
            }
            Bitmap bitmap = decoder.getFrame(index);
            if (bitmap != null) {
                if (mResize) {
                    // resize the whole GIF image
                    Rect rSrc = new Rect(0, 0, width, height);
                    Rect rDst = new Rect(0, 0, mPxWidth, mPxHeight);
                    canvas.drawBitmap(bitmap, rSrc, rDst, null);
                } else {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
            }
            if (mLoopCount != 0) invalidate();
        }
    }

    /**
     * stop the thread to decode of the Gif stream
     */
    public void stop() {
        if (mThread != null) {
            // A zero count ends the invalidate chain in onDraw after its next draw.
            mLoopCount = 0;
            mThread.interrupt();
            mThread = null;
        }
    }
}
