/*
 * Builds and refreshes template layers, which are lists of element groups placed on a layer of a
 * given width and height from template items whose margins are fractions of their parent.
 * newAndInitTemplateLayer and the graffiti and text variants set up the template's area items,
 * then createAreaGroup fits each area to its aspect ratio, centres it in the leftover space, and
 * hands each child item to createElement, which dispatches on the item's type code.
 * changePhotoRefreshTPData repeats that fitting for a new layer size and carries over the user's
 * rotate, scale and translate. updateAreaFromGroup and switchTemplateLayer write a group's
 * on-screen box back into margin fractions, and undoSwitchTemplateLayer restores them. State is
 * shared through the lazily created singleton and static fields on EditModel and LocalImageModel.
 */
package com.zenrivo.watermark.ui.edit.helper;

import android.graphics.Paint;
import android.text.TextUtils;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.bean.EditType;
import com.zenrivo.watermark.bean.TemplateUndoBean;
import com.zenrivo.watermark.font.FontData;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.model.LocalImageModel;
import com.zenrivo.watermark.template.TGeoItem;
import com.zenrivo.watermark.template.TPItemBase;
import com.zenrivo.watermark.template.TPTextItem;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.data.EltBitmap;
import com.zenrivo.watermark.ui.edit.data.EltGeo;
import com.zenrivo.watermark.ui.edit.data.EltGroup;
import com.zenrivo.watermark.ui.edit.data.EltLinearLayout;
import com.zenrivo.watermark.ui.edit.data.EltText;
import com.zenrivo.watermark.ui.edit.data.EltTime;
import com.zenrivo.watermark.ui.edit.data.EltWeather;
import com.zenrivo.watermark.ui.edit.data.TElement;
import com.zenrivo.watermark.ui.edit.data.TemplateLayer;
import com.zenrivo.watermark.utility.Utility;
import com.zenrivo.watermark.utility.WeatherData;

import java.util.ArrayList;

/**
 * 模板图层的构建与初始化
 */
public class TemplateLayerConstructor {

    /**
     * Set on the first getInstance call and reused afterwards.
     */
    public static TemplateLayerConstructor instance = null;

    //最小放大比例系数
    public static final float INIT_ZOOM_SCALE = 0.4f;

    public static final float INIT_SIGNL_TEXT_V_SPACE = 5;
    /**
     * Fraction of the view height used as the starting text size when a text template is sized in
     * changeTextTemplateLayer and newAndInitTemplateLayerForText.
     */
    public static final float INIT_SIGNL_TEXT_HIGHT = 0.1f;
    /**
     * Group content is built this many times larger than the fitted area and then drawn scaled by
     * INIT_ZOOM_SCALE; 2.5 × 0.4 = 1.0, so the group's on-screen box matches the fitted area.
     */
    public static final float INIT_BLOW_UPSCALE = 2.5f;
    public static final String SP_STRING = "%_!";

    public static int templateIndex = 1;

    /**
     * Fits one area item into the parent, builds its child elements at the group's size, then
     * places the group with scale, translate and rotate. It returns null when the area has no
     * child list.
     */
    private EltGroup createAreaGroup(TPItemBase itemBaseTP,
                                     final float groupParentW, final float groupParentH, String rootpath, boolean zoom) {
        float edit_area_H, edit_area_W;
        float cutWidth = 0, cutHeight = 0;
        float groupWidth, groupHeight;
        float translat_x, translat_y;
        //获取显示面积
        float src_H = (1.0f - itemBaseTP.getTop()
                - itemBaseTP.getBottom()) * groupParentH;
        float src_W = (1.0f - itemBaseTP.getLeft() - itemBaseTP.getRight())
                * groupParentW;

        // 按模板的宽高比在显示区域内居中适配
        if (src_W / src_H < itemBaseTP.getAspectRatio()) {// 以w为标准适配
            // The box is narrower than the template ratio, so width fills it. Example: parent
            // 1000×800 with all margins 0.1 gives src 800×640 (ratio 1.25). With aspect ratio 2.0,
            // W=800 and H=400, so cutHeight=240 and translat_y=80+120=200.
            edit_area_W = (1.0f - itemBaseTP.getLeft()
                    - itemBaseTP.getRight()) * groupParentW;
            edit_area_H = edit_area_W / itemBaseTP.getAspectRatio();
            translat_x = itemBaseTP.getLeft() * groupParentW;
            cutWidth = src_W - edit_area_W;
            cutHeight = src_H - edit_area_H;
            translat_y = itemBaseTP.getTop() * groupParentH
                    + (cutHeight) / 2f;
        } else {// 以H为标准适配
            // Height fills the box. Same 800×640 box with aspect ratio 1.0 gives H=640 and W=640,
            // so cutWidth=160 and translat_x=100+80=180.
            edit_area_H = (1.0f - itemBaseTP.getTop()
                    - itemBaseTP.getBottom()) * groupParentH;
            edit_area_W = itemBaseTP.getAspectRatio() * edit_area_H;

            translat_y = itemBaseTP.getTop() * groupParentH;

            cutWidth = src_W - edit_area_W;
            cutHeight = src_H - edit_area_H;

            translat_x = itemBaseTP.getLeft() * groupParentW
                    + (cutWidth) / 2f;

        }

        // A zoomed group is built at 2.5× size and shrunk again by initPostScale below. Without
        // zoom no scale is applied, so the sizes must stay unmagnified.
        if (zoom) {
            groupWidth = edit_area_W * (INIT_BLOW_UPSCALE);
            groupHeight = edit_area_H * (INIT_BLOW_UPSCALE);
        } else {
            groupWidth = edit_area_W;
            groupHeight = edit_area_H;
        }

        boolean isMulti = false;
        //模板有多种颜色可选时为true
        if (itemBaseTP.getColors() != null && itemBaseTP.getColors().size() > 1) {
            isMulti = true;
        }

        EltGroup eltGroup = new EltGroup(groupWidth, groupHeight,

                groupParentW, groupParentH, false,
                itemBaseTP.isRotateable(),
                itemBaseTP.isScaleable(), itemBaseTP.isTranslateable(),
                false, isMulti);

        eltGroup.setItemBaseTP(itemBaseTP);
        eltGroup.setTranslateDrt(itemBaseTP.getTranslateDrt());
        // The unused slack from the aspect fit is kept on the group because updateAreaFromGroup
        // adds it back when turning the box into margin fractions.
        eltGroup.cutWidth = cutWidth;
        eltGroup.cutHeight = cutHeight;

        ArrayList<TElement> eleList = new ArrayList<TElement>();
        // An area without a child item list yields null instead of a group, which
        // newAndInitTemplateLayer leaves out of its list.
        if (itemBaseTP.getAreaItem().getItems() == null) {
            return null;
        }
        // Each child's colour list is replaced by the area's list before the child is built.
        for (TPItemBase item : itemBaseTP.getAreaItem().getItems()) {
            item.setColors(itemBaseTP.getColors());
            TElement element = createElement(item, groupWidth, groupHeight,
                    groupParentW, groupParentH, isMulti, rootpath);
            eleList.add(element);
        }
        eltGroup.setGroupList(eleList);//添加元素

        eltGroup.setAreaItemTP(itemBaseTP);
        eltGroup.setParentW(groupParentW);
        eltGroup.setParentH(groupParentH);

        // The scale uses pivot (0,0) and runs before the translate, so the translate offset is not
        // shrunk by the 0.4 factor.
        if (zoom) {
            eltGroup.initPostScale(INIT_ZOOM_SCALE, INIT_ZOOM_SCALE, 0f, 0f);
        }

        eltGroup.initPostTranslate(translat_x, translat_y);

        // Indices 8 and 9 of wDes are the box centre, so the template's rotation is applied about
        // the centre after placement.
        eltGroup.postRotate(itemBaseTP.getRotate(), eltGroup.getwDes()[8],
                eltGroup.getwDes()[9]);


        return eltGroup;

    }

