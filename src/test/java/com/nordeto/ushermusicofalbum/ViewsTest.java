/*
 * Tests two custom views from the album screen under Robolectric. AspectRatioImageView is measured
 * directly with hand-made MeasureSpecs, using a ratioMode attribute and a drawable of known size,
 * and its measured width and height are compared with the aspect-ratio arithmetic.
 * DetachingRecyclerView is inflated from the album layout and put in an activity window, because
 * its adapter handling depends on being attached and detached.
 */
package com.nordeto.ushermusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Gives the view an intrinsic size without any bitmap; a plain ShapeDrawable has no size of
     * its own.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static AspectRatioImageView view(String mode) {
        // ratioMode is passed as a string, as it would be in XML; the 200x100 drawable sets a 2:1
        // ratio.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.ratioMode, mode).build());
        view.setImageDrawable(drawable(200, 100));
        return view;
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void heightFollowsWidthAndWidthFollowsHeight() {
        AspectRatioImageView byWidth = view("width");
        byWidth.setPadding(5, 10, 5, 10);
        // The 310 width minus 10 of horizontal padding leaves 300 for content. At 2:1 that is 150
        // high, and adding 20 of vertical padding gives 170, under the 1000 limit.
        measure(byWidth, 310, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(310, byWidth.getMeasuredWidth());
        assertEquals(150 + 20, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height");
        // An exact height of 300 with no padding gives 600 wide at 2:1, within the 1000 that
        // AT_MOST allows.
        measure(byHeight, 1000, MeasureSpec.AT_MOST, 300, MeasureSpec.EXACTLY);
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());
    }

    @Test
    public void coverOfTheAlbumLayoutFitsBothWaysAndItsReferenceOnlyShrinksIt() {
        ViewGroup root = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.album, null);
        AspectRatioImageView cover = root.findViewById(R.id.cover);
        // Swaps in a 1:2 portrait drawable, so the width becomes the half.
        cover.setImageDrawable(drawable(100, 200));

        // 40% of a 1000 pixel high root caps the height at 400: the smaller fit of 400x400
        root.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        measure(cover, 400, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        // In the 400x400 box a 1:2 image fits as 200 wide by 400 high.
        assertEquals(200, cover.getMeasuredWidth());
        assertEquals(400, cover.getMeasuredHeight());

        // 40% of 3000 is more than the parent allows, so only the parent's 400x1000 counts
        root.setLayoutParams(new ViewGroup.LayoutParams(400, 3000));
        measure(cover, 400, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        // In the 400x1000 box a width of 400 needs 800 high, which fits.
        assertEquals(400, cover.getMeasuredWidth());
        assertEquals(800, cover.getMeasuredHeight());

        // in a window with no ancestor of the reference id, there is no hint and the fit stays
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A view can't be added while it still has a parent, so the cover leaves the album root
        // first.
        root.removeView(cover);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(cover);
        measure(cover, 400, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        assertEquals(400, cover.getMeasuredWidth());
        assertEquals(800, cover.getMeasuredHeight());
    }

    @Test
    public void trackListLetsGoOfItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is placed in the activity's content so the list is attached; removing it
        // later detaches the list.
        View root = LayoutInflater.from(activity).inflate(R.layout.album, null);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(root);
        DetachingRecyclerView tracks = root.findViewById(R.id.tracks);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // Item views are empty; only the adapter reference is checked.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // A nonzero count, so the list holds a real adapter with items while attached.
                return 3;
            }
        };
        tracks.setAdapter(adapter);
        assertSame(adapter, tracks.getAdapter());

        // Removing the root detaches its whole subtree, including the list, which then drops its
        // adapter.
        content.removeView(root);
        assertNull(tracks.getAdapter());
    }
}
