/*
 * Tests multi-touch on a ten-second on-screen countdown. Each touch draws a circle view under
 * every active pointer and rebuilds those views on every move. Any moment with two or more circles
 * shown marks the test as passed, and lifting the last finger then ends it. The countdown ticks
 * once a second on the main-thread Handler, is removed in onPause and resumes in onResume.
 * finish() returns the outcome to the caller in the "TestResult" extra.
 */
package q.checkerv.Touch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import q.checkerv.R;

public class MulTouchActivity extends Activity
{
	private RelativeLayout m_mainLayout = null;
	
	/**
	 * Becomes true once two or more pointers were drawn at the same time, and never goes back to
	 * false.
	 */
	private boolean mOk = false;
	/**
	 * Net count of first-finger downs minus last-finger ups, so it is zero when no finger is on
	 * the screen.
	 */
	private int mCnt = 0;
	private int m_eventCnt = 0;
	private boolean mStart = false;
	private TextView mCntTxt;
	private int mCt = 10;
	private Handler myHandler = new Handler();
	
	private boolean mStop = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_mul_touch);
        m_mainLayout = findViewById(R.id.multitouch);
        mCntTxt = findViewById(R.id.txtCnt);

        m_eventCnt = 0;
        mCnt = 0;
        
        mStart = false;
        mStop = false;

        // Posted with no delay, so the first tick runs at once and shows 9.
        mCt = 10;
        mStart = true;
        if(myHandler != null){
        	myHandler.post(CountDown);
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{	
		// Stored before the start check, because drawBall uses it to create one node per pointer.
		m_eventCnt = event.getPointerCount();
		
		if(mStart == false) return false;
		
		// getAction() is not masked, so extra fingers going down or up give codes that match no
		// case here; those fingers are drawn by the ACTION_MOVE rebuild instead.
		switch(event.getAction())
		{
			//첫번째 터치가 발생 하는 경우
		    case MotionEvent.ACTION_DOWN:
		    	mCnt++;
		    	drawBall(event);
		    	// Each new first touch puts the countdown back to 10 seconds.
		    	mCt = 10;
		    	break;

		    // 드래그
		    case MotionEvent.ACTION_MOVE:
		    	moveBall(event);
		    	break;
		    	
		    // 마지막 터치가 떨어지는 경우
		    case MotionEvent.ACTION_UP:
		    	mCnt--;
		    	removeBall();
		    	// Passes as soon as the last finger lifts, if two fingers were seen at any point
		    	// while drawing.
		    	if(mOk == true && mCnt == 0) {
		    		finish();
		    	}
		    	break;

		    default:
		    	return false;
	   }
	   return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The countdown removed in onPause goes on from where it stopped.
		if(mStop && myHandler != null){
			myHandler.postDelayed(CountDown, 1000);
		}
		mStop = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mStop = true;
		if(myHandler != null){
			myHandler.removeCallbacks(CountDown);
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}	
	
	public void finish() 
	{
		if(myHandler != null){
			myHandler.removeCallbacks(CountDown);
		}
		Intent intent = new Intent();
		if(mOk == true && mCnt == 0){
			intent.putExtra("TestResult", true);
		}else{
			intent.putExtra("TestResult",false);
		}
		
		// Both outcomes return RESULT_OK; the "TestResult" extra carries pass or fail.
		setResult(RESULT_OK, intent);
		super.finish();
	}
	
	/**
	 * Each tick lowers mCt and shows it. It schedules itself again one second later while mCt is
	 * at least 1, and finishes the activity when mCt reaches 0.
	 */
	private Runnable CountDown = new Runnable() {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCt--;
					mCntTxt.setText(Integer.toString(mCt));
					if(mCt >= 1){
						if(myHandler != null){
							myHandler.postDelayed(CountDown, 1000);
						}
					}else{
						finish();
					}
				}
			});
		}
	};
	private ArrayList<EventNode> m_aEventNodes = new ArrayList<EventNode>();
	
	/**
	 * Snapshot of one pointer in a single MotionEvent, holding its position, its pressure and the
	 * circle view drawn for it.
	 */
	class EventNode
	{
		private int m_pointerId = -1;
		private int m_pointerIndex = -1;
		private float m_x = -1;
		private float m_y = -1;
		private float m_pressure = -1;
		private Ball m_ball = null;
		private int m_color = -1;
		private int m_vibrationInterval = 2;
		private int m_radius = 50;
		
		public EventNode(MotionEvent event, int actionIdx){
			m_pointerId = event.getPointerId(actionIdx);
			m_pointerIndex = event.findPointerIndex(m_pointerId);
			m_x = event.getX(m_pointerIndex);
			m_y = event.getY(m_pointerIndex);
			setPressure(event.getPressure(m_pointerIndex));
			// Pressure picks the circle size: below 0.1 gives radius 50, 0.1 up to 0.18 gives 60,
			// 0.18 up to 0.25 gives 70, and above 0.25 gives 100. Exactly 0.25 falls through to
			// 50. For example, a pressure of 0.2 draws radius 70.
			if(getPressure() < 0.1){
				m_vibrationInterval = 2;
				m_radius = 50;
			}else if(getPressure() >= 0.1 && getPressure() < 0.18){
				m_vibrationInterval = 3;
				m_radius = 60;
			}else if(getPressure() > 0.25){
				m_vibrationInterval = 6;
				m_radius = 100;
			}else if(getPressure() >= 0.18 && getPressure() < 0.25){
				m_vibrationInterval = 4;
				m_radius = 70;
			}else{
				m_vibrationInterval = 2;
				m_radius = 50;
			}
			// m_color is still -1 here, which as an ARGB int is opaque white.
			m_ball = new Ball(getApplicationContext(), getX(), getY(), m_radius, getColor());
		}
		
		public int getVibrationInterval(){
			return m_vibrationInterval;
		}
		
		public int getColor(){
			return m_color;
		}
		
		public void setColor(int color){
			m_color =  color;
		}
		
		public float getPressure(){
			return m_pressure;
		}
		
		public void setPressure(float pressure){
			m_pressure = pressure;
		}
		
		public int getPointerId(){
			return m_pointerId;
		}
		
		public int getPointerIndex(){
			return m_pointerIndex;
		}
		
		public float getX(){
			return m_x;
		}
		
		public float getY(){
			return m_y;
		}
		
		public Ball getBall(){
			return m_ball;
		}
		
		public void setInit(){
			m_pointerId = -1;
			m_pointerIndex = -1;
			m_x = -1;
			m_y = -1;
			m_pressure = -1;
			m_color = -1;
			m_ball = null;
		}
	}
	
	/**
	 * Clears the old circles, then adds one EventNode and circle view per pointer reported by the
	 * event.
	 */
	private void drawBall(MotionEvent event) {
		removeBall();
		for(int i=0; i<m_eventCnt; i++){
			EventNode eventNode = new EventNode(event, i);
			m_aEventNodes.add(eventNode);
			m_mainLayout.addView(eventNode.getBall());
		}
	}

	private void moveBall(MotionEvent event) {
		removeBall();
		drawBall(event);
	}
	
	private void removeBall() {
		int cnt = m_aEventNodes.size();
		// The pass flag is decided from how many circles were on screen just before they are
		// cleared.
		if(cnt >= 2) mOk = true;
		for(int i= 0; i<cnt; i++){
			// Removes the head element cnt times, which empties the list without index shifting.
			m_mainLayout.removeView(m_aEventNodes.get(0).getBall());
			m_aEventNodes.remove(0);
		}
	}
	
	/**
	 * Draws a filled circle at the given point on its own canvas.
	 */
	class Ball extends View {
		private Paint m_paint = new Paint(Paint.LINEAR_TEXT_FLAG);
		private int m_r;
		public float m_x;
		public float m_y;

		public Ball(Context context, float x, float y, int r, int color) {
			super(context);
			m_paint.setColor(color);
			m_x = x;
			m_y = y;
			m_r = r;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawCircle(m_x, m_y, m_r, m_paint);
			super.onDraw(canvas);
		}
	}
}
