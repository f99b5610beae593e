/*
 * Robolectric tests for the app's custom views, all built on a context themed with AppTheme so
 * custom and platform theme attributes resolve. SlidingPanel is checked for its duration attribute
 * and default, and for a parcel round trip of its saved state. AspectRatioImageView is checked for
 * a height derived from its locked width, and SelectiveDividerItemDecoration for per-row offsets
 * on a laid-out three-row list driven by the nested Holder and Adapter. DetachingRecyclerView is
 * checked for dropping its adapter when removed from its parent.
 */
package com.Music.CNCO.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * The theme wrapper lets obtainStyledAttributes resolve android:listDivider and the app's own
     * attributes; the bare application context might not carry AppTheme.
     */
    private final Context context = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Reports the per-row divider flag through DividerProvider, which the divider test relies on
     * to vary offsets by row.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
        final boolean divider;
        Holder(View view, boolean divider) { super(view); this.divider = divider; }
        @Override public boolean isDividerEnabled() { return divider; }
    }

    // Three rows; the last holder asks for no divider.
    static class Adapter extends RecyclerView.Adapter<Holder> {
        /**
         * View type 0 gives a holder with its divider on, and type 1 gives one with it off. The
         * fixed 100x50 size lets all three rows fit in the 1000-pixel list.
         */
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
            return new Holder(view, type == 0);
        }
        @Override public void onBindViewHolder(Holder holder, int position) { }
        @Override public int getItemViewType(int position) { return position == 2 ? 1 : 0; }
        @Override public int getItemCount() { return 3; }
    }

    @Test public void slidingPanelDurationAndSavedState() throws Exception {
        // duration is private, so it is read by reflection. The expected values are 500 from the
        // attribute and 300 when the attribute is absent.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.get(new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build())));
        assertEquals(300, duration.get(new SlidingPanel(context, Robolectric.buildAttributeSet().build())));

        // The parcel is written by hand as the superclass state followed by the visibility int, in
        // the order SavedState reads them. Reading, writing and reading again checks that its
        // write order matches its read order; setDataPosition(0) rewinds before each read.
        Parcel in = Parcel.obtain();
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(View.GONE);
        in.setDataPosition(0);
        Parcel out = Parcel.obtain();
        SlidingPanel.SavedState.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(View.GONE, SlidingPanel.SavedState.CREATOR.createFromParcel(out).visibility);
    }

    @Test public void aspectRatioImageViewHeightFollowsLockedWidth() {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectLock, "width").build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(150, 100);
        view.setImageDrawable(drawable);
        // The drawable is 150x100, a 3:2 ratio. With the width locked at exactly 300, the height
        // becomes 300*100/150 = 200, below the 1000 AT_MOST cap.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test public void dividerOffsetsPerPosition() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new Adapter());
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);
        // Null attributes leave the decoration on its theme defaults.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, RecyclerView.VERTICAL);
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        Drawable divider = a.getDrawable(0);
        a.recycle();
        int line = divider.getIntrinsicHeight();
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Row 0 gets no offset. Row 1 gets a top of divider height plus padding on both sides: a 2
        // px line and 16 px padding give 34. Row 2, whose holder turns the divider off, gets only
        // the bottom padding.
        Rect[] expected = {new Rect(), new Rect(0, line + 2 * pad, 0, 0), new Rect(0, 0, 0, pad)};
        // Checking the count first makes sure layout produced all three child views before offsets
        // are read; a fresh State is passed to each call.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            Rect rect = new Rect();
            decoration.getItemOffsets(rect, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals("position " + i, expected[i], rect);
        }
    }

    @Test public void detachingRecyclerViewDropsAdapter() {
        // A real activity window is needed so that adding and removing the list fires its attach
        // and detach callbacks.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        Adapter adapter = new Adapter();
        list.setAdapter(adapter);
        parent.addView(list);
        assertSame(adapter, list.getAdapter());
        parent.removeView(list);
        // The adapter survives attaching, and removing the view from its parent clears it to null.
        assertNull(list.getAdapter());
    }
}
