/*
 * Feeds a SheetLayout hand-made MotionEvents straight into onInterceptTouchEvent and onTouchEvent,
 * with no window or looper, and checks whether the sheet takes the gesture and whether its onClose
 * callback runs. Drag lengths are taken from the sheet's own closeDistance and touchSlop fields,
 * so the tests follow those thresholds if they change.
 */
package frontier.sonostube.Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bottom sheet (e.g. a pick sheet) is dragged down to close; a short drag springs back. */
@RunWith(RobolectricTestRunner.class)
public class SheetLayoutTest {

    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    /**
     * Returns {intercepted, closed}. onTouchEvent gets the MOVE and UP only when the intercept
     * returned true, as a parent view group would route them; the flag lives in a one-element
     * array because the lambda can only capture an effectively final variable.
     */
    private static boolean[] drag(SheetLayout sheet, float distance) {
        boolean[] closed = {false};
        sheet.setOnClose(() -> closed[0] = true);
        sheet.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        boolean intercepted = sheet.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + distance));
        if (intercepted) {
            sheet.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + distance));
            sheet.onTouchEvent(event(MotionEvent.ACTION_UP, 100 + distance));
        }
        return new boolean[] {intercepted, closed[0]};
    }

    private static SheetLayout sheetWithList(Context context) {
        SheetLayout sheet = new SheetLayout(context, null);
        ScrollView list = new ScrollView(context);
        list.addView(new TextView(context));
        sheet.addView(list);
        return sheet;
    }

    @Test
    public void longDownwardDragClosesShortOneSpringsBack() {
        Context context = RuntimeEnvironment.getApplication();
        SheetLayout sheet = sheetWithList(context);
        // 50 px past closeDistance must close.
        boolean[] result = drag(sheet, sheet.closeDistance + 50);
        assertTrue(result[0]);
        assertTrue(result[1]);

        SheetLayout other = sheetWithList(context);
        // Just past touchSlop the sheet takes the drag, but it is far short of closeDistance, so
        // onClose must not run.
        result = drag(other, other.touchSlop + 5);
        assertTrue(result[0]);
        assertFalse(result[1]);
    }

    @Test
    public void dragInsideScrolledContentStaysWithTheList() {
        Context context = RuntimeEnvironment.getApplication();
        SheetLayout sheet = sheetWithList(context);
        // canScrollVertically(-1) is true, meaning the list can still scroll up; a downward drag
        // then belongs to the list, so the sheet must neither intercept nor move (translationY
        // stays 0).
        ScrollView list = new ScrollView(context) {
            @Override
            public boolean canScrollVertically(int direction) {
                return direction < 0;
            }
        };
        sheet.removeAllViews();
        sheet.addView(list);
        boolean[] result = drag(sheet, sheet.closeDistance + 50);
        assertFalse(result[0]);
        assertFalse(result[1]);
        assertEquals(0f, sheet.getTranslationY(), 0f);
    }
}
