/*
 * Checks FilterGridViewAdapter in a bare GridView. The adapter reports nine items and fills a cell
 * with a label and drawable for a position. When handed that cell back as convertView, it refills
 * the same view for another position instead of inflating a new one.
 */
package camera.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterGridViewAdapterTest {

    @Test
    public void givesNineFilterCellsAndReusesRecycledOne() {
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        FilterGridViewAdapter adapter = new FilterGridViewAdapter(RuntimeEnvironment.getApplication());
        grid.setAdapter(adapter);
        assertEquals(9, grid.getAdapter().getCount());

        // A null convertView makes the adapter build a fresh cell; position 4 is the None filter.
        View cell = adapter.getView(4, null, grid);
        assertEquals("None", ((TextView) cell.findViewById(R.id.tvFilter)).getText().toString());
        ImageView image = cell.findViewById(R.id.imgViewFilter);
        assertEquals(R.drawable.filter_none, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The same cell comes back, so the image reference taken earlier now shows position 8's
        // drawable.
        assertSame(cell, adapter.getView(8, cell, grid));
        assertEquals("Posterize", ((TextView) cell.findViewById(R.id.tvFilter)).getText().toString());
        assertEquals(R.drawable.filter_posterize, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
