/*
 * An image view that draws detected text boxes over its picture and lets the user toggle boxes in
 * and out of a selection by tapping or dragging across them. Box rects are in source-image pixels
 * and are divided by the integer scale both when drawn and when hit-tested. The selection list is
 * shared by reference with ScanMain.touchedRects, which is reassigned whenever a new list is made.
 * setBoxes must run before the view draws boxes or takes touches, since it creates the paint and
 * the selection list.
 */
package love.fastocr;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class BoxImageView extends ImageView {
	public BoxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BoxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BoxImageView(Context context) {
		super(context);
	}

	Paint paint;
	public ArrayList<Rect> boxRects;
	/**
	 * Integer divisor from image to view pixels; with scale 2, a box at left 400 is drawn and
	 * hit-tested at 200. Zero would throw ArithmeticException.
	 */
	int scale;
	Rect touchedBox;
	/**
	 * Remembers the box under the finger, so a drag within one box toggles it once and not on
	 * every MOVE event.
	 */
	Rect lastTouchedBox;
	public ArrayList<Rect> touchedRects;

	public void setBoxes(ArrayList<Rect> boxes, int scale) {
		this.boxRects = boxes;
		this.touchedRects = new ArrayList<Rect>();
		ScanMain.touchedRects = touchedRects;
		this.scale = scale;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				touchedBox = touchInWhichBox(event);
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (touchedBox != null) {
						if (touchedBox != lastTouchedBox) {
							// contains and remove use Rect.equals, so two boxes with equal
							// coordinates count as one selection.
							if (touchedRects.contains(touchedBox)) { // remove
								System.out.println("removing box");
								touchedRects.remove(touchedBox);
							} else { // add
								System.out.println("adding box");
								if (MUtil.isFreeApp(getContext())) {
									// Size above 3 means four are already selected, so in the free
									// build the fifth add shows the upgrade dialog.
									if (touchedRects.size() > 3) {
										Dialog d = MUtil
												.genPromoDia(
														getContext(),
														"Upgrade to the fullversion if you want to select more than 4 boxes!");
										d.show();
									} else {
										touchedRects.add(touchedBox);
									}
								} else {
									touchedRects.add(touchedBox);
								}
							}
							lastTouchedBox = touchedBox;

							ScanMain.touchedRects = touchedRects;
							invalidate();
						}
					} else {
						// Leaving every box clears the memory, so sliding back into the same box
						// toggles it again.
						lastTouchedBox = null;
					}
					break;
				case MotionEvent.ACTION_UP:
					touchedBox = null;
					lastTouchedBox = null;
					invalidate();
					break;
				}

				// Consuming every event keeps the MOVE and UP events coming to this listener.
				return true;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (boxRects == null)
			return;

		for (int i = 0; i < boxRects.size(); i++) {
			Rect rect = boxRects.get(i);

			// Selected boxes are filled with translucent blue; the others get a magenta outline.
			if (touchedRects.contains(rect)) {
				System.out.println("skipping rect");
				paint.setStyle(Paint.Style.FILL_AND_STROKE);

				paint.setARGB(128, 65, 105, 225);

				paint.setStrokeWidth(1);
				canvas.drawRect(rect.left / scale, rect.top / scale, rect.right
						/ scale, rect.bottom / scale, paint);
			} else {
				paint.setColor(Color.MAGENTA);
				paint.setAlpha(160);

				paint.setStyle(Paint.Style.STROKE);

				paint.setStrokeWidth(1);
				canvas.drawRect(rect.left / scale, rect.top / scale, rect.right
						/ scale, rect.bottom / scale, paint);
			}

		}
	}

	public Rect touchInWhichBox(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		Rect r = null;
		for (int i = 0; i < boxRects.size(); i++) {
			r = boxRects.get(i);
			int left = r.left / scale;
			int right = r.right / scale;
			int top = r.top / scale;
			int bottom = r.bottom / scale;

			// Strict bounds make a touch exactly on an edge miss; where boxes overlap, the first
			// in list order wins.
			if (x > left && x < right && y > top && y < bottom) {
				return r;
			}
		}
		return null;
	}

	public void selectAll() {
		// A fresh list replaces the old one, so ScanMain's reference is updated below.
		this.touchedRects = new ArrayList<Rect>();
		for (Rect r : boxRects) {
			touchedRects.add(r);
		}
		ScanMain.touchedRects = touchedRects;
		invalidate();
	}

	public void selectNone() {
		this.touchedRects = new ArrayList<Rect>();
		ScanMain.touchedRects = touchedRects;
		invalidate();
	}
}
