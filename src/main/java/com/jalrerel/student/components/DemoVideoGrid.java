/*
 * Builds a vertical section with a "Demo Videos" title above a two-column grid, and fills the grid
 * with the demo videos of the product linked to the stored profile. The adapter is created once in
 * init. fill can be called again to reload the list, and any lookup failure or missing data gives
 * the grid an empty list.
 */
package com.jalrerel.student.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.jalrerel.student.adapters.DemoVideosAdapter;
import com.jalrerel.student.common.AppUtils;
import com.jalrerel.student.common.DataManager;
import com.jalrerel.student.dto.DemoVideo;
import com.jalrerel.student.dto.Product;

import java.util.ArrayList;
import java.util.List;

public class DemoVideoGrid extends LinearLayout {
    /**
     * Created with the grid in init; each fill call pushes a new list into it.
     */
    private DemoVideosAdapter _adapter;

    public DemoVideoGrid(Context context) {
        super(context);
        init();
    }

    public DemoVideoGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from both constructors: title first, then the grid, then an initial fill once the
     * adapter exists.
     */
    private void init() {
        this.setOrientation(VERTICAL);
        //------------------------------------------------------------------
        SectionTitleView sectionTitleView = new SectionTitleView(getContext());
        sectionTitleView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sectionTitleView.setTitle("Demo Videos");
        //------------------------------------------------------------------
        this.addView(sectionTitleView);
        //------------------------------------------------------------------
        GridView gridView = new GridView(getContext());
        ViewGroup.MarginLayoutParams layout = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Converts 30 dp side margins and 10 dp top and bottom margins to pixels for the current
        // screen density.
        layout.setMargins(
                (int) AppUtils.convertDpToPixel(30.0f, getContext()),
                (int) AppUtils.convertDpToPixel(10.0f, getContext()),
                (int) AppUtils.convertDpToPixel(30.0f, getContext()),
                (int) AppUtils.convertDpToPixel(10.0f, getContext())
        );
        gridView.setLayoutParams(layout);
        gridView.setNumColumns(2);
        this._adapter = new DemoVideosAdapter(gridView);
        //--------------------------------------------------------------------------------------
        gridView.setAdapter(_adapter);
        this.addView(gridView);
        //------------------------------------------------------------------
        fill();
    }

    /**
     * Looks up the profile's product id and then the product. A null product, null demoVideos or
     * any exception, including a null profile, leaves the empty list, so the adapter is always
     * filled.
     */
    public void fill() {
        List<DemoVideo> demoVideos = new ArrayList<>();
        try {
            Product product = DataManager.getProduct(getContext(), DataManager.getProfile(getContext()).productId);
            if (product != null && product.demoVideos != null) {
                demoVideos = product.demoVideos;
            }
        }
        catch (Exception ex) {
            AppUtils.logError(getContext(), ex);
        }
        _adapter.fill(demoVideos);
    }
}
