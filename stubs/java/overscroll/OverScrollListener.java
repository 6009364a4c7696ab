// Stand-in for the over-scroll decor library's update listener (its support-library version is
// not served).
package overscroll;

public interface OverScrollListener {
    void onOverScrollUpdate(OverScrollState overScroll, int state, float offset);
}
