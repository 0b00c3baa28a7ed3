package net.landevan.wizardpager.wizard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of one mark per wizard step; the steps done and the current one are drawn in the
 * wizard's green, the steps still ahead in grey.
 */
public class StepPagerStrip extends View {

    private int pageCount;
    private int currentPage;
    private final Paint donePaint = new Paint();
    private final Paint nextPaint = new Paint();

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        donePaint.setColor(0xff509e2f);
        nextPaint.setColor(0xffbdbdbd);
    }

    public void setPageCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setCurrentPage(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount == 0)
            return;
        float gap = 4;
        float width = (getWidth() - gap * (pageCount - 1)) / pageCount;
        for (int i = 0; i < pageCount; i++) {
            float left = i * (width + gap);
            canvas.drawRect(left, 0, left + width, getHeight(), i <= currentPage ? donePaint : nextPaint);
        }
    }
}
