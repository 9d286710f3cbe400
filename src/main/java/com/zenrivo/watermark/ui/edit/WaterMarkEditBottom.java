/*
 * Shows a bottom editing panel with two horizontal lists: template classifications, and the
 * templates of the selected classification. Tapping a classification runs
 * selectedTemplateClassify, which rebuilds templates from TemplateData with leading action entries
 * that carry negative tags, then hands the list to the template adapter 100 ms later on the main
 * thread. Tapping a template either sends a message code to the Handler given by setwHandler, or
 * clones the template into EditModel.wmTemplate, marks the current EditData as needing save and
 * sends 8001. The TemplateData callbacks re-run the selection, so setwHandler must be called
 * before any tap or callback that sends messages.
 */
package com.zenrivo.watermark.ui.edit;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.adapter.TemplateClassifyAdapter;
import com.zenrivo.watermark.adapter.TemplatesListAdapter;
import com.zenrivo.watermark.model.EditModel;
import com.zenrivo.watermark.template.TemplateData;
import com.zenrivo.watermark.template.WMTemplate;
import com.zenrivo.watermark.ui.edit.data.EditData;
import com.zenrivo.watermark.ui.edit.helper.WMTemplateCloneHelper;
import com.zenrivo.watermark.utility.AsynchronousHandler;
import com.zenrivo.watermark.utility.PreferenceUtil;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class WaterMarkEditBottom extends LinearLayout implements
		TemplateData.TemplateDataCallback {

	public HorizontalListView templatesListView;
	public TemplatesListAdapter templatesAdapter;

	public HorizontalListView classifyListView;
	public TemplateClassifyAdapter classifyAdapter;

	public Handler handler;

	/**
	 * Tag of the current classification, compared in dataChange; the default 1 matches the default
	 * selection of index 2 with tag 1.
	 */
	public int classifyTag = 1;
	
	/**
	 * Replaced by a new list on each selection; the adapter only receives it when the delayed
	 * runnable posted by selectedTemplateClassify runs.
	 */
	public ArrayList<WMTemplate> templates;
	public static final String ADD_CUSTOM_TEMPLATE = "to_add_custom_template";
	
	public Context context;	
	/**
	 * Adapter position of the current classification, reused by dataChange to rebuild the same
	 * selection.
	 */
	public int classifyIndex = 2;
	
	
	/**
	 * Inflates the layout and wires both adapters and click listeners; templates is still null
	 * here, so the template adapter starts without a list until a selection posts one.
	 */
	public WaterMarkEditBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_edit_watermark, this);
		templatesListView = (HorizontalListView) findViewById(R.id.lv_templates);
		templatesAdapter = new TemplatesListAdapter(context, templates, templatesListView);
		templatesListView.setAdapter(templatesAdapter);

		classifyListView = (HorizontalListView) findViewById(R.id.lv_template_classify);
		classifyAdapter = new TemplateClassifyAdapter(context, null, handler, classifyListView);
		classifyListView.setAdapter(classifyAdapter);

		classifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tag comes from the classify adapter's list at the tapped position, so the
				// adapter's list and its views must stay in the same order.
				selectedTemplateClassify(position, classifyAdapter.getList().get(position).tag);
			}
		});

		templatesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the list the adapter shows, including the leading action
				// entries. templates may already hold another classification's list.
				WMTemplate tp = templatesAdapter.getItem(position);
				// negative tags mark action entries, not real templates
				switch (tp.getTag()) {
				// In the tag 101 list the first entry is the -102 action, so position - 1 is the
				// index into TemplateData's custom template list; this case then falls through to
				// the lock check and clone below.
				case 101: 
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("useMyTemplate", "useMyTemplate");
					MobclickAgent.onEvent(WApplication.wApplication, "element", map);
					WApplication.get().getAnalyticsHelper().onEvent("element", "useMyTemplate");
					TemplateData.instance().useCustomTemplate(position - 1);
					break;
				case -102: {
					HashMap<String, String> map2 = new HashMap<String, String>();
					map2.put("useCustomTemplate", "useCustomTemplate");
					MobclickAgent.onEvent(WApplication.wApplication, "element", map2);
					WApplication.get().getAnalyticsHelper().onEvent("element", "useCustomTemplate");
					// -102 leads the tag 101 list, -101 follows -100 only in the tag 1 list, and
					// -100 leads every other list; each action sends its code and returns without
					// touching EditModel.
					handler.sendEmptyMessage(8010);
					return;
				}
				case -101:
					handler.sendEmptyMessage(8011);
					return;
				case -100: {
					HashMap<String, String> map3 = new HashMap<String, String>();
					map3.put("gotoShop", "gotoShop");
					MobclickAgent.onEvent(WApplication.wApplication, "edit", map3);
					WApplication.get().getAnalyticsHelper().onEvent("edit", "gotoShop");
					handler.sendEmptyMessage(8012);
					return;
				}
				default:
					break;
				}
				// A locked template is refused with 8013 unless TemplateData.tpHadUnlocked is set
				// for all templates.
				if( !TemplateData.tpHadUnlocked && tp.isLocked()) {
					handler.sendEmptyMessage(8013);
				} else {
					// A template with a null or empty item list is ignored, with no message sent.
					if(null==tp.getItems()||tp.getItems().size()<=0) {
						return;
					}
					EditData ed = EditModel.getInstance(context).getCurEditData();
					ed.setNeedSave(true);
					// The edit works on the copy from WMTemplateCloneHelper rather than on the
					// instance held in the list.
					EditModel.wmTemplate = WMTemplateCloneHelper.cloneWMTemplate(tp);
					handler.sendEmptyMessage(8001);
				}
			}
		});
	}

	/**
	 * Leaves the layout uninflated, so every view, adapter and context field stays null and any
	 * method here that uses them would throw.
	 */
	public WaterMarkEditBottom(Context context) {
		super(context);
	}

	/**
	 * Splits the screen width into cols items with cols + 1 gaps; with WIDTH 1080, a 20 px gap and
	 * 4 columns, (1080 - 100) / 4 = 245, using integer division, so cols must not be 0.
	 */
	public int calcItemWidth(int cols) {
		int mWidth = WApplication.WIDTH - context.getResources().getDimensionPixelSize(R.dimen.gridview_space)*(cols + 1);
		return mWidth/cols;
	}
	
	/**
	 * Any init state other than success or none, such as a load already running, does nothing here
	 * and relies on initFinished to make the first selection.
	 */
	public void initWMBottom() {
		if (TemplateData.instance().getInitState() == TemplateData.INITSUCCESS) {
			selectedTemplateClassify(2, 1);
		}else if (TemplateData.instance().getInitState() == TemplateData.NONE) {
			TemplateData.instance().startInit(1);
		}
	}

	public void notifyTPAdapter() {
		if (null != templatesAdapter) {
			templatesAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Index and tag are stored before the list is built, so a dataChange during the delay compares
	 * against the new tag.
	 */
	public void selectedTemplateClassify(int index, int tag) {
		// Selecting position 0 first asks the host, through 8016, to show the custom-template
		// guide while the preference asks for it.
		if (index == 0 && PreferenceUtil.get().isNeedShowGuideCustom()){
			handler.sendEmptyMessage(8016);
		}
		classifyAdapter.selectedIndex(index);
		classifyIndex = index;
		classifyTag = tag;
		// Resulting shapes: tag 101 gives [-102, custom templates], tag 100 gives [-100, my
		// templates], tag 1 gives [-100, -101, templates tagged 1], and any other tag t gives
		// [-100, templates tagged t].
		if(tag == 100 || tag == 101) {
			templates = new ArrayList<WMTemplate>();
			if (tag == 101) {
				WMTemplate addTemplate = new WMTemplate();
				addTemplate.setTag(-102);
				templates.add(addTemplate);
				if(null==TemplateData.instance().customTemplaeList()) {
					// On a null source list the method returns early, before the scroll and the
					// post, so the adapter keeps showing its previous list and selectedItem is not
					// called.
					return;
				}
				for(WMTemplate item: TemplateData.instance().customTemplaeList()) {
					templates.add(item);
				}
			} else {
				WMTemplate addTemplate = new WMTemplate();
				addTemplate.setTag(-100);
				templates.add(addTemplate);
				if(null==TemplateData.instance().myTemplaeList()) {
					return;
				}
				for(WMTemplate item: TemplateData.instance().myTemplaeList()) {
					templates.add(item);
				}
			}
		} else {
			templates = new ArrayList<WMTemplate>();
			if (null==TemplateData.instance().templateList()) {
					return;
			}
			WMTemplate unLockTemplate = new WMTemplate();
			unLockTemplate.setTag(-100);
			templates.add(unLockTemplate);
			if (tag == 1) {
				WMTemplate addTemplate = new WMTemplate();
				addTemplate.setTag(-101);
				templates.add(addTemplate);
			}
			// Only templates whose tag equals the classification tag are kept, in TemplateData's
			// order.
			for(WMTemplate item: TemplateData.instance().templateList()) {
				if(item.getTag() == tag) {
					templates.add(item);
				}
			}
		}
		templatesListView.scrollTo(0); 
		// The runnable reads the templates field when it runs, so two selections within 100 ms
		// both end up posting the newer list.
		AsynchronousHandler.handlerMainThread().postDelayed(new Runnable() {
			public void run() {
				templatesAdapter.setList(templates);
				templatesAdapter.notifyDataSetChanged();
			}
		}, 100);
		classifyAdapter.selectedItem(index);
	}

	public void setwHandler(Handler whandler) {
		this.handler = whandler;
	}

	@Override
	public void dataChange(int dataType) {
		// dataType is compared as a classification tag, and only a change to the list on screen
		// triggers a rebuild.
		if (classifyTag == dataType) {
			selectedTemplateClassify(classifyIndex, dataType);
		}
	}

	@Override
	public void initFinished() {
		// Selects the same default, index 2 with tag 1, that initWMBottom uses once init has
		// already succeeded.
		selectedTemplateClassify(2, 1);
	}

}
