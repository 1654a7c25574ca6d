/*
 * Supplies a grid with one cell per colour filter, pairing a display label with a preview drawable
 * stored at the same array index. getCount sizes the grid from the label array, and getView fills
 * a cell's image and text for each position. A cell layout is inflated only when no recycled view
 * is handed in. getItem and getItemId return fixed placeholder values, so callers can tell filters
 * apart only by position.
 */
package camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import camera.R;

public class FilterGridViewAdapter extends BaseAdapter {

    /**
     * Parallel to mFilterImageId: entry i here and there must describe the same filter, and both
     * arrays need equal length, because getCount reads only this one.
     */
    private String mFilterName[]={"Mono","Black Board","White Board","Negative","None","Sepia","Blue","Solarize","Posterize"};

    private int[] mFilterImageId ={R.drawable.filter_mono,
                                    R.drawable.filter_black_board,
                                    R.drawable.filter_white_board,
                                    R.drawable.filter_negative,
                                    R.drawable.filter_none,
                                    R.drawable.filter_sepia,
                                    R.drawable.filter_blue,
                                    R.drawable.filter_solarize,
                                    R.drawable.filter_posterize};

    private Context mContext;

    public FilterGridViewAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mFilterName.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // The grid passes back a previously returned cell when it can, so inflation happens only
        // for new cells; reused cells are fully overwritten below.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.grid_items_layout, null);
        }

        ImageView mImgFilter = convertView.findViewById(R.id.imgViewFilter);
        TextView mTextFilter = convertView.findViewById(R.id.tvFilter);

        // position runs from 0 to getCount() - 1, for example 0 to 8 for nine names, so both array
        // lookups stay in range while the arrays match in length.
        mImgFilter.setImageResource(mFilterImageId[position]);
        mTextFilter.setText(mFilterName[position]);

        return convertView;
    }
}
