/*
 * Turns store items (issues, titles, categories and store models) into cell-view DTOs for display.
 * The dispatch method picks a builder by the item's runtime type. Each builder creates the
 * matching DTO and passes it to a protected fill method. Every fill method first applies the
 * shared values (ratio, layout size and the name/none description types) and then sets its own
 * item class, type code, title and cover parameters. Layout size and ratio are builder state that
 * is copied at fill time, and issue description types are read from resources once and then cached
 * on the builder.
 */
package com.ralvavan.storekit.data.cellviewDTO.builder;

import android.content.Context;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverParams;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.data.DescriptionType;
import com.ralvavan.storekit.data.cellviewDTO.CategoryCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreKitCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.StoreModelCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.TitleCellViewDTO;
import com.ralvavan.storekit.entity.StoreModel;

import java.util.Collections;
import java.util.List;

public class StoreKitCellViewDTOBuilder {

    /**
     * Used for resource lookups and for building issue description text and cover identifiers.
     */
    private Context _context;

    /**
     * Stays 0 until setLayoutWidth is called, and is copied into each DTO as it is filled.
     */
    private int _layoutWidth;

    private int _layoutHeight;

    /**
     * Set to 0.8 when the one-argument constructor is used.
     */
    private float _ratio;

    /**
     * Both are null until the first issue is filled, and are then reused for every later issue
     * built by this builder.
     */
    private DescriptionType _issueTitleType, _issueSubtitleType;

    public StoreKitCellViewDTOBuilder(Context context) {
        this(context, 0.8f);
    }

    public StoreKitCellViewDTOBuilder(Context context, float ratio) {
        _context = context;
        _ratio = ratio;
    }

    /**
     * The branches are tested in order with instanceof, so a null argument matches none of them.
     * Anything unmatched gets a bare StoreKitCellViewDTO that none of the fill steps has touched.
     */
    public StoreKitCellViewDTO builStoreKitCellViewDTO(Object serializable) {

        if (serializable instanceof Issue) {
            return buildIssueDTO((Issue) serializable);
        } else if (serializable instanceof Title) {
            return buildTitleDTO((Title) serializable);
        } else if (serializable instanceof Category) {
            return buildCategoryDTO((Category) serializable);
        } else if (serializable instanceof StoreModel) {
            return buildStoreModelDTO((StoreModel) serializable);
        } else {
            return new StoreKitCellViewDTO("");
        }
    }

    public CategoryCellViewDTO buildCategoryDTO(Category category) {
        CategoryCellViewDTO categoryCellActivityRenderer = new CategoryCellViewDTO(category);
        fillCategoryDTO(category, categoryCellActivityRenderer);
        return categoryCellActivityRenderer;
    }

    public IssueCellViewDTO buildIssueDTO(Issue issue) {

        // A plain Issue is wrapped so that the fill step can use the IssueKiosk accessors, while
        // an IssueKiosk is passed through as is.
        IssueKiosk issueKiosk = (issue instanceof IssueKiosk) ? (IssueKiosk) issue : new IssueKiosk(issue);

        IssueCellViewDTO issueRenderDTO = new IssueCellViewDTO(issueKiosk);
        fillIssueDTO(issueKiosk, issueRenderDTO);

        return issueRenderDTO;
    }

    public StoreModelCellViewDTO buildStoreModelDTO(StoreModel storeModel) {
        StoreModelCellViewDTO storeModelRenderDTO = new StoreModelCellViewDTO(storeModel);
        fillStoreModelDTO(storeModel, storeModelRenderDTO);
        return storeModelRenderDTO;
    }

    public TitleCellViewDTO buildTitleDTO(Title title) {
        TitleCellViewDTO titleDTO = new TitleCellViewDTO(title);
        fillTitleDTO(title, titleDTO);
        return titleDTO;
    }

    protected void fillCategoryDTO(Category category, StoreKitCellViewDTO categoryCellViewRenderer) {

        // The common values go first so that the kind-specific setters below can override them.
        fillCommonValuesDTO(categoryCellViewRenderer);

        categoryCellViewRenderer.setItemClass(Category.class);
        // Each kind gets its own type code: titles 50, categories 51, issues 52 and store models
        // 53.
        categoryCellViewRenderer.setType(51);
        categoryCellViewRenderer.setTitle(category.getName());
        categoryCellViewRenderer.setCoverParams(new CoverParams(category.getImagesIds()));
    }

