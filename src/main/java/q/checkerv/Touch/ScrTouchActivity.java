/*
 * Runs a timed touch-screen test in which a grid of cells fills the GridLayout, each touched cell
 * changes colour, and the activity ends by returning a TestResult extra. onCreate builds the cells
 * in row-major order, a global layout listener sizes them and records their hit rectangles, and
 * onTouchEvent matches touch points against those rectangles. A one-second countdown from 10 runs
 * on the main handler. It restarts whenever a new cell is touched, stops in onPause and resumes in
 * onResume. The activity finishes when the countdown reaches zero or when every cell has been
 * touched.
 */
package q.checkerv.Touch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import q.checkerv.R;
import android.widget.GridLayout;

public class ScrTouchActivity extends Activity {

    private static final String TAG = "ScrTouchActivity";
    private static final boolean DEBUG = false;

    private GridLayout myGridLayout;
    /**
     * Cells are stored row-major: the cell at row i, column j sits at i * col + j, so in a
     * 3-column grid row 1, column 2 is index 5.
     */
    private ScreenView[] myViews;
    /**
     * Number of cells created, row * col; the test is complete when mCurrIdx, the count of
     * distinct touched cells, reaches it.
     */
    private int mTotal = 0;
    private int mCurrIdx = 0;
    /**
     * Seconds left before the test ends; set back to 10 each time a new cell is touched.
     */
    private int mCnt = 10;
    private TextView mCntTxt;
    private boolean mStart = false;

    private Handler myHandler = new Handler();
    private boolean mStop = false;

    public ScrTouchActivity() {
    }

    /**
     * Each tick runs on the UI thread, lowers the counter and shows it, then either ends the test
     * at zero or schedules itself again one second later. Because onCreate posts it without delay,
     * the display drops from 10 to 9 at once and reaches 0 about nine seconds later.
     */
    private Runnable CountDown = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mCnt--;
                    mCntTxt.setText(Integer.toString(mCnt));
                    if (mCnt < 1)
                    {
                        setResultData();
                        finish();
                    }
                    else
                    {
                        if (myHandler != null)
                            myHandler.postDelayed(CountDown, 1000);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scr_touch);

        // Counters and flags are reset here so every creation of the activity starts a fresh test.
        mCurrIdx = 0;
        mTotal = 0;
        mCnt = 10;
        mStart = false;
        mStop = false;

        myGridLayout = findViewById(R.id.mygrid);
        mCntTxt = findViewById(R.id.txtCnt);

        int col = myGridLayout.getColumnCount();
        int row = myGridLayout.getRowCount();

