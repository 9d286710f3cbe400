/*
 * Shows the three photo quality choices as a radio group, checks the one matching the stored
 * value, then listens for the user's tap. The tap maps the button back to its 0, 1 or 2 code,
 * saves it through PreferenceUtil and closes the screen. The stored value is checked before the
 * listener is set, so the listener fires only for the user's tap.
 */
package com.zenrivo.watermark.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.RadioGroup;

import com.zenrivo.watermark.R;
import com.zenrivo.watermark.utility.PreferenceUtil;

/**
 * Chooses the quality of the saved photos: 0 normal (640 px), 1 general (1248 px) or 2 high
 * (full size). The choice is stored at once and the screen closes; settings re-reads it.
 */
public class PhotoDefinitionAct extends BaseActivity {

    public RadioGroup definitionGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_definition_act);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow it shows comes back as android.R.id.home in onOptionsItemSelected, where it
        // closes this screen.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.scr_photo_definition);

        definitionGroup = (RadioGroup) findViewById(R.id.rg_definition);
        // A stored value outside 0 to 2 leaves no button checked, and the first tap then stores a
        // valid code.
        switch (PreferenceUtil.get().getPhotoDefinition()) {
            case 0:
                definitionGroup.check(R.id.rb_definition_normal);
                break;
            case 1:
                definitionGroup.check(R.id.rb_definition_general);
                break;
            case 2:
                definitionGroup.check(R.id.rb_definition_high);
                break;
        }
        // Set after the initial check, so only the user's choice is stored.
        definitionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each button id maps back to the same code the switch above read; an id matching
                // none of the three stores nothing.
                switch (checkedId) {
                    case R.id.rb_definition_normal:
                        PreferenceUtil.get().setPhotoDefinition(0);
                        break;
                    case R.id.rb_definition_general:
                        PreferenceUtil.get().setPhotoDefinition(1);
                        break;
                    case R.id.rb_definition_high:
                        PreferenceUtil.get().setPhotoDefinition(2);
                        break;
                }
                // Runs after every change, even one that stored nothing, so one tap both saves and
                // closes.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes, returning to whichever screen opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getPageName() {
        // A fixed name this screen reports through BaseActivity's getPageName.
        return "photoDefinitionFACT";
    }
}