    /**
     * Builds a geo text element from margin fractions of its parent. When the item has no text, it
     * fills in LocalImageModel's address or coordinate, or a fallback, writing the value back into
     * the shared item.
     */
    private EltGeo createGeoElement(TPItemBase geobase,
                                    final float eltParentW, final float eltParentH,
                                    final float groupParentW, final float groupParentH, boolean zoom) {

        float des_W = eltParentW * (1.0f - geobase.getLeft() - geobase.getRight());
        float des_H = eltParentH * (1.0f - geobase.getTop() - geobase.getBottom());

        float des_X = eltParentW * geobase.getLeft();
        float des_Y = eltParentH * geobase.getTop();

        if (TextUtils.isEmpty(geobase.getGeoItem().text)) {
            if (geobase.getGeoItem().getGeoType() == TGeoItem.GetInfoType.KGEOTYPE_ADDRESS) {
                // Address-type items use the stored address or the localized select-location
                // string. Every other geo type uses the stored coordinate or a fixed zero
                // coordinate text.
                if (!TextUtils.isEmpty(LocalImageModel.wAddress)) {
                    geobase.getGeoItem().text = LocalImageModel.wAddress;
                } else {
                    geobase.getGeoItem().text = WApplication.get().getString(R.string.select_location);
                }
            } else {
                if (!TextUtils.isEmpty(LocalImageModel.wCoordinate)) {
                    geobase.getGeoItem().text = LocalImageModel.wCoordinate;
                } else {
                    geobase.getGeoItem().text = "00°00′N,00°00′W";
                }
            }
        }
        EltGeo eltGeo = new EltGeo(des_W, des_H,
                groupParentW, groupParentH,
                false, geobase.isRotateable(),
                geobase.isScaleable(), geobase.isTranslateable(),
                true, eltParentH, zoom);
        eltGeo.setItemBaseTP(geobase);
        eltGeo.initTextBoundSrc(0);
        eltGeo.initPostTranslate(des_X, des_Y);
        return eltGeo;

    }


    /**
     * Lays the elements out left to right on one row, keeping each element's initial Y, with a gap
     * of 0.2 × the tallest element height. Example: widths 50, 60, 40, all 20 high: gap 4, total
     * 150+8=158; centred in 200 gives x=21, then 75, then 139.
     */
    public static void changeLinearSubItemPosition(ArrayList<TElement> groupList, float wParentW, float wParentH, int alignType) {
        float textVMaxHeight = 0;
        float textTotalWidthTrue = 0;
        for (TElement e : groupList) {
            if (textVMaxHeight < e.getwHeight()) {
                textVMaxHeight = e.getwHeight();
            }
            textTotalWidthTrue += getWidthTrue(e);
            textTotalWidthTrue += textVMaxHeight * 0.2f;
        }
        // Each pass adds one trailing gap, so the last one is removed to count only the gaps
        // between elements.
        textTotalWidthTrue -= textVMaxHeight * 0.2f;

        float hSpc = textVMaxHeight * 0.2f;

        float x = 0;
        // 32: 水平居中, 2: 右对齐, 1: 左对齐
        switch (alignType) {

            case 32:
                x = (wParentW - textTotalWidthTrue) / 2;
                break;
            case 2:
                x = wParentW - textTotalWidthTrue;
                break;
            // Code 1 and any code other than 32 or 2 leave x at 0, aligning the row to the left
            // edge.
            case 1:

            default:
                break;
        }
        for (TElement e : groupList) {
            // The matrix is reset so that initPostTranslate places the element from identity
            // instead of adding to its old position.
            e.getwMatrix().reset();
            e.initPostTranslate(x, e.initTranslateY);
            x += hSpc;
            x += getWidthTrue(e);
        }
    }


