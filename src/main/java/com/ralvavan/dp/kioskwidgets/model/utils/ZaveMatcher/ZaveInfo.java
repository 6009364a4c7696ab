package com.ralvavan.dp.kioskwidgets.model.utils.ZaveMatcher;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.DeviceUtils;

/**
 * Description of a source, scored against a device configuration by {@link #evaluate}
 */
public class ZaveInfo {

    private SourceInfo.SourceType _type;
    private SourceInfo.SourceFormatType _formatType;
    private float _diagonal;
    private String _resolution;
    private SourceInfo.SourceScreenDensity _density;
    private SourceInfo.SourceKind _kind;
    private SourceInfo.SourceScreenSize _size;

    /**
     * Only the Builder creates instances this way, as a holder for values being set. build copies
     * them out, so later setter calls leave already built instances unchanged.
     */
    protected ZaveInfo() {

    }

    public ZaveInfo(Builder builder) {
        this._type = builder._info._type;
        this._formatType = builder._info._formatType;
        this._diagonal = builder._info._diagonal;
        this._resolution = builder._info._resolution;
        this._density = builder._info._density;
        this._kind = builder._info._kind;
        this._size = builder._info._size;
    }

    /**
     * This method scores the source; the higher the score, the better the source matches. The criteria, from the heaviest to the lightest:
     * <ul>
     * <li>the source type</li>
     * <li>the source format</li>
     * <li>the screen spec: smallest width category and ratio if the resolution gives them, else diagonal and size</li>
     * <li>the density</li>
     * <li>the resolution</li>
     * <li>the kind: if kind is null, a multi part source is preferred</li>
     * </ul>
     *
     * @param type              The SourceType defined by {@link SourceInfo.SourceType}
     * @param formatType        The format defined by {@link SourceInfo.SourceFormatType}
     * @param screenWidthInDips The smallest width category of the device screen, defined by {@link DeviceUtils}
     * @param diagonal          The diagonal of the device screen
     * @param ratio             The long side / short side ratio of the device screen
     * @param size              The screen size defined by {@link SourceInfo.SourceScreenSize}
     * @param density           The screen density defined by {@link SourceInfo.SourceScreenDensity}
     * @param kind              The source kind defined by {@link SourceInfo.SourceKind}, may be null
     * @return the score of this source
     */
    protected int evaluate(@NonNull SourceInfo.SourceType type, @NonNull SourceInfo.SourceFormatType formatType, int screenWidthInDips, float diagonal, float ratio, @NonNull SourceInfo.SourceScreenSize size, @NonNull SourceInfo.SourceScreenDensity density, @Nullable SourceInfo.SourceKind kind) {
        // Weights drop by about a factor of ten per criterion, so a higher criterion normally
        // dominates. The screen spec can still reach 180,000, which is more than one 100,000 step
        // of the unknown-format ordering below.
        int result = 0;
        // check is Source Type is OK
        if (this.getType() == type) {
            // 9,000,000 is more than the positive maximum of all other criteria together (about
            // 1,081,000), so the type decides first.
            result += 10000 * 900;
        }

        // check if Source Format is OK
        if (formatType == SourceInfo.SourceFormatType.UNKNOW) {
            // When the requested format is unknown, lower ordinals rank higher. Ordinal 0 adds
            // 800,000 and ordinal 2 adds 600,000; ordinals above 8 subtract.
            result += (800 - (this.getFormatType().ordinal() * 100)) * 1000;
        } else if (this.getFormatType() == formatType) {
            result += 9 * 100000;
        }

        // Check the Screen Spec
        // Diagonal of the source, computed from its resolution and density when possible
        float sourceDiagonal = this.getDiagonal();
        // -1 marks a ratio or width category that could not be derived from the resolution.
        float resolutionRatio = -1;
        int smallesWidthInDips = -1;
        if (!TextUtils.isEmpty(this.getResolution())) {
            // The resolution is expected as "WIDTHxHEIGHT". A value without "x" or with
            // non-numeric parts throws and is swallowed below, so the screen spec falls back to
            // diagonal and size.
            String[] resolution = this.getResolution().split("x", 2);
            try {
                int resWidth = Integer.parseInt(resolution[0]);
                int resHeight = Integer.parseInt(resolution[1]);
                if (resWidth > 0 && resHeight > 0) {
                    // Always >= 1 whatever the orientation: 1136x640 and 640x1136 both give 1.775.
                    resolutionRatio = (resWidth > resHeight ? (float) resWidth / (float) resHeight : (float) resHeight / (float) resWidth);
                    // The shorter side in dips is what the device's smallest width category is
                    // compared with.
                    int resSmallestWithInDips = Pixels.convertPixelsToDips(Math.min(resWidth, resHeight), this.getDensity().getCoeff());
                    smallesWidthInDips = DeviceUtils.getSmallestWidthCategory(resSmallestWithInDips);
                    if (this.getDensity() != null) {
                        double resDiagWidth = (double) resWidth / this.getDensity().getDpiValue();
                        double resDiagHeight = (double) resHeight / this.getDensity().getDpiValue();
                        if (resDiagWidth != 0 && resDiagHeight != 0) {
                            // Physical diagonal in inches from pixels over dpi. For example,
                            // 1600x1200 at 160 dpi gives 10 x 7.5 inches, so 12.5 inches.
                            sourceDiagonal = (float) Math.sqrt(Math.pow(resDiagWidth, 2) + Math.pow(resDiagHeight, 2));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A -1 from either side never matches, since the source side must differ from -1 to pass.
        if (smallesWidthInDips != -1 && smallesWidthInDips == screenWidthInDips) {
            result += 9 * 10000;
            if (resolutionRatio != ratio) {
                // The float penalty is truncated into the int on assignment. Ratios 1.775 and
                // 1.333 differ by 0.442, giving 80,000 - 4,420 = 75,580.
                result += 8 * 10000 - (Math.abs(resolutionRatio - ratio) * 10000);
            } else {
                result += 9 * 10000;
            }
        } else {
            // Check Diagonal
            if (sourceDiagonal == (diagonal))
                result += 9 * 1000;
            else if (diagonal < sourceDiagonal) {
                // Equality, direction and distance all use the derived diagonal. A larger
                // source loses 500 per inch and a smaller one 1000: with a
                // device of 10 and no resolution, a source of 12 gives 7,000 and a source of 8
                // gives 6,000.
                result += 8 * 1000 - ((sourceDiagonal - diagonal) * 500);
            } else {
                result += 8 * 1000 - ((diagonal - sourceDiagonal) * 1000);
            }

            // Check Size
            if (this.getSize() == size) {
                result += 9 * 1000;
            } else if ((size == SourceInfo.SourceScreenSize.NORMAL && this.getSize() == SourceInfo.SourceScreenSize.SMALL) || (size == SourceInfo.SourceScreenSize.SMALL && this.getSize() == SourceInfo.SourceScreenSize.NORMAL)) {
                // SMALL and NORMAL count as interchangeable, one step below an exact match.
                result += 8 * 1000;
            } else {
                int resSizeOrdinal = this.getSize().ordinal();
                if (size.ordinal() < resSizeOrdinal) {
                    // A larger source loses 1000 per ordinal step above the device size.
                    result += 8 * 1000 - ((resSizeOrdinal - size.ordinal()) * 1000);
                } else {
                    // This reduces to (5 - source ordinal) * 1000, so a smaller source's penalty
                    // depends only on its own size, not on the device's.
                    result += 8 * 1000 - ((5 - size.ordinal() + (size.ordinal() - resSizeOrdinal)) * 1000);
                }
            }
        }

        // Check Density
        if (density.ordinal() <= this.getDensity().ordinal()) {
            // Same pattern as size: a denser source loses 100 per step, and a less dense one loses
            // (4 - source ordinal) * 100. The source density must be non-null here.
            result += 9 * 100 - ((this.getDensity().ordinal() - density.ordinal()) * 100);
        } else {
            result += 9 * 100 - ((4 - density.ordinal() + (density.ordinal() - this.getDensity().ordinal())) * 100);
        }


        // check if source has no resolution
        // Default/Baseline resolution
        if (TextUtils.isEmpty(this.getResolution()) || this.getResolution().contentEquals("0x0")) {
            // Resolution tie-breaker: a specific resolution adds 60, none or "0x0" adds 50, and
            // "1136x640" adds 40.
            result += 50;
        }
        // In case the source is with the resolution 1136x640
        else if (this.getResolution().contentEquals("1136x640")) {
            result += 40;
        } else {
            result += 60;
        }

        // +2 more if the kind corresponds
        if (kind != null && kind == this.getKind()) {
            // These are the lowest weights, so kind only separates sources equal on everything
            // else.
            result += 2;
        } else if (this.getKind() == SourceInfo.SourceKind.MULTI_PART) {
            // If kind is null, a MULTI part will be considered as a better choice than Single
            result += 1;
        }
        return result;
    }

    /**
     * @return the density
     */
    public SourceInfo.SourceScreenDensity getDensity() {
        return _density;
    }

    /**
     * @return the diagonal
     */
    public float getDiagonal() {
        return _diagonal;
    }

    /**
     * @return the formatType
     */
    public SourceInfo.SourceFormatType getFormatType() {
        return _formatType;
    }

    /**
     * @return the kind
     */
    public SourceInfo.SourceKind getKind() {
        return _kind;
    }

    /**
     * @return the resolution
     */
    public String getResolution() {
        return _resolution;
    }

    /**
     * @return the size
     */
    public SourceInfo.SourceScreenSize getSize() {
        return _size;
    }

    /**
     * @return the type
     */
    public SourceInfo.SourceType getType() {
        return _type;
    }


    @Override
    public String toString() {
        return "ZaveInfo{" +
                "_type=" + _type +
                ", _formatType=" + _formatType +
                ", _diagonal=" + _diagonal +
                ", _resolution='" + _resolution + '\'' +
                ", _density=" + _density +
                ", _kind=" + _kind +
                ", _size=" + _size +
                '}';
    }

    /**
     * @param <T> the concrete builder type returned by the setters
     */
    public static class Builder<T extends Builder> {

        /**
         * Values are collected in this holder and copied by the ZaveInfo constructor. Subclass
         * builders cannot reach it and keep their own holder.
         */
        private ZaveInfo _info;

        public Builder() {
            this._info = new ZaveInfo();
        }

        public ZaveInfo build() {
            prepare();
            return new ZaveInfo(this);
        }

        protected void prepare() {
            // A missing format becomes UNKNOW, so evaluate can take its ordinal without a null
            // check.
            if (_info._formatType == null) {
                this._info._formatType = SourceInfo.SourceFormatType.UNKNOW;
            }
        }

        /**
         * @param density the density to set
         */
        public T setDensity(SourceInfo.SourceScreenDensity density) {
            this._info._density = density;
            // Unchecked cast, correct only when T is the actual builder subclass, as in
            // SearchZaveInfo.Builder.
            return (T) this;
        }

        /**
         * @param diagonal the diagonal to set
         */
        public T setDiagonal(float diagonal) {
            this._info._diagonal = diagonal;
            return (T) this;
        }

        /**
         * @param kind the kind to set
         */
        public T setKind(SourceInfo.SourceKind kind) {
            this._info._kind = kind;
            return (T) this;
        }

        /**
         * @param resolution the resolution to set
         */
        public T setResolution(String resolution) {
            this._info._resolution = resolution;
            return (T) this;
        }

        /**
         * @param size the size to set
         */
        public T setSize(SourceInfo.SourceScreenSize size) {
            this._info._size = size;
            return (T) this;
        }

        /**
         * @param sourceFormatType the formatType to set
         */
        public T setSourceFormatType(SourceInfo.SourceFormatType sourceFormatType) {
            this._info._formatType = sourceFormatType;
            return (T) this;
        }

        /**
         * @param sourceType the type to set
         */
        public T setSourceType(SourceInfo.SourceType sourceType) {
            this._info._type = sourceType;
            return (T) this;
        }
    }


}
