/*
 * Stops time on screen in steps: a random draw picks a long or short stop, a shaking effect and a
 * rising figure play while the phone buzzes in a loop, and the end of the rise starts a countdown.
 * When the countdown reaches zero, a second three-second timer shows a closing image and then
 * broadcasts "TheWorld" and closes the activity. The field ran is read by both onCreate and
 * onAnimationEnd, so the figure and its reversed image always come from the same set. The back key
 * is swallowed, so only the timers end the screen.
 */
package in.norlaro.android.theworld;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * <p>
 * 時を止める画面Activity
 * </p>
 */
public class StopActivity extends Activity implements View.OnKeyListener, Animation.AnimationListener {

	int stopTime;
	ImageView imgG;
	ImageView imgEf;
	ImageView imgGR;
	ImageView imgLang;
	MyCountDownTimer cdt;
	MyCountDownTimer2 cdt2;
	TextView txtTimer;
	LinearLayout lytG;
	/**
	 * Drawn once in onCreate as 1 to 10; the value 1 picks the short stop and the second image
	 * set.
	 */
	int ran;
	private Vibrator vib;
	// 0→待ち時間、1→振動時間、2→待ち時間・・・
	private long[] pattern = { 50, 100 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 画面表示 */
		setContentView(R.layout.stop);
		/** 振動設定 */
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// 乱数を発生させる
		Random rand = new Random();
		// nextInt(10) gives 0 to 9, so ran is 1 to 10 and 1 comes up one time in ten.
		ran = rand.nextInt(10) + 1;

		/** 時間の設定 */
		// 乱数の結果が1だが、ここが世界ではない
		if (ran != 1) {
			// Milliseconds; 10000 starts the display at 10, while the short case of 3000 starts it
			// at 3.
			stopTime = 10000;
		} else {
			stopTime = 3000;
		}

		// タイマー
		cdt = new MyCountDownTimer(stopTime, 1000);
		txtTimer = (TextView) findViewById(R.id.txtTimer);
		txtTimer.setTypeface(Typeface.createFromAsset(getAssets(), "digital.ttf"));
		txtTimer.setText(String.valueOf(stopTime / 1000));

		// エフェクト
		imgEf = (ImageView) findViewById(R.id.imgEfct);
		imgEf.setVisibility(View.VISIBLE);
		Animation anime1 = AnimationUtils.loadAnimation(this, R.anim.alpha_shake);
		imgEf.setAnimation(anime1);

		// GAZOU
		if (ran != 1) {
			lytG = (LinearLayout) findViewById(R.id.lytGazouDio);
			imgG = (ImageView) findViewById(R.id.imgGazouDio);
		} else {
			lytG = (LinearLayout) findViewById(R.id.lytGazouJou);
			imgG = (ImageView) findViewById(R.id.imgGazouJou);
		}
		imgG.setVisibility(View.VISIBLE);
		Animation anime2 = AnimationUtils.loadAnimation(this, R.anim.up_down);
		// With this listener, onAnimationEnd swaps the images and starts the countdown once the
		// rise finishes.
		anime2.setAnimationListener(this);
		lytG.startAnimation(anime2);

		// Repeat index 0 loops the 50 ms pause and 100 ms buzz until vib.cancel() in
		// onAnimationEnd or onStop.
		vib.vibrate(pattern, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The rise does not run while the screen is hidden, so neither does its buzz.
		vib.cancel();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The figure shows until the rise ends.
		if (imgG.getVisibility() == View.VISIBLE) {
			vib.vibrate(pattern, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cdt.cancel();
		// cdt2 is created only when the first timer finishes, so it may still be null here.
		if (cdt2 != null) {
			cdt2.cancel();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.animation.Animation.AnimationListener#onAnimationEnd(android
	 * .view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation anime) {

		// Ends the looping buzz from onCreate before the single 50 ms pulse below.
		vib.cancel();

		// GAZOU
		if (ran != 1) {
			imgGR = (ImageView) findViewById(R.id.imgGDioReversal);
		} else {
			imgGR = (ImageView) findViewById(R.id.imgGJouReversal);
		}
		imgGR.setVisibility(View.VISIBLE);

		imgEf.setVisibility(View.GONE);
		imgG.setVisibility(View.GONE);

		txtTimer.setVisibility(View.VISIBLE);
		cdt.start();

		vib.vibrate(50);

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.animation.Animation.AnimationListener#onAnimationRepeat(android
	 * .view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.animation.Animation.AnimationListener#onAnimationStart(android
	 * .view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation) {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the back key, so the user stays until the second timer finishes
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		return false;
	}

	public class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows the remaining whole seconds, truncated: 9500 ms left gives 9. Because the stop
			// is at most 10 seconds, the % 60 never changes the value.
			txtTimer.setText(Long.toString((millisUntilFinished / 1000) % 60));

		}

		@Override
		public void onFinish() {
			txtTimer.setText("0");

			// Three seconds at one-second ticks give time for the pause and the closing image.
			cdt2 = new MyCountDownTimer2(3000, 1000);
			cdt2.start();

		}

	}

	public class MyCountDownTimer2 extends CountDownTimer {

		/**
		 * The first tick comes as soon as the timer starts and only sets this flag, so the closing
		 * image waits about one second.
		 */
		Boolean Flg = false;

		public MyCountDownTimer2(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// 1秒はさんでから処理実行
			if (Flg) {
				imgLang = (ImageView) findViewById(R.id.imgLang);
				imgLang.setVisibility(View.VISIBLE);
				txtTimer.setVisibility(View.GONE);
				vib.vibrate(50);
			} else {
				Flg = true;
			}

		}

		@Override
		public void onFinish() {
			// Notifies receivers of the action "TheWorld" that the stop is over, then closes this
			// screen.
			Intent widgetUpdate = new Intent("TheWorld");
			sendBroadcast(widgetUpdate);
			finish();
		}
	}

}