    /**
     * Builds a horizontal row element. Its children are created against the row's parent size,
     * then placed one after another with the same 0.2 × max-height gap as
     * changeLinearSubItemPosition. Here code 1 is left, 2 is right and every other code centres,
     * while changeLinearSubItemPosition centres only for 32.
     */
    private EltLinearLayout createLinearLayout(TPItemBase itemBaseTP,
                                               final float linearParentW, final float linearParentH,
                                               final float groupParentW, final float groupParentH, boolean zoom, String rootpath) {

        float textVMaxHeight = 0;
        float textTotalWidthTrue = 0;

        // The layout starts at zero size and gets its real size from initData once its children
        // are placed.
        EltLinearLayout layout = new EltLinearLayout(0, 0);
        layout.setItemBaseTP(itemBaseTP);
        for (TPItemBase base : itemBaseTP.getLinearLyout().getAreaItem().getItems()) {
            TElement selectView = createElement(base, linearParentW, linearParentH,
                    groupParentW, groupParentH, zoom, rootpath);
            if (textVMaxHeight < selectView.getwHeight()) {
                textVMaxHeight = selectView.getwHeight();
            }
            textTotalWidthTrue += getWidthTrue(selectView);
            textTotalWidthTrue += textVMaxHeight * 0.2f;
            layout.getGroupList().add(selectView);
        }
        // The last trailing gap is removed; see changeLinearSubItemPosition for a worked example
        // of the same arithmetic.
        textTotalWidthTrue -= textVMaxHeight * 0.2f;

        float hSpc = textVMaxHeight * 0.2f;

        float x = 0;
        float space = (linearParentW - textTotalWidthTrue) / 2;
        // 1: 左对齐, 2: 右对齐, 其余居中
        switch (itemBaseTP.getExtendAlignType()) {

            case 1:
                break;
            case 2:
                x = linearParentW - textTotalWidthTrue;
                break;
            default:
                x = space;
                break;
        }

        for (TElement e : layout.getGroupList()) {
            e.getwMatrix().reset();
            e.initPostTranslate(x, e.initTranslateY);
            x += hSpc;
            x += getWidthTrue(e);
        }
        // initData runs after the children's translates are set.
        layout.initData(linearParentW, linearParentH);
        return layout;
    }


    /**
     * Converts the item's fractional margins into a pixel box inside the parent. It measures the
     * text bounds, then moves the element to the margin offset; the editable flag comes from the
     * text item.
     */
    private EltText createTextElement(TPItemBase textbase,
                                      final float eltParentW, final float eltParentH,
                                      final float groupParentW, final float groupParentH, boolean zoom) {

        float des_W = eltParentW * (1.0f - textbase.getLeft() - textbase.getRight());
        float des_H = eltParentH * (1.0f - textbase.getTop() - textbase.getBottom());

        float des_X = eltParentW * textbase.getLeft();
        float des_Y = eltParentH * textbase.getTop();

        EltText eltText = new EltText(des_W,
                des_H,
                groupParentW, groupParentH,
                false, textbase.isRotateable(),
                textbase.isScaleable(), textbase.isTranslateable(),
                textbase.getTextItem().isEidtable(), eltParentH, eltParentW, zoom);

        eltText.setItemBaseTP(textbase);
        // Text bounds are initialised before the translate, on a fresh matrix.
        eltText.initTextBoundSrc(0);
        eltText.initPostTranslate(des_X, des_Y);
        return eltText;

    }

    //time
    private EltTime createTimeElement(TPItemBase timebase,
                                      final float eltParentW, final float eltParentH,
                                      final float groupParentW, final float groupParentH, boolean zoom) {

        float des_W = eltParentW * (1.0f - timebase.getLeft() - timebase.getRight());
        float des_H = eltParentH * (1.0f - timebase.getTop() - timebase.getBottom());

        float des_X = eltParentW * timebase.getLeft();
        float des_Y = eltParentH * timebase.getTop();

        // An empty time text is filled from EltTimeHelper and stored on the item, so later builds
        // reuse that string.
        if (TextUtils.isEmpty(timebase.getTimeItem().text)) {
            timebase.getTimeItem().text = EltTimeHelper.getTimeString(timebase.getTimeItem());
        }
        EltTime eltTime = new EltTime(des_W, des_H,
                groupParentW, groupParentH,
                false, timebase.isRotateable(),
                timebase.isScaleable(), timebase.isTranslateable(),
                true, eltParentH, zoom);
        eltTime.setItemBaseTP(timebase);
        eltTime.initTextBoundSrc(0);
        eltTime.initPostTranslate(des_X, des_Y);
        return eltTime;

    }

    /**
     * Gives the horizontal extent used for row layout. Text (1), time (3) and geo (4) use the
     * measured text width; every other type uses wSrc[2] − wSrc[0]. The casts hold because
     * createElement builds the matching class for each type code.
     */
    public static float getWidthTrue(TElement selectView) {
        float textWidth = 0;
        switch (selectView.getItemBaseTP().getType()) {
            case 1:
                textWidth = ((EltText) selectView).getTextWidth();
                break;
            case 3:
                textWidth = ((EltTime) selectView).getTextWidth();
                break;
            case 4:
                textWidth = ((EltGeo) selectView).getTextWidth();
                break;
            default:
                textWidth = selectView.getwSrc()[2] - selectView.getwSrc()[0];
        }
        return textWidth;
    }

    /**
     * Builds a weather element. Each call overwrites the item's icon id and temperature from
     * LocalImageModel. wWeatherType indexes WeatherData.weatherResIds, so it must be within that
     * array's range.
     */
    private EltWeather createWeatherElement(TPItemBase weatherbase,
                                            final float eltParentW, final float eltParentH,
                                            final float groupParentW, final float groupParentH, boolean zoom) {

        float des_W = eltParentW * (1.0f - weatherbase.getLeft() - weatherbase.getRight());
        float des_H = eltParentH * (1.0f - weatherbase.getTop() - weatherbase.getBottom());

        float des_X = eltParentW * weatherbase.getLeft();
        float des_Y = eltParentH * weatherbase.getTop();
        weatherbase.getWeatherItem().weatherId = WeatherData.weatherResIds[LocalImageModel.wWeatherType];
        weatherbase.getWeatherItem().tmp = LocalImageModel.WTemperature + "°";
        EltWeather eltWeather = new EltWeather(des_W, des_H,
                groupParentW, groupParentH,
                false, weatherbase.isRotateable(),
                weatherbase.isScaleable(),
                weatherbase.isTranslateable(), false, zoom);
        // The item base is attached by createElement after this returns, not here.
        eltWeather.initPostTranslate(des_X, des_Y);
        return eltWeather;

    }

