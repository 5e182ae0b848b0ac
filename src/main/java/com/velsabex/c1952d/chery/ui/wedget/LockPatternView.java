/*
 * Draws a 3x3 grid of circles and records the cells a finger passes through as an ordered pattern
 * of up to nine distinct cells. onTouchEvent drives the state. A press clears the old pattern and
 * starts a new one. Moves hit-test the finger against each circle and add new cells, filling in a
 * skipped middle cell on straight jumps. A release reports the pattern and a cancel clears it.
 * pattern and patternDrawLookup hold the same cells, one in order and one for quick membership
 * checks, and resetPattern and addCell keep them in step.
 */
package com.velsabex.c1952d.chery.ui.wedget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velsabex.c1952d.chery.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3手势密码图案。手指按下开始，划过的点依次加入图案，抬起时通过OnPatternListener给出完整图案；
 * 图案保留显示，直到clearPattern或下一次按下。
 */
public class LockPatternView extends View {

    /**
     * 图案中的一个点，row和column取0~2
     */
    public static class Cell {
        /**
         * Nine shared instances are built once and the constructor is private, so Cell.of returns
         * the same object for a given row and column, and reference comparison works without
         * overriding equals.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    CELLS[i][j] = new Cell(i, j);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            // A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * Callbacks run from onTouchEvent on the UI thread, and every pattern argument is a copy the
     * listener may keep.
     */
    public interface OnPatternListener {
        /** 开始一个新图案（按下并碰到第一个点） */
        void onPatternStart();

        /** 图案被取消 */
        void onPatternCleared();

        /** 加入了一个点 */
        void onPatternCellAdded(List<Cell> pattern);

        /** 手指抬起，图案完成 */
        void onPatternDetected(List<Cell> pattern);
    }

    /** aspect属性：square（默认，取宽高中较小者）、lock_width（高度跟宽度）、lock_height（宽度跟高度） */
    private static final String ASPECT_LOCK_WIDTH = "lock_width";
    private static final String ASPECT_LOCK_HEIGHT = "lock_height";

    private OnPatternListener onPatternListener;
    /**
     * Ordered cells of the current pattern; the capacity is 9 because each cell can appear only
     * once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    /**
     * patternDrawLookup[row][column] is true exactly when that cell is in pattern. It is used to
     * reject repeats and to draw the filled dots.
     */
    private final boolean[][] patternDrawLookup = new boolean[3][3];
    /**
     * True between a press and its release or cancel. While it is false, move events change
     * nothing and onDraw does not extend the line to the finger.
     */
    private boolean patternInProgress = false;
    /**
     * Last finger position, which is the loose end of the line while a pattern is in progress.
     */
    private float inProgressX = -1, inProgressY = -1;
    /**
     * Value of the aspect attribute, or null when not set, which onMeasure treats as square.
     */
    private String aspect;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path currentPath = new Path();

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // recycle returns the TypedArray to its pool, so it must come after the attribute is read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
        aspect = a.getString(R.styleable.LockPatternView_aspect);
        a.recycle();

        // Colors and stroke widths are fixed here; the line width is set later in onDraw from the
        // circle size.
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setColor(0xFFBBBBBB);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFF3C9BEF);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setColor(0xFF3C9BEF);
        // setAlpha must follow setColor, because setColor also replaces the alpha.
        pathPaint.setAlpha(160);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    /**
     * 清除当前图案
     */
    public void clearPattern() {
        resetPattern();
    }

    /**
     * 图案转字符串，每个点为一位数字 row*3+column，例如左上、正中、右下为"048"
     */
    public static String patternToString(List<Cell> pattern) {
        // Null and empty lists both give an empty string.
        if (pattern == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // Each cell index is 0 to 8, so every cell is one character and the string length
            // equals the pattern length.
            sb.append(cell.getRow() * 3 + cell.getColumn());
        }
        return sb.toString();
    }

