/*
 * Inflates one of three pager page layouts, chosen by the POSITION argument.
 */
package mellevel.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mellevel.app.R;

public class PlaceholderFragment extends Fragment {

    int pageCount=3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int position = getArguments().getInt("POSITION");

        // 0 and 1 select the first two layouts and any other value selects the third, so 5 shows
        // pager_item_three; a missing POSITION reads as 0.
        int resourceId = position == 0 ? R.layout.pager_item_one : position
                == 1 ? R.layout.pager_item_two : R.layout.pager_item_three;

        return inflater.inflate(resourceId, container, false);
    }

}
