/*
 * Shared model types and lenient parsers for a reader: enums that map integer or string codes to
 * named modes, double-based Point, Size and Rect geometry, and string parsers used when reading
 * XML. Code lookups fall back to a default constant instead of failing on unknown input. The
 * parsers return -1, false or a caller-supplied default when input is null, empty or malformed,
 * and log instead of throwing. rectFromXML ties these together by reading each attribute with
 * attributeValue and converting it with parseFloat. Rect holds its Point and Size by reference,
 * and several Rect methods mutate those objects in place; intersect mutates its argument instead
 * of this rect.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.w3c.dom.Node;

public class Constants
{

    public static enum ReaderType
    {
        /**
         * Each constant carries its accepted string aliases; the first alias is the canonical name
         * that the instance getReaderType() returns.
         */
        ReaderTypePdf(new String[]{"PDF"}), ReaderTypeMag(new String[]{"Mag", "magazine"}), ReaderTypeReflowHTML(new String[]{"reflowHTML"}), ReaderTypeReflowNextgen(new String[]{"webReflow"});

        private String[] readerTypes;

        private ReaderType(String[] read)
        {
            readerTypes = read;
        }

        /**
         * Matching is case-sensitive and any unrecognised string falls back to ReaderTypePdf, so
         * "magazine" gives ReaderTypeMag while "pdf" or "" gives ReaderTypePdf; a null argument
         * throws NullPointerException because equals is called on it.
         */
        public static ReaderType getReaderType(String readerType)
        {
            ReaderType rt = ReaderTypePdf;
            if (readerType.equals("PDF"))
            {
                rt = ReaderTypePdf;
            }
            else if (readerType.equals("Mag") || readerType.equals("magazine"))
            {
                rt = ReaderTypeMag;
            }
            else if (readerType.equals("reflowHTML"))
            {
                rt = ReaderTypeReflowHTML;
            }
            else if (readerType.equals("webReflow"))
            {
                rt = ReaderTypeReflowNextgen;
            }

            return rt;
        }

        /**
         * Checks documentType against every alias of readerType, case-sensitively: ("magazine",
         * ReaderTypeMag) is true, ("reflowHTML", ReaderTypeReflowNextgen) is false, and a null
         * documentType is always false because String.equals(null) returns false.
         */
        public static boolean isReaderType(String documentType, ReaderType readerType)
        {
            for (String docType : readerType.getReaderTypes())
            {
                if (docType.equals(documentType))
                {
                    return true;
                }
            }

            return false;
        }

        public String getReaderType()
        {
            return readerTypes[0];
        }

        public String[] getReaderTypes()
        {
            return readerTypes;
        }
    }

    /**
     * AVEDocumentType
     */
    public static enum AVEDocumentType
    {
        AVEDocumentTypePdf("PDF"), AVEDocumentTypeMag("Mag"), AVEDocumentTypeReflow("Reflow");

        private String documentType;

        private AVEDocumentType(String aveDocType)
        {
            this.documentType = aveDocType;
        }

        public String getDocumentType()
        {
            return documentType;
        }

    }

    /**
     * Enum of media types.
     */
    public static enum MediaType
    {
        MediaTypeSound(1000), MediaTypeVideo(1001), MediaTypeImage(1002);

        private int mediaType;

        private MediaType(int mType)
        {
            this.mediaType = mType;
        }

        /**
         * Only 1000 and 1001 are matched explicitly; every other value, including unknown ones,
         * yields MediaTypeImage.
         */
        public static MediaType getMediaType(int value)
        {
            switch (value)
            {
                case 1000:
                    return MediaTypeSound;
                case 1001:
                    return MediaTypeVideo;
                default:
                    return MediaTypeImage;
            }
        }

        public int getMediaType()
        {
            return mediaType;
        }
    }

    /**
     * Class Point
     */
    public static class Point implements Cloneable, Serializable
    {

        /**
         * Serial UID
         */
        private static final long serialVersionUID = 1L;

        public Point()
        {
            this.x = 0;
            this.y = 0;
        }

        public Point(double x, double y)
        {
            this.x = x;
            this.y = y;
        }

        /**
         * The Android point's int coordinates are widened to double.
         */
        public Point(android.graphics.Point point)
        {
            this.x = point.x;
            this.y = point.y;
        }

        public Point(Point pointToCopy)
        {
            this.x = pointToCopy.x;
            this.y = pointToCopy.y;
        }

        /**
         * A shallow copy is complete here because the only fields are primitive doubles; the
         * exception cannot occur since the class implements Cloneable.
         */
        @Override
        public Object clone()
        {
            Point p = null;
            try
            {
                p = (Point) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }

            return p;
        }

        @Override
        public String toString()
        {
            return "Point [x=" + x + ", y=" + y + "]";
        }

        /**
         * The x value
         */
        public double x;

        /**
         * The y value
         */
        public double y;

    }

    /**
     * Class Size
     */
    public static class Size implements Cloneable, Serializable, Parcelable
    {
        /**
         * Serial UID
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor with width and height
         * 
         * @param width width value
         * @param height height value
         */
        public Size(double width, double height)
        {
            // Neither value is validated, so zero or negative sizes are accepted.
            this.width = width;
            this.height = height;
        }

        @Override
        public Size clone()
        {
            Size s = null;
            try
            {
                s = (Size) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }

            return s;
        }

        public void set(double width, double height)
        {
            this.width = width;
            this.height = height;
        }

        /**
         * Indicates if this size has a very similar ratio (less than 10%).
         * 
         * @param otherSize
         * @return true if very similar.
         */
        public boolean hasSimilarRatio(Size otherSize)
        {
            // Compares the absolute difference of the height/width ratios, not a relative
            // percentage: 100x150 (ratio 1.5) against 100x155 (ratio 1.55) differs by 0.05 and
            // counts as similar. A zero width makes a ratio infinite or NaN.
            return Math.abs((this.height / this.width) - (otherSize.height / otherSize.width)) < 0.1f;
        }

        /**
         * The width value
         */
        public double width;

        /**
         * The height value
         */
        public double height;

        /**
         * Zero means the parcel carries no file descriptors.
         */
        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Width is written before height; the private Parcel constructor reads them in the same
         * order, so the two must change together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeDouble(width);
            dest.writeDouble(height);
        }

        /**
         * Android looks up this static CREATOR field by name to rebuild Size instances from a
         * Parcel.
         */
        public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Constants.Size>()
        {
            @Override
            public Size createFromParcel(Parcel in)
            {
                return new Size(in);
            }

            @Override
            public Size[] newArray(int size)
            {
                return new Size[size];
            }
        };

        private Size(Parcel in)
        {
            this.width = in.readDouble();
            this.height = in.readDouble();
        }

        @Override
        public String toString()
        {
            return "Size [width=" + width + ", height=" + height + "]";
        }

    }

    /**
     * Class Rect
     */
    public static class Rect implements Cloneable, Serializable
    {

        /**
         * Serial UID
         */
        private static final long serialVersionUID = 1L;

        public Rect()
        {
            this.origin = new Point(0, 0);
            this.size = new Size(0, 0);
        }

        public Rect(double x, double y, double width, double height)
        {
            this.origin = new Point(x, y);
            this.size = new Size(width, height);
        }

        public Rect(Point origin, Size size)
        {
            // Stores the caller's objects by reference, so later changes to origin or size through
            // either holder affect both.
            this.origin = origin;
            this.size = size;
        }

        public Rect(Rect geomRectToCopy)
        {
            // Builds fresh Point and Size objects, so the copy shares nothing with the source
            // rect.
            this.origin = new Point(geomRectToCopy.origin.x, geomRectToCopy.origin.y);
            this.size = new Size(geomRectToCopy.size.width, geomRectToCopy.size.height);
        }

        public Rect(RectF androidRect)
        {
            // RectF stores edges, so width() and height() convert right/bottom back to a size.
            this.origin = new Point(androidRect.left, androidRect.top);
            this.size = new Size(androidRect.width(), androidRect.height());
        }

        public static Rect rectFromXML(Node node)
        {

            // Attributes are read independently; a missing or unparseable one becomes -1 through
            // parseFloat, so a node without "width" yields a width of -1.
            Rect rect = new Rect();

            rect.origin.x = parseFloat(attributeValue(node, "x"));
            rect.origin.y = parseFloat(attributeValue(node, "y"));
            rect.size.width = parseFloat(attributeValue(node, "width"));
            rect.size.height = parseFloat(attributeValue(node, "height"));

            return rect;
        }

        @Override
        public Object clone()
        {

            Rect r = null;
            try
            {
                // super.clone copies only the references; the two steps below replace origin and
                // size with their own clones so the copy does not share them.
                r = (Rect) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }

            if (this.origin != null)
            {
                r.origin = (Point) this.origin.clone();
            }
            if (this.size != null)
            {
                r.size = this.size.clone();
            }

            return r;

        }

        public Rect addMargin(float margin)
        {
            Rect rect = new Rect();

            // Grows the rect by margin on every side, returning a new rect: (10,10,20,20) with
            // margin 5 becomes (5,5,30,30). A negative margin shrinks it instead.
            rect.origin.x = this.origin.x - margin;
            rect.origin.y = this.origin.y - margin;
            rect.size.width = this.size.width + 2 * margin;
            rect.size.height = this.size.height + 2 * margin;

            return rect;
        }

        public double bottom()
        {
            return this.origin.y + this.size.height;
        }

        /**
         * Checks that both points (left, top) and (right, bottom) lie inside this rect.
         */
        public boolean contains(float left, float top, float right, float bottom)
        {
            // Bounds are inclusive on all four edges, so a box whose corners lie exactly on this
            // rect's border still counts as contained.
            return left >= this.origin.x && left <= (this.origin.x + this.size.width) && top >= this.origin.y
                    && top <= (this.origin.y + this.size.height) && right >= this.origin.x
                    && right <= (this.origin.x + this.size.width) && bottom >= this.origin.y
                    && bottom <= (this.origin.y + this.size.height);
        }

        public boolean contains(Point point)
        {
            // Inclusive on every edge: for (0,0,10,10) the point (10,10) is contained.
            return point.x >= this.origin.x && point.x <= (this.origin.x + this.size.width) && point.y >= this.origin.y
                    && point.y <= (this.origin.y + this.size.height);
        }

        public Point getCenter()
        {
            // Example: (10,20,40,60) has centre (30,50).
            return new Point(this.origin.x + this.size.width / 2, this.origin.y + this.size.height / 2);
        }

        /**
         * Fit into the border passed in parameter
         * 
         * @param border the bounds
         */
        public void intersect(Rect border)
        {
            // The result is written into border, not into this rect: this (0,0,10,10) with border
            // (5,5,10,10) leaves border as (5,5,5,5). Because isIntersect accepts touching edges,
            // rects that only touch produce a zero-width or zero-height border.
            if (isIntersect(border))
            {
                double left = Math.max(this.origin.x, border.origin.x);
                double top = Math.max(this.origin.y, border.origin.y);
                double right = Math.min(this.origin.x + this.size.width, border.origin.x + border.size.width);
                double bottom = Math.min(this.origin.y + this.size.height, border.origin.y + border.size.height);

                border.origin.x = left;
                border.origin.y = top;
                border.size.width = right - left;
                border.size.height = bottom - top;

            }
            else
            {
                // Rects that do not overlap at all collapse border to an all-zero rect, which
                // isEmpty() reports as empty.
                border.origin.x = 0;
                border.origin.y = 0;
                border.size.width = 0;
                border.size.height = 0;
            }
        }

        public boolean isEmpty()
        {
            // A zero or negative width or height counts as empty, so inverted rects from
            // setByPoints are empty too.
            return this.size.width <= 0 || this.size.height <= 0;
        }

        public boolean isEqual(Rect bounds)
        {
            // Exact double comparison, so values that differ only by rounding are not equal.
            return bounds.origin.x == this.origin.x && bounds.origin.y == this.origin.y
                    && bounds.size.width == this.size.width && bounds.size.height == this.size.height;
        }

        /**
         * Check if other rect intersect with the rect
         * 
         * @param other
         */
        public boolean isIntersect(Rect other)
        {
            // The strict comparisons make touching rects count as intersecting: (0,0,10,10) and
            // (10,0,5,5) share only the edge x=10 and return true.
            return !((other.origin.x > this.origin.x + this.size.width)
                    || (other.origin.x + other.size.width < this.origin.x)
                    || (other.origin.y > this.origin.y + this.size.height) || (other.origin.y
                    + other.size.height < this.origin.y));
        }

        public boolean isRelative()
        {
            // True only when both absolute width and height are at most 5: a 0.5x0.5 rect
            // qualifies, a 6x1 rect does not.
            return Math.abs(this.size.width) <= 5 && Math.abs(this.size.height) <= 5;
        }

        public double left()
        {
            return this.origin.x;
        }

        public double percentSurface(Rect refRect)
        {
            // currentRect starts as a copy of refRect so intersect can overwrite it without
            // touching refRect.
            Rect currentRect = new Rect();
            currentRect.set(refRect);
            intersect(currentRect);

            // Result is the overlap area as a percentage of this rect's area: this (0,0,10,10)
            // against ref (5,0,10,10) overlaps 50 of 100, giving 50. A zero-area rect divides by
            // zero and yields infinity or NaN.
            double currentSurface = this.size.height * this.size.width;
            double refSurface = currentRect.size.width * currentRect.size.height;

            return refSurface / currentSurface * 100;

        }

        public double right()
        {
            return this.origin.x + this.size.width;
        }

        public Rect scale(double scale)
        {
            // Origin is scaled too, so the rect scales about (0,0) rather than about its own
            // corner: (10,10,20,20) scaled by 2 becomes (20,20,40,40).
            double ox = this.origin.x * scale;
            double oy = this.origin.y * scale;
            double w = this.size.width * scale;
            double h = this.size.height * scale;
            return new Rect(ox, oy, w, h);
        }

        public void set(int x, int y, int width, int height)
        {
            this.origin.x = x;
            this.origin.y = y;
            this.size.width = width;
            this.size.height = height;
        }

        public void set(Rect rect)
        {
            // Copies values into this rect's existing Point and Size, so objects shared through
            // the Rect(Point, Size) constructor see the change.
            this.origin.x = rect.origin.x;
            this.origin.y = rect.origin.y;
            this.size.width = rect.size.width;
            this.size.height = rect.size.height;
        }

        public void setByPoints(int left, int top, int right, int bottom)
        {
            this.origin.x = left;
            this.origin.y = top;
            // Edges become a size: (2,3,10,8) gives origin (2,3) and size 8x5; right < left gives
            // a negative width.
            this.size.width = right - left;
            this.size.height = bottom - top;
        }

        /**
         * This method use android's RectF class to get equivalent in android bounds Float number bounds = new RectF().left bounds.top bounds.right() bounds.bottom()
         * 
         * @return the RectF
         */
        public RectF toRectF()
        {
            // Converts origin and size to left, top, right and bottom edges, narrowing each to
            // float.
            return new RectF((float) origin.x, (float) origin.y, (float) (origin.x + size.width),
                    (float) (origin.y + size.height));
        }

        @Override
        public String toString()
        {
            // Includes the identity hash code so distinct rects with equal values can be told
            // apart in logs.
            return "Rect(" + hashCode() + ") : " + "Rect [origin=" + origin + ", size=" + size + "]";
        }

        public double top()
        {
            return this.origin.y;
        }

        public Rect union(Rect bounds)
        {
            // Returns the smallest rect covering both: (0,0,10,10) and (5,5,10,10) give
            // (0,0,15,15).
            double x = Math.min(left(), bounds.left());
            double r = Math.max(right(), bounds.right());
            double y = Math.min(top(), bounds.top());
            double b = Math.max(bottom(), bounds.bottom());
            return new Rect(x, y, r - x, b - y);
        }

        /**
         * the origin (top left)
         */
        public Point origin;

        /**
         * the size of the rect
         */
        public Size size;
    }

    public static float parseFloat(String input)
    {
        // Null, empty or unparseable input all return -1, so callers cannot tell a real -1 from a
        // missing value; use the overload with a default to distinguish them.
        float result = -1f;
        try
        {
            if (input != null && input.length() != 0)
            {
                result = Float.parseFloat(input);
            }
        }
        catch (NumberFormatException e)
        {
            Log.e("AVEDocumentParser", e.toString());
            e.printStackTrace();
        }

        return result;
    }

    public static boolean parseBoolean(String input)
    {
        boolean result = false;
        try
        {
            // A single character is read as a digit and only "1" gives true, so "0", "2" or "y"
            // give false. Longer strings must equal "true" exactly (case-sensitive), and null
            // gives false.
            if (input != null && input.length() == 1)
            {
                int tmp = Integer.parseInt(input);
                if (tmp == 1)
                {
                    result = true;
                }
            }
            else
            {
                result = "true".equals(input);
            }
        }
        catch (Exception e)
        {
            Log.e("AVEDocumentParser", e.toString());
            e.printStackTrace();
        }
        return result;
    }

    public static String RGBAtoARGB(String value)
    {
        // Moves the trailing two-character alpha pair to just after "#": "#11223344" becomes
        // "#44112233". Eight characters without "#" get one prepended and are converted
        // recursively; any other length, null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(value))
        {
            if (value.length() == 9)
            {
                value = "#" + value.substring(7) + value.subSequence(1, 7);
            }
            else if (!value.startsWith("#") && value.length() == 8)
            {
                value = RGBAtoARGB("#" + value);
            }
        }

        return value;
    }

    /**
     * XML helpers.
     */

    public static String attributeValue(Node node, String attribute)
    {
        // Returns null both when the node has no attribute map (non-element nodes) and when the
        // attribute is absent.
        if (node.getAttributes() != null && node.getAttributes().getNamedItem(attribute) != null)
        {
            return node.getAttributes().getNamedItem(attribute).getNodeValue();
        }
        return null;
    }

    /**
     * Return true/false if the value is 0/1
     * 
     * @param input
     * @param defaultValue
     * @return
     */
    public static boolean parseBoolean(String input, boolean defaultValue)
    {
        // Only a single digit overrides the default: "0" gives false and any other digit gives
        // true. A non-digit single character, a longer string or null leaves defaultValue.
        boolean result = defaultValue;
        if (input != null && input.length() == 1)
        {
            try
            {
                int tmp = Integer.parseInt(input);
                if (tmp == 0)
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
            catch (Exception e)
            {
                Log.e("AVEDocumentParser", e.toString());
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Convert an AVE Rect to Android Rect
     * 
     * @param input
     * @return equivalent android.graphics.RectF rect
     */
    public static RectF convertToAndroidRect(Rect input)
    {
        RectF result = null;

        try
        {
            // If input is non-null but its origin or size is null, the NullPointerException is
            // caught and null is returned instead of a RectF.
            result = new RectF((float) input.origin.x, (float) input.origin.y, (float) input.origin.x
                    + (float) input.size.width, (float) input.origin.y + (float) input.size.height);
        }
        catch (NullPointerException e)
        {
            // Only a null input is turned into an IllegalArgumentException, with the original
            // exception kept as its cause.
            if (input == null)
            {
                throw new IllegalArgumentException(
                        " com.ralvavan.dp.model.Constants#convertToAndroidRect(Rect input) => input can't be null !",
                        e);
            }
        }
        return result;
    }

    /**
     * Parses "#RRGGBBAA" or "#RRGGBB" into an ARGB color int.
     */
    public static int parseColor(String color, int defaultValue)
    {
        try
        {
            // Nine characters mean an alpha pair at the end, moved to the top byte: "#FF000080"
            // gives 0x80FF0000. Seven characters get full alpha 0xFF. The first character is
            // skipped without checking it is "#".
            if (color.length() == 9)
            {
                int alpha = (Integer.parseInt(color.substring(7, 9), 16) & 0xff) << 24;
                int value = Integer.parseInt(color.substring(1, 7), 16) & 0xffffff;

                return value | alpha;
            }
            else if (color.length() == 7)
            {
                return Integer.parseInt(color.substring(1, 7), 16) & 0xffffff | 0xff000000;
            }
        }
        catch (Exception e)
        {
            Log.e("Constants", "Can't parse color: " + color);
            e.printStackTrace();
        }

        // Reached for any other length or for parse failures; a null color also lands here because
        // the NullPointerException is caught.
        return defaultValue;
    }

    public static float parseFloat(String input, float defaultValue)
    {
        // Unlike the one-argument overload, null, empty or unparseable input returns the caller's
        // default instead of -1.
        float result = defaultValue;
        try
        {
            if (input != null && input.length() != 0)
            {
                result = Float.parseFloat(input);
            }
        }
        catch (NumberFormatException e)
        {
            Log.e("AVEDocumentParser", e.toString());
            e.printStackTrace();
        }

        return result;
    }

    public static int parseInt(String input)
    {
        try
        {
            if (input != null && input.length() != 0)
            {
                // Null, empty or unparseable input returns -1; parse failures are logged as
                // warnings and not printed as a stack trace.
                return Integer.parseInt(input);
            }
        }
        catch (NumberFormatException e)
        {
            Log.w("AVEDocumentParser", e.toString());
        }
        return -1;
    }

    public static int parseInt(String input, int defaultValue)
    {
        // Same rules as parseInt(String) but returns defaultValue instead of -1.
        int result = defaultValue;
        try
        {
            if (input != null && input.length() != 0)
            {
                result = Integer.parseInt(input);
            }
        }
        catch (NumberFormatException e)
        {
            Log.w("AVEDocumentParser", e.toString());
        }

        return result;
    }

    public static enum FileSourceType implements Cloneable
    {
        QPS(850), // QPS file
        File(851), // Single file
        MediaList(852), // Media list
        URL(853),
        Folder(854), // Resources folder
        Flux(855); // Flux file

        private static final long serialVersionUID = 1L;

        private int fileSourceType;

        private FileSourceType(int type)
        {
            this.fileSourceType = type;
        }

        public static FileSourceType getFileSourceType(int value)
        {
            // Both 0 and 851 map to File; 853 and every unmatched value fall through to URL.
            switch (value)
            {
                case 0:
                    return File;
                case 850:
                    return QPS;
                case 851:
                    return File;
                case 852:
                    return MediaList;
                case 854:
                    return Folder;
                case 855:
                    return Flux;
                default:
                    return URL;
            }
        }

        public int getFileSourceType()
        {
            return fileSourceType;
        }
    }

    /**
     * Enum of reading zone types.
     */
    public static enum ReadingZoneType
    {
        ReadingZoneTypeImage(600), ReadingZoneTypeText(610), ReadingZoneTypeTitle(604);

        private int readingZoneType;

        private ReadingZoneType(int readZoneType)
        {
            this.readingZoneType = readZoneType;
        }

        public static ReadingZoneType getReadingZoneType(int readingZoneType)
        {
            // Only 600 and 604 are matched; 610 and every unknown value yield ReadingZoneTypeText.
            switch (readingZoneType)
            {
                case 600:
                    return ReadingZoneTypeImage;
                case 604:
                    return ReadingZoneTypeTitle;
                default:
                    return ReadingZoneTypeText;
            }

        }

        public int getReadingZoneType()
        {
            return readingZoneType;
        }
    }

    /**
     * Enum of the availables display modes.
     */
    public static enum PageDisplay
    {

        PageDisplayDefault(0), PageDisplayFillWithoutScroll(1), PageDisplayFill(920), PageDisplayFit(921), PageDisplaySmartFitCenter(
                922), PageDisplaySmartFit(923), PageDisplaySmartFill(924), PageDisplayFullscreen(-900);

        private int _value;

        private PageDisplay(int display)
        {
            _value = display;
        }

        public static PageDisplay getPageDisplay(int value)
        {
            // Only codes 920 to 924 are matched; any other value, including 1 and -900, yields
            // PageDisplayDefault.
            PageDisplay pd = PageDisplayDefault;

            switch (value)
            {
                case 920:
                    pd = PageDisplayFill;
                    break;
                case 921:
                    pd = PageDisplayFit;
                    break;
                case 922:
                    pd = PageDisplaySmartFitCenter;
                    break;
                case 923:
                    pd = PageDisplaySmartFit;
                    break;
                case 924:
                    // Falling through into default only hits its break, so the SmartFill result is
                    // kept.
                    pd = PageDisplaySmartFill;
                default:
                    break;
            }
            return pd;
        }

        /**
         * Returns codes only for Fill, Fit, SmartFitCenter and SmartFit; every other mode,
         * including PageDisplaySmartFill, gives 0, unlike the instance getValue() which returns
         * the stored code.
         */
        public static int getValue(PageDisplay ePageDisplay)
        {
            int iPageDisplay = 0;

            switch (ePageDisplay)
            {
                case PageDisplayFill:
                    iPageDisplay = 920;
                    break;
                case PageDisplayFit:
                    iPageDisplay = 921;
                    break;
                case PageDisplaySmartFitCenter:
                    iPageDisplay = 922;
                    break;
                case PageDisplaySmartFit:
                    iPageDisplay = 923;
                    break;
                default:
                    break;
            }

            return iPageDisplay;
        }

        /**
         * Only SmartFit and SmartFitCenter count as smart; PageDisplaySmartFill does not.
         */
        public static boolean isSmart(PageDisplay current)
        {
            return (current == PageDisplay.PageDisplaySmartFit || current == PageDisplay.PageDisplaySmartFitCenter);
        }

        public int getValue()
        {
            return _value;
        }
    }

    /**
     * Enum of the availables pages captions.
     */
    public static enum PageCaptionSummary
    {
        PageIndex(900), PageName(911);

        private int _pageCaptionSummary;

        private PageCaptionSummary(int caption)
        {
            _pageCaptionSummary = caption;
        }

        public static PageCaptionSummary getPageCaption(int value)
        {
            // Unknown values fall back to PageIndex.
            PageCaptionSummary pcs = PageIndex;

            switch (value)
            {
                case 900:
                    pcs = PageIndex;
                    break;
                case 911:
                    pcs = PageName;
                    break;
                default:
                    break;
            }
            return pcs;
        }

        public int getPageCaptionSummary()
        {
            return _pageCaptionSummary;
        }
    }

}