    private void resetPattern() {
        pattern.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                patternDrawLookup[i][j] = false;
            }
        }
        patternInProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For the named modes one side keeps its measured size and the other is capped at the
        // smaller of the two; square gives both the smaller. Example with 800 by 600 offered:
        // square gives 600x600, lock_width gives 800x600 and lock_height gives 600x600.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (ASPECT_LOCK_WIDTH.equals(aspect)) {
            height = Math.min(width, height);
        } else if (ASPECT_LOCK_HEIGHT.equals(aspect)) {
            width = Math.min(width, height);
        } else {
            width = height = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    private float getSquareWidth() {
        // Each cell takes a third of the padded width; a width of 300 with no padding gives 100.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float getSquareHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float getCenterX(int column) {
        // Center of the column's third: column 2 with 100-pixel cells and no padding lies at 250.
        return getPaddingLeft() + (column + 0.5f) * getSquareWidth();
    }

    private float getCenterY(int row) {
        return getPaddingTop() + (row + 0.5f) * getSquareHeight();
    }

    /** 圆圈半径 */
    private float getRadius() {
        // Taking 0.35 of the smaller cell side leaves gaps between the circles. Example: 100-pixel
        // cells give radius 35, a filled dot of 14 and a line width of 10.5 in onDraw.
        return Math.min(getSquareWidth(), getSquareHeight()) * 0.35f;
    }

    /**
     * 坐标落在某个点的圆圈内时返回该点，否则返回null
     */
    private Cell checkForHit(float x, float y) {
        // Hit-testing uses the same radius as drawing, so only touches inside a visible circle
        // count. The circles do not overlap, so at most one cell matches.
        float radius = getRadius();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float dx = x - getCenterX(j);
                float dy = y - getCenterY(i);
                // Comparing squared distances avoids a square root.
                if (dx * dx + dy * dy <= radius * radius) {
                    return Cell.of(i, j);
                }
            }
        }
        return null;
    }

    /**
     * 检测并加入点；从一个点直接划到隔一个的点时（如0到2），中间未用过的点也加入
     */
    private void detectAndAddHit(float x, float y) {
        Cell cell = checkForHit(x, y);
        // Cells already used are ignored, so passing over one again adds nothing.
        if (cell == null || patternDrawLookup[cell.getRow()][cell.getColumn()]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // A middle cell exists only when neither step is 1, that is, when dRow and dColumn are
            // each 0 or ±2. Example: last (0,0) and hit (2,2) give dRow 2 and dColumn 2, so middle
            // (1,1) is added. Last (0,0) and hit (2,1) have dColumn 1, so no middle is added.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                // Halving ±2 gives ±1 and halving 0 gives 0, so the middle lies one step toward
                // the hit.
                Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                // A middle cell that is already used is skipped, so the jump passes over it.
                if (!patternDrawLookup[middle.getRow()][middle.getColumn()]) {
                    addCell(middle);
                }
            }
        }
        // Adding the middle cell before the hit keeps the list in drawing order.
        addCell(cell);
    }

    private void addCell(Cell cell) {
        patternDrawLookup[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (onPatternListener != null) {
            // A copy, so the listener can keep it while the pattern goes on changing.
            onPatternListener.onPatternCellAdded(new ArrayList<Cell>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view consumes no touches, so the events go to its parent.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                // resetPattern clears patternInProgress, so it has to be set again afterwards.
                patternInProgress = true;
                // 按下与移动相同：从空的图案开始
            case MotionEvent.ACTION_MOVE:
                if (patternInProgress) {
                    // onPatternStart fires while the list is empty and the finger hits a circle. A
                    // press that starts outside every circle therefore fires it on the first move
                    // that reaches one.
                    boolean wasEmpty = pattern.isEmpty();
                    if (wasEmpty && checkForHit(x, y) != null && onPatternListener != null) {
                        onPatternListener.onPatternStart();
                    }
                    detectAndAddHit(x, y);
                    inProgressX = x;
                    inProgressY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (patternInProgress) {
                    // The pattern stays on screen after release; only the line to the finger
                    // disappears.
                    patternInProgress = false;
                    // A release that never hit a circle reports nothing.
                    if (!pattern.isEmpty() && onPatternListener != null) {
                        onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (patternInProgress) {
                    // A cancel, for example when a parent takes over the gesture, clears the
                    // pattern and reports it as cleared.
                    resetPattern();
                    if (onPatternListener != null) {
                        onPatternListener.onPatternCleared();
                    }
                }
                return true;
        }
        // Actions not handled above, such as extra pointers, are not consumed.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getRadius();
        // 连线：经过的点依次相连，进行中时再连到手指位置
        if (!pattern.isEmpty()) {
            // The line width scales with the circle radius.
            pathPaint.setStrokeWidth(radius * 0.3f);
            currentPath.reset();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                float cx = getCenterX(cell.getColumn());
                float cy = getCenterY(cell.getRow());
                if (i == 0) {
                    currentPath.moveTo(cx, cy);
                } else {
                    currentPath.lineTo(cx, cy);
                }
            }
            // The line is extended to the finger only during a gesture.
            if (patternInProgress) {
                currentPath.lineTo(inProgressX, inProgressY);
            }
            // The line is drawn before the circles, so the circles and dots sit on top of it.
            canvas.drawPath(currentPath, pathPaint);
        }
        // 九个圆圈，选中的点画实心圆
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                float cx = getCenterX(j);
                float cy = getCenterY(i);
                canvas.drawCircle(cx, cy, radius, circlePaint);
                if (patternDrawLookup[i][j]) {
                    canvas.drawCircle(cx, cy, radius * 0.4f, dotPaint);
                }
            }
        }
    }
}
