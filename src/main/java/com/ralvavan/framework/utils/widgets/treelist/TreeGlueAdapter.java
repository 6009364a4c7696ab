/*
 * Flattens a tree of ITreeAdapter levels into one run of list positions. Each Node holds an
 * inclusive range of flat positions covering one level's rows plus any expanded descendants. A
 * child's range starts one row after its group row. A position is resolved by finding the
 * innermost node that contains it and subtracting the rows of nested nodes before it. Expanding or
 * collapsing shifts the ranges and _virtualSize, then notifies observers.
 */
package com.ralvavan.framework.utils.widgets.treelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeGlueAdapter extends BaseAdapter implements TreeListViewListener {

    /**
     * The root comes first, then each child node is appended when its group expands, so
     * descendants always follow their ancestors.
     */
    protected List<Node> _currentStructure = new ArrayList<Node>();

    protected int _virtualSize;

    protected ITreeAdapter _root;

    // Constructors
    public TreeGlueAdapter(ITreeAdapter treeAdapter) {
        _root = treeAdapter;
        _currentStructure.add(new Node(0, treeAdapter.getCount() - 1, treeAdapter));
        _virtualSize = treeAdapter.getCount();
    }

    protected Node getChildrenNode(int groupPosition) {

        for (Node n : _currentStructure) {
            // A node that starts right after the row holds that row's children.
            if ((n._left - 1) == groupPosition)
                return n;
        }

        return null;
    }

    //
    // Adapter overrides
    //

    @Override
    public int getCount() {
        return _virtualSize;
    }

    @Override
    public Object getItem(int position) {

        Node n = getNodeForPosition(position);
        int positionInAdapter = getPositionInNode(n, position);

        return n._adapter.getItem(positionInAdapter);
    }

    @Override
    public long getItemId(int position) {

        Node n = getNodeForPosition(position);
        int positionInAdapter = getPositionInNode(n, position);

        return n._adapter.getItemId(positionInAdapter);
    }


    /**
     * Delegates to the adapter of the node holding the given position.
     *
     * @param globalPosition
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int globalPosition, View convertView, ViewGroup parent) {

        Node n = getNodeForPosition(globalPosition);
        int positionInAdapter = getPositionInNode(n, globalPosition);

        return n._adapter.getView(globalPosition, positionInAdapter, convertView, parent);
    }

    //
    // Glue magic
    //
    protected Node getNodeForPosition(int position) {

        Node n = null;
        for (Node x : _currentStructure) {
            // Nested ranges lie inside their ancestors' ranges and come later in the list, so the
            // last match is the innermost node. The result is null if no node contains the
            // position.
            if (x._left <= position && x._right >= position) {
                n = x;
            }
        }
        return n;
    }

    protected int getPositionInNode(Node n, int position) {

        // If the range is exactly as long as this level's own items, nothing inside it is
        // expanded.
        if ((n._right - n._left) == (n._adapter.getCount() - 1))
            return position - n._left; // no child node displayed
        else {

            int offset = 0;
            for (Node x : _currentStructure) {

                // For example, a 5-item root expanded at row 1 by 3 children spans 0..7, with a
                // child node at 2..4. Position 6 falls in the root, and the child lies wholly
                // before it and adds 3, so the result is 6 - 0 - 3 = root item 3. Each nested node
                // adds only its own item count because its descendants are counted separately.
                if (x._left >= n._left && x._right <= n._right) {
                    // in the same root, so can hit :
                    // a smaller section
                    // a bigger section

                    if (x._left < position && x._right < position) {
                        offset += x._adapter.getCount();
                    }
                    // relative to root
                    // if child closed => 1 item
                    // if child open => number of item opened

                }
            }

            return position - n._left - offset;
        }

    }

    //
    // - Listener
    //
    @Override
    public void onGroupCollapsed(int groupPosition) {

        // Find proper node
        Node toCollapse = getChildrenNode(groupPosition);
        if (toCollapse == null)
            return; // sanity check

        // Prune tree structure
        int gap = (toCollapse._right - toCollapse._left) + 1;

        // The gap spans the children and every expanded descendant within them, all of which are
        // removed here.
        Iterator<Node> it = _currentStructure.iterator();
        while (it.hasNext()) {

            Node n = it.next();

            if (n._left >= toCollapse._left && n._right <= toCollapse._right) {
                it.remove(); // remove children
            }

        }
        // Update nodes
        for (Node n : _currentStructure) {

            // Rows after the group move up, and ranges ending at or after it, including ancestors,
            // shrink. In the example, collapsing row 1 removes node 2..4, a gap of 3, and the root
            // returns from 0..7 to 0..4.
            if (n._left > groupPosition) {
                n._left -= gap;
            }
            if (n._right >= groupPosition) {
                n._right -= gap;
            }

        }
        _virtualSize -= gap;
        this.notifyDataSetChanged();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

        // Retrieve node bound by this position
        Node prune = getNodeForPosition(groupPosition);

        if (prune == null)
            return; // Sanity Check

        int relativePosition = getPositionInNode(prune, groupPosition);
        ITreeAdapter expand = prune._adapter.getChildAdapter(relativePosition);

        // A null or empty child adapter leaves the structure unchanged.
        if (expand != null && expand.getCount() > 0) {


            if (this.isExpanded(groupPosition)) { // Check if already expanded
                return;
            }

            // Adjust nodes
            for (Node n : _currentStructure) {

                // Later rows move down by the child count, and ranges containing the group grow to
                // cover the new rows.
                if (n._left > groupPosition) {
                    n._left = n._left + expand.getCount();
                }
                if (n._right >= groupPosition) {
                    n._right = n._right + expand.getCount();
                }

            }

            // Add children to last, we don't have to performs any order
            _currentStructure.add(new Node(groupPosition + 1, groupPosition + expand.getCount(), expand));

            // Update total count
            _virtualSize = _virtualSize + expand.getCount();
            this.notifyDataSetChanged();
        }


    }

    public boolean isExpanded(int groupPosition) {

        for (Node n : _currentStructure) {
            if ((n._left - 1) == groupPosition)
                return true;
        }
        return false;
    }

    //
    // - Nested classes
    //
    static class Node {
        /**
         * Inclusive flat bounds, which also cover expanded descendants.
         */
        int _left;

        int _right;

        ITreeAdapter _adapter;

        Node(int left, int right, ITreeAdapter adapter) {
            _left = left;
            _right = right;
            _adapter = adapter;
        }
    }
}
