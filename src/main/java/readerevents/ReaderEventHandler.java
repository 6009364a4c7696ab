package readerevents;

import android.util.Log;

import com.ralvavan.dp.reader.model.events.reader.PageChangedEvent;
import com.squareup.otto.Subscribe;

/**
 * Receives the reader's events from the application bus and logs the pages read.
 */
public class ReaderEventHandler {

    @Subscribe
    public void onPageChanged(PageChangedEvent event) {
        Log.d("EngineerBible", "reader page changed: " + event);
    }
}
