/*
 * Stand-in for AvatarView of the avatar-view library (agency.tango.android), which no registry
 * here serves. It holds only the members that this app calls, written from the app's calls.
 */
package agency.tango.android.avatarview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the picture that PicassoLoader puts into it, or, while there is none, the first letter of
 * the name on a filled circle.
 */
public class AvatarView extends ImageView {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letter = "";

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(0xFF607D8B);
        letterPaint.setColor(Color.WHITE);
        letterPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Drops the current picture and shows the first letter of name until a picture is set.
     */
    public void showLetter(String name) {
        letter = name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
        setImageDrawable(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        letterPaint.setTextSize(radius);
        canvas.drawText(letter, cx, cy - (letterPaint.descent() + letterPaint.ascent()) / 2, letterPaint);
    }
}
