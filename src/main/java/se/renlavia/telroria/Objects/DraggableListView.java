package se.renlavia.telroria.Objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged onto each other in edit mode: pressing a row and letting
 * go over another hands both positions to the drop listener. Out of edit mode it is a plain list.
 */
public class DraggableListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public boolean isInEditMode = false;
	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isInEditMode || dropListener == null) {
			return super.onTouchEvent(ev);
		}
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragFrom = position;
			break;
		case MotionEvent.ACTION_UP:
			if (dragFrom != INVALID_POSITION && position != INVALID_POSITION && dragFrom != position) {
				dropListener.drop(dragFrom, position);
			}
			dragFrom = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragFrom = INVALID_POSITION;
			break;
		}
		return true;
	}
}