    /**
     * Builds an image element from margin fractions. The second-to-last flag is true only when
     * zoom is set and the item has more than one alternative image; the item base is attached by
     * createElement.
     */
    private EltBitmap createBitmapElement(TPItemBase imgitembase,
                                          final float eltParentW, final float eltParentH,
                                          final float groupParentW, final float groupParentH, boolean zoom,
                                          String rootPath) {

        float des_W = eltParentW
                * (1.0f - imgitembase.getLeft() - imgitembase.getRight());
        float des_H = eltParentH
                * (1.0f - imgitembase.getTop() - imgitembase.getBottom());

        float des_X = imgitembase.getLeft() * eltParentW;
        float des_Y = imgitembase.getTop() * eltParentH;

        EltBitmap eltBitmap = new EltBitmap(des_W,
                des_H,
                groupParentW, groupParentH,
                false, imgitembase.isRotateable(),
                imgitembase.isScaleable(), imgitembase.isTranslateable(),
                imgitembase.getImgItem().isEditable(), zoom && imgitembase.getImgItems() != null && imgitembase.getImgItems().size() > 1, rootPath);

        eltBitmap.initPostTranslate(des_X, des_Y);
        return eltBitmap;

    }

    /**
     * Dispatches on the type code: 1 text, 2 image, 3 time, 4 geo, 5 weather, 7 horizontal row.
     * Any other code returns null, and createAreaGroup adds that null to the group's list as is.
     */
    private TElement createElement(TPItemBase itemBaseTP,
                                   final float eltParentW, final float eltParentH,
                                   final float groupParentW, final float groupParentH, boolean zoom, String rootPath) {

        TElement result = null;
        switch (itemBaseTP.getType()) {
            case 2:

                EltBitmap eb = createBitmapElement(itemBaseTP, eltParentW,
                        eltParentH, groupParentW, groupParentH, zoom, rootPath);
                // Image and weather builders don't set the item base themselves, so it is set here
                // for those two types.
                eb.setItemBaseTP(itemBaseTP);
                result = eb;
                break;
            case 1:
                result = createTextElement(itemBaseTP, eltParentW,
                        eltParentH, groupParentW, groupParentH, zoom);
                break;
            case 3:
                result = createTimeElement(itemBaseTP, eltParentW,
                        eltParentH, groupParentW, groupParentH, zoom);
                break;
            case 4:
                result = createGeoElement(itemBaseTP, eltParentW,
                        eltParentH, groupParentW, groupParentH, zoom);
                break;
            case 5:
                result = createWeatherElement(itemBaseTP, eltParentW,
                        eltParentH, groupParentW, groupParentH, zoom);
                EltWeather eltWeather = (EltWeather) result;
                eltWeather.setItemBaseTP(itemBaseTP);
                break;
            case 7:
                result = createLinearLayout(itemBaseTP, eltParentW,
                        eltParentH, groupParentW, groupParentH, zoom, rootPath);
                break;
            default:
                break;
        }

        return result;

    }

    public static TemplateLayerConstructor getInstance() {
        if (instance == null) {
            instance = new TemplateLayerConstructor();
        }
        return instance;
    }

    /**
     * Turns the group's current box into margin fractions of its parent, saving the old margins
     * and rotation into oldinfo first. Example: parentW 1000, wWidth 2000, cutWidth 0, doScale 1
     * give width fraction 800/1000=0.8; centre x 500 gives left 0.5−0.4=0.1 and right
     * 1−0.1−0.8=0.1.
     */
    public static void updateAreaFromGroup(EltGroup selectView, TemplateUndoBean oldinfo) {
        TPItemBase area = selectView.getAreaItemTP();

        // 选择框的中心坐标
        float offset_center_x = selectView.getwDes()[8];
        float offset_center_y = selectView.getwDes()[9];

        // The box centre is used as the position, so the left edge is the centre fraction minus
        // half the width fraction.
        float current_translate_x = offset_center_x;
        float current_translate_y = offset_center_y;

        float scale = selectView.doScale;

        // wWidth × 0.4 is the drawn width and cutWidth restores the aspect-fit slack, so the
        // fraction covers the full area box before the fit.
        float width_scale = ((selectView.getwWidth() * INIT_ZOOM_SCALE + selectView.cutWidth) * scale / selectView
                .getParentW());

        // height_scale is the height fraction, built the same way from wHeight and cutHeight.
        float height_scale = ((selectView.getwHeight()
                * INIT_ZOOM_SCALE + selectView.cutHeight) * scale / selectView
                .getParentH());
        float current_left_scale = current_translate_x / selectView.getParentW() - width_scale / 2;
        float current_top_scale = current_translate_y / selectView.getParentH() - height_scale / 2;

        float current_do_rotate = selectView.doRotate;

        // The old values are copied before any setter runs so that undoSwitchTemplateLayer can
        // restore them.
        oldinfo.bottom = area.getBottom();
        oldinfo.top = area.getTop();
        oldinfo.right = area.getRight();
        oldinfo.left = area.getLeft();
        oldinfo.rotate = area.getRotate();

        area.setLeft(current_left_scale);
        area.setRight(1.0f - current_left_scale - width_scale);

        area.setRotate(current_do_rotate);

        area.setTop(current_top_scale);
        area.setBottom(1.0f - current_top_scale - height_scale);
    }

