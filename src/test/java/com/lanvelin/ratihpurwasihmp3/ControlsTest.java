/*
 * Lays out real views under Robolectric to check two widgets. ColumnGridLayoutManager chooses its
 * span count from the view width, measured against ScreenUtils' grid width.
 * CustomCheckboxPreference lets its title run over any number of lines. The main looper is idled
 * after changing the views so that layout actually runs before anything is asserted.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void gridSpanCountFollowsViewWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        RecyclerView wide = new RecyclerView(activity);
        // Both managers are given 2 columns, and both RecyclerViews are 400 px high in a vertical
        // LinearLayout.
        wide.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        content.addView(wide, 1600, 400);
        RecyclerView reference = new RecyclerView(activity);
        reference.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        content.addView(reference, 1080, 400);
        activity.setContentView(content);
        // Idling the main looper runs measure and layout, so the widths and span counts are set.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1080, ScreenUtils.getGridWidth(activity));
        assertEquals(1600, wide.getWidth());
        // The test expects 3 columns at 1600 px against the 1080 px reference, and the given 2 at
        // exactly the reference width.
        assertEquals(3, ((ColumnGridLayoutManager) wide.getLayoutManager()).getSpanCount());
        assertEquals(2, ((ColumnGridLayoutManager) reference.getLayoutManager()).getSpanCount());

        // Attached again, it computes from the 2 columns it was given, not from its last count.
        content.removeView(wide);
        // Removing and re-adding the view attaches it again, which makes the manager compute its
        // span count anew.
        content.addView(wide, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ColumnGridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The preference theme overlay supplies the attributes the preference layout needs to
        // inflate.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // Inflating with a parent but without attaching gives the row its layout params, as a
        // RecyclerView would.
        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        TextView title = row.findViewById(android.R.id.title);
        assertEquals(preference.getTitle(), title.getText());
        // Integer.MAX_VALUE lines means the title has no line limit, so it wraps instead of being
        // cut off.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        // A row without a title view is bound without error.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
