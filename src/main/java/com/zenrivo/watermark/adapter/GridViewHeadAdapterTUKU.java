/*
 * Passes every constructor argument straight to GridViewHeadAdapter and changes only isSelected,
 * which bindItem calls to choose the mark's background.
 */
package com.zenrivo.watermark.adapter;

import android.content.Context;

import com.zenrivo.watermark.bean.PhotosBean;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;

/**
 * The same grid for the saved ("tuku") photos, marking the gallery's own selection.
 */
public class GridViewHeadAdapterTUKU<T extends PhotosBean> extends GridViewHeadAdapter<T> {

    public GridViewHeadAdapterTUKU(Context context, ArrayList<T> list, int headerLayoutRes, int itemLayoutRes,
            int columnWidth, StickyGridHeadersGridView gridView, boolean showAd) {
        super(context, list, headerLayoutRes, itemLayoutRes, columnWidth, gridView, showAd);
    }

    /**
     * Reads isSelectedInTuKu instead of isSelectedInMade, so the picker's flag on the same bean
     * does not change the mark shown here.
     */
    @Override
    public boolean isSelected(T bean) {
        return bean.isSelectedInTuKu();
    }
}