        myViews = new ScreenView[row * col];
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                myViews[(i * col) + j] = new ScreenView(this, j, i);
                myGridLayout.addView(myViews[(i * col) + j]);
                mTotal++;
            }
        }

        // Cell sizes are only known after layout, so this listener divides the grid's width and
        // height by the column and row counts; it stays registered and repeats the work on every
        // later layout pass.
        myGridLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        int gridWidth = myGridLayout.getWidth();
                        int gridHeight = myGridLayout.getHeight();
                        int col = myGridLayout.getColumnCount();
                        int row = myGridLayout.getRowCount();
                        int width = (gridWidth / col);
                        int height = (gridHeight / row);

                        for (int i = 0; i < row; i++) {
                            for (int j = 0; j < col; j++) {
                                GridLayout.LayoutParams p = (GridLayout.LayoutParams) myViews[(i * col) + j].getLayoutParams();
                                // Subtracting 4 leaves room for the 2-pixel margin on each side: a
                                // 1080-pixel grid with 6 columns gives 180, so each cell is 176
                                // wide plus 4 of margin.
                                p.width = width - 4;
                                p.height = height - 4;
                                p.setMargins(2, 2, 2, 2);
                                myViews[(i * col) + j].setLayoutParams(p);

                                // The hit rectangle uses the cell's current left, top and width,
                                // with its height extended by 50 pixels.
                                myViews[(i * col) + j].setPos(myViews[(i * col) + j].getLeft(), myViews[(i * col) + j].getTop(),
                                        myViews[(i * col) + j].getWidth(), myViews[(i * col) + j].getHeight()+50);
                            }
                        }

                    }
                }
        );

        mCnt = 10;
        // onTouchEvent ignores every event until this flag is set.
        mStart = true;
        if (myHandler != null)
            myHandler.post(CountDown);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (!mStart)
            return false;

        // Raw coordinates are compared with each cell's stored rectangle; the first cell
        // containing the point is marked and redrawn, so one event counts at most one cell.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        int childCount = myGridLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ScreenView view = (ScreenView) myGridLayout.getChildAt(i);
            if (view.getRect().contains(x, y)) {
                synchronized (view) {
                    view.SetTouch();
                }

                view.performClick();
                view.invalidate();
                break;
            }
        }

        // Checked after every event: once every cell has been touched the result is set and the
        // activity ends without waiting for the countdown.
        if (mCurrIdx == mTotal) {
            setResultData();
            finish();
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The countdown removed in onPause goes on from where it stopped.
        if (mStop && myHandler != null)
            myHandler.postDelayed(CountDown, 1000);
        mStop = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells onResume that the countdown was removed and has to be posted again.
        mStop = true;
        if (myHandler != null)
            myHandler.removeCallbacks(CountDown);
    }

    @Override
    public void finish() {
        // Removing pending ticks stops the countdown from running, and from calling finish again,
        // once the activity is finishing.
        if (myHandler != null)
            myHandler.removeCallbacks(CountDown);
        super.finish();
    }

    public class ScreenView extends View {

        int idX = 0;
        int idY = 0;
        /**
         * Hit area filled by setPos from the layout listener; it stays empty, matching no touch,
         * until the first layout.
         */
        Rect myRect = new Rect();
        public boolean touchOn;

        public ScreenView(Context context) {
            super(context);

            init();
        }

        public ScreenView(Context ctx, int x, int y) {
            super(ctx);
            idX = x;
            idY = y;

            init();
        }

        public ScreenView(Context context, AttributeSet attr) {
            super(context, attr);
            init();
        }

        public ScreenView(Context context, AttributeSet attr, int defStyle) {
            super(context, attr, defStyle);
            init();
        }

        private void init() {
            touchOn = false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the size offered by the parent whatever the measure mode, so the width and
            // height set by the layout listener decide the cell size.
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        public void setPos(int x, int y, int w, int h) {
            myRect.left = x;
            myRect.top = y;
            myRect.right = myRect.left + w;
            myRect.bottom = myRect.top + h;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (touchOn)
                canvas.drawColor(0xFF3370D6);
            else
                canvas.drawColor(0xFFE4F3FF);
        }

        /**
         * Only the first touch of a cell counts: it raises the touched-cell count and restarts the
         * 10-second countdown, and later touches change nothing.
         */
        public void SetTouch() {
            if (!touchOn) {
                touchOn = true;
                mCurrIdx++;
                mCnt = 10;            // reset count
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        public Rect getRect() {
            return myRect;
        }

        public int getIdX() {
            return idX;
        }

        public int getIdY(){
            return idY;
        }

    }

    /**
     * Stores TestResult true only when every cell was touched. per = touched / (col * row) * 100
     * is computed in float, so 12 of 12 gives 100, while 11 of 12 gives 91.66, truncated to 91,
     * which reports false. RESULT_OK is returned either way.
     */
    private void setResultData()
    {
        int per = 0;
        float col = 0;
        float row = 0;
        if(myGridLayout != null) {
            col = myGridLayout.getColumnCount();
            row = myGridLayout.getRowCount();
        }
        per = (int)(mCurrIdx / (col * row) * 100);
        Intent i = new Intent();
        if (per == 100)
            i.putExtra("TestResult", true);
        else
            i.putExtra("TestResult", false);
        setResult(RESULT_OK, i);
    }

}
