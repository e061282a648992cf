package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Orientation;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class e extends LoadingLayout {

	private final Animation f;
	private final Matrix g;

	private float h;
	private float i;
	private final boolean j;

    public e(Context context, Mode mode, Orientation scrollDirection,
    		TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);
		
		// ptrRotateDrawableWhilePulling selects the rotation mode used in onPullImpl
		j = attrs.getBoolean(R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling, true);
		
		mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
		g = new Matrix();
		mHeaderImage.setImageMatrix(g);

		f = new RotateAnimation(0, 360 * 2, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		f.setInterpolator(new LinearInterpolator());
		f.setDuration(1200);
		f.setRepeatCount(Animation.INFINITE);
		f.setRepeatMode(Animation.RESTART);
	}

	@Override
	protected void onLoadingDrawableSet(Drawable imageDrawable) {
		if (null != imageDrawable) {
			// Rotation pivot at the centre of the drawable
			h = Math.round(imageDrawable.getIntrinsicWidth() / 2f);
			i = Math.round(imageDrawable.getIntrinsicHeight() / 2f);
		}
	}

	@Override
	protected void pullToRefreshImpl() {
	}

	@Override
	protected void releaseToRefreshImpl() {
	}

	@Override
	protected void refreshingImpl() {
		mHeaderImage.startAnimation(f);
	}

	@Override
	protected void resetImpl() {
		mHeaderImage.clearAnimation();
		e();
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.default_ptr_rotate;
	}

	@Override
	protected void onPullImpl(float scaleOfLayout) {
		float angle;
		if (j) {
			angle = scaleOfLayout * 90f;
		} else {
			angle = Math.max(0f, Math.min(180f, scaleOfLayout * 360f - 180f));
		}

		g.setRotate(angle, h, i);
		mHeaderImage.setImageMatrix(g);
	}

	private void e() {
		if (null != g) {
			g.reset();
			mHeaderImage.setImageMatrix(g);
		}
	}
}