    /**
     * Commits every group's current box to its area item, in list order, and returns one undo
     * record per group in that same order. It then makes the layer's template the global EditModel
     * template.
     */
    public static ArrayList<TemplateUndoBean> switchTemplateLayer(TemplateLayer current_template_layer) {
        WMTemplate select = current_template_layer.getwMTemplate();
        ArrayList<TemplateUndoBean> historyList = new ArrayList<>();
        for (EltGroup selectView : current_template_layer.getEltGrouplist()) {
            TemplateUndoBean infoBean = new TemplateUndoBean();
            updateAreaFromGroup(selectView, infoBean);
            historyList.add(infoBean);
        }
        EditModel.wmTemplate = select;
        return historyList;
    }

    /**
     * Restores margins and rotation by position. historyList must be in the group list's order and
     * at least as long, or ArrayList.get throws IndexOutOfBoundsException.
     */
    public static void undoSwitchTemplateLayer(TemplateLayer current_template_layer, ArrayList<TemplateUndoBean> historyList) {
        int index = 0;
        for (EltGroup selectView : current_template_layer.getEltGrouplist()) {
            TPItemBase area = selectView.getAreaItemTP();
            TemplateUndoBean infoBean = historyList.get(index);
            area.setLeft(infoBean.left);
            area.setRight(infoBean.right);
            area.setRotate(infoBean.rotate);
            area.setTop(infoBean.top);
            area.setBottom(infoBean.bottom);
            index++;
        }
    }

    /**
     * 按新的宽高刷新模板层中各group及其元素的大小与位置
     */
    public void changePhotoRefreshTPData(TemplateLayer layer,
                                         final float currentW, final float currentH, boolean isNew) {
        // A null layer is ignored. Otherwise each group is rebuilt for the new size and its user
        // translate is scaled to the new free space.
        if (layer == null) {
            return;
        }
        for (EltGroup group : layer.getEltGrouplist()) {
            TPItemBase area = group.getAreaItemTP();
            // 原始模板值
            float parentWidth = group.getParentW();
            float parentHeight = group.getParentH();
            float elementWidth = group.getwWidth();
            float elementHeight = group.getwHeight();
            // The old drawn size is the built size × 0.4, matching how the group was scaled at
            // creation.
            float scale = INIT_ZOOM_SCALE;

            float current_initTranslateY = group.initTranslateY;
            float current_initTranslateX = group.initTranslateX;

            // The old room between the group's initial position and the far edge is kept as the
            // reference for a positive user translate. Example: parent 1000, wWidth 2000 (800
            // drawn), initTranslateX 100 gives 100.
            float max_doTranslateY = parentHeight - elementHeight * scale - current_initTranslateY;
            float max_doTranslateX = parentWidth - elementWidth * scale - current_initTranslateX;

            float src_H = (1.0f - area.getTop()
                    - area.getBottom()) * currentH;
            float src_W = (1.0f - area.getLeft() - area.getRight())
                    * currentW;

            float cal_frame_top, cal_frame_left; //left,top

            float desiredHeight, desiredWidth;//裁剪后二层图得宽和高

            float cutWidth = 0, cutHeight = 0;

            // Same aspect fit as createAreaGroup, but against the new currentW × currentH.
            if (src_W / src_H < area.getAspectRatio()) {// 以w为标准适配
                desiredWidth = (1.0f - area.getLeft()
                        - area.getRight()) * currentW;
                desiredHeight = desiredWidth / area.getAspectRatio();
                cutWidth = src_W - desiredWidth;
                cutHeight = src_H - desiredHeight;
                cal_frame_left = area.getLeft() * currentW;
                cal_frame_top = area.getTop() * currentH
                        + (cutHeight) / 2f;
            } else {// 以H为标准适配
                desiredHeight = (1.0f - area.getTop()
                        - area.getBottom()) * currentH;
                desiredWidth = area.getAspectRatio() * desiredHeight;
                cutWidth = src_W - desiredWidth;
                cutHeight = src_H - desiredHeight;
                cal_frame_left = area.getLeft() * currentW + (cutWidth) / 2f;
                cal_frame_top = area.getTop() * currentH;
            }

            group.cutWidth = cutWidth;
            group.cutHeight = cutHeight;

            // 刷新完temaplate后各自(element&template)剩余的padding
            float currentRemainHeight = currentH - desiredHeight - cal_frame_top;
            // The room left after the frame in the new size pairs with max_doTranslateX when the
            // translate is rescaled below.
            float currentRemainWidth = currentW - desiredWidth - cal_frame_left;

            float newDesiredWidth, newDesiredHeight;
            // The group is rebuilt at 2.5× the fitted size, matching the 0.4 scale re-applied
            // after the reset.
            newDesiredWidth = desiredWidth
                    * INIT_BLOW_UPSCALE;
            newDesiredHeight = desiredHeight
                    * INIT_BLOW_UPSCALE;

            // The group is resized first, then its children against the new group size. isNew is
            // passed through as the recycle flag.
            group.changeBitmapSize(newDesiredWidth, newDesiredHeight, currentW, currentH, isNew);
            ArrayList<TElement> groupList = group.getGroupList();
            if (groupList != null) {
                resizeElements(groupList, newDesiredWidth, newDesiredHeight, currentW, currentH, false, isNew, 0);
            }

            // The matrix is rebuilt from identity: scale about the origin, then move to the new
            // frame.
            group.getwMatrix().reset();
            //对group做缩放
            group.initPostScale(INIT_ZOOM_SCALE, INIT_ZOOM_SCALE, 0, 0);
            group.initPostTranslate(cal_frame_left, cal_frame_top);

            // 进行group选择框的外观变化
            float doRotate = group.doRotate;
            group.doRotate = 0f;
            group.postRotate(doRotate, group.getwDes()[8], group.getwDes()[9]);
            float doScale = group.doScale;
            group.doScale = 1f;
            group.postScale(doScale, doScale, group.getwDes()[8], group.getwDes()[9]);

            float current_doTranslateX = group.doTranslateX;
            float current_doTranslateY = group.doTranslateY;
            // 按新旧剩余空间的比例换算平移量
            if (current_doTranslateX > 0) {
                if (max_doTranslateX != 0) {
                    current_doTranslateX = (current_doTranslateX
                            * currentRemainWidth / max_doTranslateX);
                }
            } else {
                if (current_initTranslateX != 0) {
                    current_doTranslateX = (current_doTranslateX * cal_frame_left / current_initTranslateX);
                }
            }

            if (current_doTranslateY > 0) {
                if (max_doTranslateY != 0) {
                    current_doTranslateY = (current_doTranslateY
                            * currentRemainHeight / max_doTranslateY);
                }

            } else {
                if (current_initTranslateY != 0) {
                    current_doTranslateY = (current_doTranslateY * cal_frame_top / current_initTranslateY);
                }
            }

            // Both are cleared before postTranslate applies the rescaled shift.
            group.doTranslateX = 0;
            group.doTranslateY = 0;

            float temp_center_x = group.getwDes()[8] + current_doTranslateX;
            float temp_center_y = group.getwDes()[9] + current_doTranslateY;
            //防止选择框的中心点移出父视图
            if (temp_center_x < 0) {
                current_doTranslateX = current_doTranslateX
                        - temp_center_x;
            }

            if (temp_center_x > group.getParentW()) {
                current_doTranslateX = current_doTranslateX
                        - temp_center_x + group.getParentW();
            }

            if (temp_center_y < 0) {
                current_doTranslateY = current_doTranslateY
                        - temp_center_y;
            }
            if (temp_center_y > group.getParentH()) {
                current_doTranslateY = current_doTranslateY
                        - temp_center_y + group.getParentH();
            }
            group.postTranslate(current_doTranslateX,
                    current_doTranslateY);

        }
    }

