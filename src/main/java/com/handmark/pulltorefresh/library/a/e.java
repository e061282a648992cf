package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.m;
import com.handmark.pulltorefresh.library.u;

public class e extends d {

	private final Animation f;
	private final Matrix g;

	private float h;
	private float i;
	private final boolean j;

    public e(Context context, com.handmark.pulltorefresh.library.g mode, m scrollDirection,
    		TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
		
		// Styled attribute 15 selects the rotation mode used in a(float)
		j = attrs.getBoolean(15, true);
		
		b.setScaleType(ImageView.ScaleType.MATRIX);
		g = new Matrix();
		b.setImageMatrix(g);

		f = new RotateAnimation(0, 360 * 2, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		f.setInterpolator(a);
		f.setDuration(1200);
		f.setRepeatCount(Animation.INFINITE);
		f.setRepeatMode(Animation.RESTART);
	}

	@Override
	public void a(Drawable imageDrawable) {
		if (null != imageDrawable) {
			// Rotation pivot at the centre of the drawable
			h = Math.round(imageDrawable.getIntrinsicWidth() / 2f);
			i = Math.round(imageDrawable.getIntrinsicHeight() / 2f);
		}
	}

	@Override
	protected void a() {
	}

	@Override
	protected void c() {
	}

	@Override
	protected void b() {
		b.startAnimation(f);
	}

	@Override
	protected void d() {
		b.clearAnimation();
		e();
	}

	@Override
	protected int getDefaultDrawableResId() {
		return u.default_ptr_rotate;
	}

	@Override
	protected void a(float scaleOfLayout) {
		float angle;
		if (j) {
			angle = scaleOfLayout * 90f;
		} else {
			angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
		}

		g.setRotate(angle, h, i);
		b.setImageMatrix(g);
	}

	private void e() {
		if (null != g) {
			g.reset();
			b.setImageMatrix(g);
		}
	}
}
