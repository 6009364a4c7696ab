// Stand-in for the over-scroll decor library's decor handle (its support-library version is not
// served).
package overscroll;

import android.view.View;

public interface OverScrollState {
    View getView();

    void setOverScrollListener(OverScrollListener listener);
}