    /**
     * Sizes the layer's first area to fit text. Start at 0.1 × view height, measure the widest
     * line, pad height by 1.4 for one row or 1.1 for more, and widen by 1.2. If that exceeds the
     * view width, shrink the size once by width/viewW + 0.1 and measure again. It ends by storing
     * the font ratio, aspect ratio and symmetric margins, then refreshing the layer at the view
     * size.
     */
    public void changeTextTemplateLayer(TemplateLayer mCurrentTemplateLayer, String text, float mViewWidth, float mViewHeight) {
        Paint paint = new Paint();
        float h = mViewHeight * INIT_SIGNL_TEXT_HIGHT;
        paint.setTextSize(h);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float line_h = fm.bottom - fm.top;
        String text_split[] = Utility.getSplitString(text);

        // A null split leaves the template unchanged.
        if (text_split == null) {
            return;
        }
        int row_count = text_split.length;
        float font_max_width = 0, font_max_height, bounds;
        float cacuText_width;
        for (int i = 0; i < row_count; i++) {
            cacuText_width = paint.measureText(text_split[i]);
            if (font_max_width < cacuText_width) {
                font_max_width = cacuText_width;
            }
        }
        float temp_font_H = line_h * row_count;
        if (row_count == 1) {// 单行时高度放大1.4倍
            font_max_height = temp_font_H * 1.4f;
        } else {// 多行时高度放大1.1倍
            font_max_height = temp_font_H * (1.1f);
        }

        // 估计最大pieceMaxWidth,若超出最大限制,就缩小字体

        font_max_width = font_max_width * 1.2f;

        if (font_max_width > mViewWidth) {// 将字号缩小
            // Example: view width 1000 and padded width 1200 give scale 1.3, so a 150 text size
            // becomes about 115.4. The +0.1 leaves extra room below the limit.
            float scale = font_max_width / mViewWidth + 0.1f;
            h = h / scale;

            paint.setTextSize(h);
            fm = paint.getFontMetrics();
            line_h = fm.bottom - fm.top;
            text_split = Utility.getSplitString(text);
            if (text_split == null) {
                return;
            }
            row_count = text_split.length;

            font_max_width = 0;
            for (int i = 0; i < row_count; i++) {
                cacuText_width = paint.measureText(text_split[i]);
                if (font_max_width < cacuText_width) {
                    font_max_width = cacuText_width;
                }
            }
            temp_font_H = line_h * row_count;
            if (row_count == 1) {// 单行时高度放大1.4倍
                font_max_height = temp_font_H * 1.4f;
            } else {// 多行时高度放大1.1倍
                font_max_height = temp_font_H * (1.1f);
            }

            font_max_width = font_max_width * 1.2f;
        }

        // The first area item and its first child must exist and hold a text item.
        TPTextItem textItem = mCurrentTemplateLayer
                .getwMTemplate().getItems().get(0).getAreaItem().getItems()
                .get(0).getTextItem();

        textItem.setEidtable(true);
        // The font height is stored as a fraction of the padded box height rather than in pixels.
        textItem.setFontheight(h / font_max_height);
        textItem.setText(text);

        float text_width = font_max_width / mViewWidth;
        float aspectRatio = font_max_width / font_max_height;

        TPItemBase areaitemTP = mCurrentTemplateLayer.getwMTemplate().getItems().get(0);
        areaitemTP.setAspectRatio(aspectRatio);
        // Top equals bottom and left equals right, so the area sits centred before
        // changePhotoRefreshTPData fits it.
        bounds = (1.0f - (text_width / aspectRatio)) / 2;
        areaitemTP.setTop(bounds);
        areaitemTP.setBottom(bounds);
        bounds = (1.0f - (text_width)) / 2;
        areaitemTP.setLeft(bounds);
        areaitemTP.setRight(bounds);
        //更新数据
        changePhotoRefreshTPData(mCurrentTemplateLayer, mViewWidth, mViewHeight, false);
    }