    protected void fillCommonValuesDTO(StoreKitCellViewDTO storeKitDTO) {

        storeKitDTO.setRatio(_ratio);
        storeKitDTO.setLayoutWidth(_layoutWidth);
        storeKitDTO.setLayoutHeight(_layoutHeight);

        storeKitDTO.setTitleType(DescriptionType.name);
        storeKitDTO.setSubtitleType(DescriptionType.none);

    }

    protected void fillIssueDTO(IssueKiosk issueKiosk, StoreKitCellViewDTO storeKitDTO) {

        // This call sets the title type to name and the subtitle type to none, and both are
        // overwritten further down.
        fillCommonValuesDTO(storeKitDTO);

        storeKitDTO.setItemClass(Issue.class);
        storeKitDTO.setType(52);

        // Resolve the configured description types once, falling back to name / date
        if (_issueTitleType == null || _issueSubtitleType == null) {

            int titleType = _context.getResources().getInteger(R.integer.afsmt_issue_cellview_title_type);
            int subtitleType = _context.getResources().getInteger(R.integer.afsmt_issue_cellview_subtitle_type);

            DescriptionType tempTitleType = DescriptionType.fromId(titleType);

            if (tempTitleType != null) {
                _issueTitleType = tempTitleType;
            } else {
                _issueTitleType = DescriptionType.name;
            }

            DescriptionType tempSubtitleType = DescriptionType.fromId(subtitleType);

            if (tempSubtitleType != null) {
                _issueSubtitleType = tempSubtitleType;
            } else {
                _issueSubtitleType = DescriptionType.date;
            }

        }

        storeKitDTO.setTitleType(_issueTitleType);
        storeKitDTO.setSubtitleType(_issueSubtitleType);

        storeKitDTO.setParentTitle(issueKiosk.getTitleName());
        // The title and subtitle text come from the resolved description types, so a change to
        // those integer resources changes what each issue cell shows.
        storeKitDTO.setTitle(_issueTitleType.getDescriptionText(_context, issueKiosk));
        storeKitDTO.setSubtitle(_issueSubtitleType.getDescriptionText(_context, issueKiosk));
        // The cover is taken from the best available source and tagged with the issue version.
        storeKitDTO.setCoverParams(new CoverParams(IssueKioskUtils.getCoverIdentifierFromBestSource(_context, issueKiosk), issueKiosk.getVersion()));

    }

    protected void fillStoreModelDTO(StoreModel storeModel, StoreKitCellViewDTO storeModelRenderDTO) {

        fillCommonValuesDTO(storeModelRenderDTO);

        storeModelRenderDTO.setItemClass(StoreModel.class);
        storeModelRenderDTO.setType(53);
        storeModelRenderDTO.setTitle(storeModel.getDisplayName());
    }

    protected void fillTitleDTO(Title title, StoreKitCellViewDTO titleDTO) {

        fillCommonValuesDTO(titleDTO);

        titleDTO.setItemClass(Title.class);
        titleDTO.setType(50);
        titleDTO.setTitle(title.getName());
        // The title's single icon id is wrapped in a one-element list to fit the list-based
        // CoverParams constructor.
        titleDTO.setCoverParams(new CoverParams(Collections.singletonList(title.getIconId()), title.getVersion()));
    }

    /**
     * Removes and returns the head of the given list, which shrinks the caller's list by one. It
     * returns null when the list is null or empty.
     */
    protected StoreKitCellViewDTO getBaseItemDTO(String id, List<StoreKitCellViewDTO> baseItemDTOList) {

        if (baseItemDTOList != null && baseItemDTOList.size() > 0) {
            StoreKitCellViewDTO baseItemDTO = baseItemDTOList.get(0);
            baseItemDTOList.remove(0);
            return baseItemDTO;
        } else {
            return null;
        }
    }

    /* GETTERS / SETTERS */

    public int getLayoutHeight() {
        return _layoutHeight;
    }

    public int getLayoutWidth() {
        return _layoutWidth;
    }

    public float getRatio() {
        return _ratio;
    }

    /**
     * Changing the layout size or the ratio affects only DTOs that are filled after the call,
     * because the values are copied in at fill time.
     */
    public void setLayoutHeight(int layoutHeight) {
        _layoutHeight = layoutHeight;
    }

    public void setLayoutWidth(int layoutWidth) {
        _layoutWidth = layoutWidth;
    }

    public void setRatio(float ratio) {
        _ratio = ratio;
    }

}
