/*
 * Clips ImageView drawing to a circle centered in the view on every draw. It rebuilds one reused
 * Path each time, so size changes are followed without allocating.
 */
package com.velsabex.c1952d.chery.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 用户头像，图片裁成圆形显示
 */
public class UserImageView extends ImageView {

    private final Path clipPath = new Path();

    public UserImageView(Context context) {
        super(context);
    }

    public UserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 以较短边为直径，圆心在控件中心
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Example: a 120x80 view gets radius 40 centered at (60,40).
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // save and restore keep the clip limited to this draw, so later drawing on the same canvas
        // is not clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