    /**
     * 根据解析得到的模板新建一个templateLayer
     *
     * @param select        解析得到的template的实体
     * @param currentW      图层宽度
     * @param currentH      图层高度
     * @param elementZoomed 是否对元素size的放大
     * @return 新建的模板层
     */
    public TemplateLayer newAndInitTemplateLayer(WMTemplate select,
                                                 final float currentW, final float currentH, final boolean elementZoomed) {

        String templatePath;
        templatePath = select.getPath();

        // The image root depends on the template's state: system templates use the asset scheme,
        // downloaded ones the SD scheme, custom ones EltBitmap.CUSTOM_TEMPLATE; any other state
        // keeps the raw path.
        switch (select.getState()) {
            case WMTemplate.KSTATE_SYS:
                templatePath = TemplateUtils.Scheme.ASSETPART.wrap(templatePath);
                break;
            case WMTemplate.KSTATE_DOWN:
                templatePath = TemplateUtils.Scheme.SDPART.wrap(templatePath);
                break;
            case WMTemplate.KSTATE_CUSTOM:
                templatePath = EltBitmap.CUSTOM_TEMPLATE;//自定义模板
                break;
            default:
                break;
        }
        // The layer size is truncated to int, while the groups are built with the float sizes.
        TemplateLayer layer = new TemplateLayer(EditType.EDIT_WATERMARK, (int) currentW,
                (int) currentH);
        ArrayList<EltGroup> groupList = new ArrayList<EltGroup>();
        for (TPItemBase item : select.getItems()) {
            EltGroup view = createAreaGroup(item, currentW, currentH, templatePath, elementZoomed);
            // Areas without a child list yield null and are left out, so the group list may be
            // shorter than the item list.
            if (view != null) {
                groupList.add(view);
            }
        }
        layer.setEltGrouplist(groupList);
        layer.setwMTemplate(select);

        return layer;
    }

    /**
     * Recomputes each element's box from its margin fractions against the new group size and
     * resizes it. Horizontal rows recurse with the full group size and are then laid out again in
     * one row using the row item's align type.
     */
    private void resizeElements(ArrayList<TElement> groupElements, float groupWidth, float groupHeight, float layerW, float layerH, boolean isLinearLayout, boolean recycle, int mExtendAlignType) {
        float des_W;
        float des_H;
        float translat_x;
        float translat_y;
        for (TElement e : groupElements) {
            TPItemBase itemBaseTP = e.getItemBaseTP();
            des_W = groupWidth * (1.0f - itemBaseTP.getLeft() - itemBaseTP.getRight());
            des_H = groupHeight * (1.0f - itemBaseTP.getTop() - itemBaseTP.getBottom());

            translat_x = groupWidth * itemBaseTP.getLeft();
            translat_y = groupHeight * itemBaseTP.getTop();

            if (itemBaseTP.getType() == 2) {
                EltBitmap eb = (EltBitmap) e;
                eb.changeBitmap(des_W, des_H, layerW, layerH, recycle);
            } else if (itemBaseTP.getType() == 1) {
                EltText et = (EltText) e;
                // Text elements get both parent dimensions; geo and time get only the parent
                // height.
                et.parentH = groupHeight;
                et.parentW = groupWidth;
                e.changeBitmap(des_W, des_H, layerW, layerH, recycle);
            } else if (itemBaseTP.getType() == 4) {
                EltGeo et = (EltGeo) e;
                et.parentH = groupHeight;
                e.changeBitmap(des_W, des_H, layerW, layerH, recycle);
            } else if (itemBaseTP.getType() == 3) {
                EltTime et = (EltTime) e;
                et.parentH = groupHeight;
                e.changeBitmap(des_W, des_H, layerW, layerH, recycle);
            } else if (itemBaseTP.getType() == 7) {

                EltLinearLayout et = (EltLinearLayout) e;
                et.initHandlerData();
                // The row itself is sized to the whole group. Its children are handled by the
                // recursive call, which sets isLinearLayout to true.
                et.changeBitmapSize(groupWidth, groupHeight, layerW, layerH, recycle);
                ArrayList<TElement> subgroupList = et.getGroupList();

                resizeElements(subgroupList, groupWidth, groupHeight, layerW, layerH, true, recycle, itemBaseTP.getExtendAlignType());

            } else {
                e.changeBitmap(des_W, des_H, layerW, layerH, recycle);
            }

            // Every element gets a fresh matrix and a refresh flag. Rows get no translate here,
            // since only their children are positioned.
            if (itemBaseTP.getType() == 7) {
                e.getwMatrix().reset();
                e.setNeedRefresh(true);
            } else {
                e.getwMatrix().reset();
                e.setNeedRefresh(true);
                e.initPostTranslate(translat_x, translat_y);
            }

        }

        // Inside a row, the per-item translates set above are replaced by the horizontal layout.
        if (isLinearLayout) {
            changeLinearSubItemPosition(groupElements, groupWidth, groupHeight, mExtendAlignType);
        }

    }

