/*
 * Represents a selected text range as a start and an end character index plus its text. The
 * three-argument constructor puts the indexes in ascending order, but the setters store values as
 * given, so the absolute getters and contains stay correct even after setEndIndex puts end before
 * start. _initValue keeps the start from construction, or the first start set while it held a
 * negative value, until reset.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.selection;

public class ZalteroTextExcerpt implements TextExcerpt {

    private boolean _forward;
    private int _startIndex;
    private int _endIndex;
    private String _value;
    private int _initValue[];

    public ZalteroTextExcerpt() {
        this._forward = true;
        this._startIndex = -1;
        this._endIndex = -1;
        this._initValue = new int[] { -1, -1 };
    }

    public ZalteroTextExcerpt(int startIndex, int endIndex, String value) {
        this._forward = true;
        _startIndex = startIndex;
        _endIndex = endIndex;
        _value = value;
        assertValidOrder();
        _initValue = new int[] { _startIndex, _endIndex };
    }

    private void assertValidOrder() {
        // Swaps when the indexes are out of order or end is -1: (5, 2) becomes (2, 5), and (3, -1)
        // becomes (-1, 3), which isValid then rejects.
        if (_endIndex < _startIndex || _endIndex == -1) {
            int dummy = _endIndex;
            _endIndex = _startIndex;
            _startIndex = dummy;
        }
    }

    /**
     * This excerpt contains <code>index</code>,
     * in counting from <code>start</code> to <code>end</code>
     * 
     * (start to end, regardless of the order) 
     * @param index
     * @return true if <code>index</code> is contained by this
     */
    public boolean contains(int index) {
        // Inclusive at both ends of the sorted bounds: with start 8 and end 3, contains(3),
        // contains(5) and contains(8) are all true.
        return (index >= this.getAbsoluteStartIndex() && index <= this.getAbsoluteEndIndex());
    }

    @Override
    public TextExcerpt copy() {
        return this.copy(new ZalteroTextExcerpt());
    }

    @Override
    public TextExcerpt copy(TextExcerpt excerpt) {
        if (excerpt == null) {
            excerpt = new ZalteroTextExcerpt();
        }
        // setStartIndex on the target also records its initial start if that was still negative;
        // _forward is not copied.
        excerpt.setStartIndex(_startIndex);
        excerpt.setEndIndex(_endIndex);
        excerpt.setExcerpt(_value);
        return excerpt;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ZalteroTextExcerpt)) {
            return false;
        }

        // Length is derived from the two indexes, so equality rests on start and end alone; the
        // text and the direction are not compared, which matches hashCode.
        ZalteroTextExcerpt rhs = (ZalteroTextExcerpt) o;

        // compare length and indexes
        if (rhs.getLength() != this.getLength()) {
            return false;
        }

        if (rhs.getEndIndex() != this.getEndIndex()) {
            return false;
        }

        if (rhs.getStartIndex() != this.getStartIndex()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 31 * this.getStartIndex() + this.getEndIndex();
    }

    @Override
    public int getAbsoluteEndIndex() {
        return (_startIndex < _endIndex) ? _endIndex : _startIndex;
    }

    @Override
    public int getAbsoluteStartIndex() {
        return (_startIndex > _endIndex) ? _endIndex : _startIndex;
    }

    @Override
    public int getEndIndex() {
        return _endIndex;
    }

    @Override
    public String getExcerpt() {
        return _value;
    }

    @Override
    public int getLength() {
        // Inclusive count: indexes 2 to 5 give 4. The empty state (-1, -1) gives 1, so check
        // isValid before relying on it.
        return (this.getEndIndex() - this.getStartIndex() + 1);
    }

    @Override
    public int getStartIndex() {
        return _startIndex;
    }

    @Override
    public boolean isForward() {
        return _forward;
    }

    @Override
    public boolean isValid() {
        return (_startIndex >= 0) && (_endIndex >= _startIndex);
    }

    public void reset() {
        _startIndex = -1;
        _endIndex = -1;
        _initValue[0] = -1;
        _initValue[1] = -1;
    }
    
    @Override
    public void setEndIndex(int index) {
        _endIndex = index;
    }

    @Override
    public void setExcerpt(String text) {
        _value = text;
    }

    @Override
    public void setStartIndex(int index) {
        if (_initValue[0] < 0) {
            _initValue[0] = index;
        }
        _startIndex = index;
    }

    public boolean willChangeDirection(int index) {
        // _forward is only ever set to true in this class, so in practice this reports whether
        // index lies before the current start.
        return (index < _startIndex && _forward || index >= _startIndex && !_forward);
    }
}
