/*
 * Crop screen built on CropImage that replaces the action bar title with a custom bar holding a
 * mode spinner, a cancel icon and a crop label. Choosing a spinner entry switches the crop image
 * view between rectangular mode 1 and freehand mode 2, the crop label saves through onSaveClicked,
 * and cancel finishes the activity. The overridden initUI sets up the bar first, then the content
 * view and the crop image view.
 */
package com.galdador.android.acernote.ui.imagecrop;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdador.android.acernote.R;

public class ImageObjectCropActivity extends CropImage implements AdapterView.OnItemSelectedListener,
        View.OnClickListener {

    private ArrayAdapter<CharSequence> mAdapter;
    private Spinner mModeSpinner;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    protected void initUI() {
        ActionBar mActionBar = getActionBar();
        mActionBar.setHomeButtonEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        View nav = getLayoutInflater().inflate(R.layout.image_crop_actionbar, null);

        mModeSpinner = (Spinner) nav.findViewById(R.id.mode_spinner);
        ImageView cancel = (ImageView) nav.findViewById(R.id.cancel_crop);
        cancel.setOnClickListener(this);
        TextView crop = (TextView) nav.findViewById(R.id.crop);
        crop.setOnClickListener(this);

        // Use "mAdapter" as the Spinner adapter, and "simple_spinner_dropdown_item" as the
        // dropdown layout.
        mAdapter = ArrayAdapter.createFromResource(this, R.array.crop_mods,
                android.R.layout.simple_spinner_dropdown_item);
        mModeSpinner.setAdapter(mAdapter);

        mModeSpinner.setOnItemSelectedListener(this);

        mActionBar.setCustomView(nav);

        /* --- init image view --- */
        setContentView(R.layout.image_object_crop);
        CropImageView vCropImageView = (CropImageView) findViewById(R.id.image);
        setCropImageView(vCropImageView);
        initImageView();

        // The style is only changed when the view holds exactly one highlight.
        if (vCropImageView.mHighlightViews.size() == 1) {
            vCropImageView.mHighlightViews.get(0).setStyle(10);
        }
    }

    private void saveCropImage() {
        try {
            // Any exception from saving is printed and swallowed rather than passed on, and the
            // activity is not finished here.
            onSaveClicked();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> view, View row, int pos, long id) {
        // The entry is matched by its display text against the rectangular_selection string; every
        // other entry selects freehand mode.
        String mode = mAdapter.getItem(pos).toString();
        String RECT_MODE = getResources().getString(R.string.rectangular_selection);
        int m = getCropImageView().getCropMode();
        // Crop mode 1 is rectangular, 2 is free hand
        if (!mode.equals(RECT_MODE)) {
            // setCropMode is only called when the mode actually changes.
            if (m != 2) {
                getCropImageView().setCropMode(2);
            }
        } else {
            if (m != 1) {
                getCropImageView().setCropMode(1);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two registered in initUI are ignored.
        switch (v.getId()) {
        case R.id.crop:
            saveCropImage();
            break;
        case R.id.cancel_crop:
            finish();
            break;
        }
    }
}