    /**
     * Places a photo on a graffiti template. The width fraction starts at 0.65 and drops to
     * src/dest when the source is smaller than the destination. The other fraction follows the
     * source aspect ratio, and createAreaGroup then fits the box to that ratio. Example: dest
     * 1080×1920, src 4000×3000 give ws 0.65, rs ≈1.333, hs 0.4875, left/right 0.175, top/bottom
     * ≈0.256.
     */
    public TemplateLayer newAndInitTemplateLayerForGraffiti(String photo, float srcWidth, float srcHeight, float desWidth, float desHeight, int pageNumber) {
        float ws = 0.65f;
        float hs;
        float rs;
        if (desWidth < desHeight) {
            if (srcWidth > srcHeight) {
                if (srcWidth < desWidth) {
                    ws = srcWidth / desWidth;
                }
                rs = srcWidth / srcHeight;
                hs = ws / rs;
            } else {
                if (srcHeight < desHeight) {
                    ws = srcHeight / desHeight;
                }
                rs = srcWidth / srcHeight;
                hs = ws;
                ws = rs * hs;
            }
        } else {
            if (srcWidth < srcHeight) {
                if (srcHeight < desHeight) {
                    ws = srcHeight / desHeight;
                }
                rs = srcWidth / srcHeight;
                hs = ws;
                ws = rs * hs;
            } else {
                if (srcWidth < desWidth) {
                    ws = srcWidth / desWidth;
                }
                rs = srcWidth / srcHeight;
                hs = ws / rs;
            }
        }

        WMTemplate select = TemplateData.instance().getGraffitiTemplate();
        // The page number is appended to the template name with an underscore on each call.
        select.setName(select.getName() + "_" + pageNumber);
        TPItemBase itembase = select.getItems().get(0);
        itembase.setAspectRatio(rs);
        float bounds;
        bounds = (1.0f - hs) / 2;
        itembase.setTop(bounds);
        itembase.setBottom(bounds);
        bounds = (1.0f - ws) / 2;
        itembase.setLeft(bounds);
        itembase.setRight(bounds);

        TemplateLayer layer = new TemplateLayer(EditType.EDIT_PAINT, (int) desWidth,
                (int) desHeight);
        ArrayList<EltGroup> groupList = new ArrayList<EltGroup>();
        for (TPItemBase item : select.getItems()) {
            // These groups use a null root path and zoom, and nulls are not filtered, so the
            // graffiti template's first area must have a child list.
            EltGroup view = createAreaGroup(item, desWidth, desHeight, null, true);
            groupList.add(view);
        }

        TElement element = groupList.get(0).getGroupList().get(0);
        // The photo path is set on the first element's image item after the element has been
        // created.
        element.getItemBaseTP().getImgItem().setPath(photo);

        layer.setEltGrouplist(groupList);
        layer.setwMTemplate(select);
        return layer;
    }

    /**
     * Builds a new text template layer. Sizing is the same as changeTextTemplateLayer, plus the
     * typeface chosen in EditModel when it isn't −1. Returns null when the text can't be split.
     */
    public TemplateLayer newAndInitTemplateLayerForText(String text, float desWidth, float desHeight, int pageNumber) {
        Paint paint = new Paint();
        float h = desHeight * INIT_SIGNL_TEXT_HIGHT;
        paint.setTextSize(h);
        if (EditModel.textTypeFace != -1) {
            paint.setTypeface(FontData.getInstance().getTypeface(EditModel.textTypeFace));
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float line_h = fm.bottom - fm.top;
        String text_split[] = Utility.getSplitString(text);

        if (text_split == null) {
            return null;
        }
        int row_count = text_split.length;
        float font_max_width = 0, font_max_height, bounds;
        float cacuText_width;
        for (int i = 0; i < row_count; i++) {
            cacuText_width = paint.measureText(text_split[i]);
            if (font_max_width < cacuText_width) {
                font_max_width = cacuText_width;
            }
        }
        float temp_font_H = line_h * row_count;
        if (row_count == 1) {// 单行时高度放大1.4倍
            font_max_height = temp_font_H * 1.4f;
        } else {// 多行时高度放大1.1倍
            font_max_height = temp_font_H * (1.1f);
        }

        // 估计最大pieceMaxWidth,若超出最大限制,就缩小字体

        font_max_width = font_max_width * 1.2f;

        if (font_max_width > desWidth) {// 将字号缩小
            float scale = font_max_width / desWidth + 0.1f;
            h = h / scale;

            paint.setTextSize(h);
            fm = paint.getFontMetrics();
            line_h = fm.bottom - fm.top;
            text_split = Utility.getSplitString(text);
            if (text_split == null) {
                return null;
            }
            row_count = text_split.length;

            font_max_width = 0;
            for (int i = 0; i < row_count; i++) {
                cacuText_width = paint.measureText(text_split[i]);
                if (font_max_width < cacuText_width) {
                    font_max_width = cacuText_width;
                }
            }
            temp_font_H = line_h * row_count;
            if (row_count == 1) {// 单行时高度放大1.4倍
                font_max_height = temp_font_H * 1.4f;
            } else {// 多行时高度放大1.1倍
                font_max_height = temp_font_H * (1.1f);
            }

            font_max_width = font_max_width * 1.2f;
        }

        WMTemplate select = TemplateData.instance().getTextTemplate();
        select.setName(select.getName() + "_" + pageNumber);
        TPTextItem textItem = select.getItems().get(0).getAreaItem().getItems()
                .get(0).getTextItem();
        // The text is set to black and given the chosen font index before the layer is built.
        textItem.setColor("#000000");
        textItem.setEidtable(true);
        textItem.setFontheight(h / font_max_height);
        textItem.setFont(EditModel.textTypeFace);
        textItem.setText(text);

        float ws, hs, aspectRatio;
        // A portrait destination sizes by width and a landscape or square one by height. Example:
        // dest 1080×1920 with padded text 900×200 gives ws ≈0.833, aspect 4.5, hs ≈0.185.
        if (desWidth < desHeight) {
            ws = font_max_width / desWidth;
            aspectRatio = font_max_width / font_max_height;
            hs = ws / aspectRatio;
        } else {
            hs = font_max_height / desHeight;
            aspectRatio = font_max_width / font_max_height;
            ws = hs * aspectRatio;
        }

        TPItemBase itembase = select.getItems().get(0);
        itembase.setAspectRatio(aspectRatio);
        bounds = (1.0f - hs) / 2;
        itembase.setTop(bounds);
        itembase.setBottom(bounds);
        bounds = (1.0f - ws) / 2;
        itembase.setLeft(bounds);
        itembase.setRight(bounds);

        TemplateLayer layer = new TemplateLayer(EditType.EDIT_TEXT, (int) desWidth,
                (int) desHeight);
        ArrayList<EltGroup> groupList = new ArrayList<EltGroup>();
        for (TPItemBase item : select.getItems()) {
            EltGroup view = createAreaGroup(item, desWidth, desHeight, null, true);
            groupList.add(view);
        }

        // The text is written again on the built element's item, which createAreaGroup reached
        // through the same area list.
        TElement element = groupList.get(0).getGroupList().get(0);
        TPTextItem itemBean = element.getItemBaseTP().getTextItem();
        itemBean.setText(text);

        layer.setEltGrouplist(groupList);
        layer.setwMTemplate(select);
        return layer;
    }
}
