package util;

import android.view.View;

public class Events {

    /**
     * Receives the adapter position of the tapped item and the item's view.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
}
