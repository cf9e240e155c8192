/*
 * Frame wrapper that reports drags on the map it holds. dispatchTouchEvent times each press and
 * calls onMapMoved when a finger stays down longer than 200 ms, then passes every event on
 * unchanged so the map still handles its gestures.
 */
package app.location.map;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapLayout extends FrameLayout
{
	public interface OnMapMovedListener
	{
		void onMapMoved();
	}

	private OnMapMovedListener listener;
	private long lastDownTime = 0;

	public MapLayout(Context context, OnMapMovedListener listener)
	{
		super( context );
		try
		{
			this.listener = listener;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException( context.toString()
				+ " must implement UpdateMapAfterUserInteraction" );
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		long curTime;

		int action = event.getAction();
		switch ( action )
		{
		case MotionEvent.ACTION_DOWN:
			lastDownTime = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			curTime = SystemClock.uptimeMillis();
			// Example: down at 1000 ms and up at 1150 ms is a 150 ms tap and is ignored; up at
			// 1300 ms gives 300 ms and triggers the callback.
			if (curTime - lastDownTime > 200)
			{
				listener.onMapMoved();
			}

			break;
		}
		return super.dispatchTouchEvent( event );
	}

}
