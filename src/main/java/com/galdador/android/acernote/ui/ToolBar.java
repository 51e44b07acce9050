/*
 * Builds a 3D toolbar from min3d objects: a colored panel, four square icon buttons (LEFT_1 on the
 * left, RIGHT_1 to RIGHT_3 on the right) and a title that gains a spinner background and
 * separators while selected. The constructor creates the buttons; onManageLayerTexture repositions
 * them for the current width and, on its first run, creates the panel, spinner container and
 * title. Text, font and TEXT-slot calls only take effect after that. Each part is named after a
 * Component constant, so mOnButtonClick can map a clicked object back to it for the BarCallback.
 */
package com.galdador.android.acernote.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import min3d.component.TextObject;
import min3d.core.GContext;
import min3d.core.Object3d;
import min3d.core.Object3dContainer;
import min3d.objectPrimitives.Rectangle;
import min3d.vos.Color4;
import min3d.vos.GLConfiguration;
import min3d.vos.Number3d;
import min3d.vos.Ray;

import com.galdador.android.acernote.R;

import java.util.ArrayList;
import java.util.List;

public class ToolBar extends Object3dContainer{
    private static final String TAG = "ActionBar";
    /**
     * Side length of each square button in world units; the right-hand Component sizes repeat the
     * same value.
     */
    private static final float ITEM_SIZE = 0.28067353f;

    private GContext mGContext;
    /**
     * Indexed by Component.getIndex(); the TEXT slot stays null until the title is created in
     * onManageLayerTexture.
     */
    private Object3d[] mBtnSet;
    /**
     * Per-instance copy of the Component sizes; only the LEFT_1 entry changes later, in
     * setComponentAppearence, which shifts the title.
     */
    private float[] mComponentSize;
    private BarCallback mBarCallback = null;
    private Object3dContainer mBtnSetContainer;
    private Object3dContainer mBackgroundPanel;
    private TextObject mNameObj;
    private int mOrientation;
    private Rectangle mSpinnerBackgroundObj;
    private Object3dContainer mSpinnerBackgroundContainer;
    
    public static interface BarCallback{
        public void onButtonClick(Component button);
    };
    
    /**
     * Indices run 0 to 4 for the five parts, and TOTAL (5) serves only as the array length. Enum
     * constants are shared, so resource ids and sizes set on them are seen by every ToolBar
     * instance.
     */
    public enum Component {
        LEFT_1(0, 0, 0f),
        RIGHT_1(LEFT_1.getIndex() + 1, 0, 0.28067353f),
        RIGHT_2(RIGHT_1.getIndex() + 1, 0, 0.28067353f),
        RIGHT_3(RIGHT_2.getIndex() + 1, 0, 0.28067353f),
        TEXT(RIGHT_3.getIndex() + 1, 0, 0f), 
        TOTAL(TEXT.getIndex() + 1, 0, 0f);

        private int mIndex;
        private int mResId;
        private float mSize;
        
        Component(int index, int resId, float size) {
            mIndex = index;
            mResId = resId;
            mSize = size;
        }

        public int getIndex() {
            return mIndex;
        }
        
        public void setResId(int resId) {
            mResId = resId;
        }
        
        public int getResId() {
            return mResId;
        }

        public void setSize(float size) {
            mSize = size;
        }
        
        public float getSize() {
            return mSize;
        }
    };
    
    min3d.listeners.OnClickListener mOnButtonClick = new min3d.listeners.OnClickListener() {

        @Override
        public void onClick(Object3d object, List<Object3d> pickedObjects,
                Number3d location) {
            if (mBarCallback != null) {
                // valueOf works because every clickable part is named after a constant; any other
                // name would throw IllegalArgumentException.
                mBarCallback.onButtonClick(Component.valueOf(object.name()));
            }
        }
    };

    public ToolBar(GContext context) {
        super(context);
        mGContext = context;
        // TOTAL is skipped in each loop since it is a count, not a part.
        mComponentSize = new float[Component.TOTAL.getIndex()];
        for (Component component : Component.values()) {
            if (component == Component.TOTAL) {
                break;
            }
            mComponentSize[component.getIndex()] = component.getSize();
        }
        
        mBtnSet = new Object3d[Component.TOTAL.getIndex()];
        mBtnSetContainer = new Object3dContainer(mGContext);
        // Buttons at z 0.002 sit in front of the title (0.001) and the spinner background
        // (0.0005).
        mBtnSetContainer.position().z = 0.002f;

        for (Component button : Component.values()) {
            if (button == Component.TOTAL) {
                break;
            }
            // TEXT gets no rectangle here; its slot is filled with the title object later.
            if (button != Component.TEXT) {
                Object3d btn = new Rectangle(mGContext, ITEM_SIZE, ITEM_SIZE, 1, 1);
                btn.name(button.name());
            
                btn.doubleSidedEnabled(true);
                btn.setBackgroundResource(button.getResId());
                btn.normalsEnabled(false);
                btn.vertexColorsEnabled(false);
                btn.defaultColor(new Color4(255, 255, 255, 255));
                btn.setOnClickListener(mOnButtonClick);
                mBtnSetContainer.addChild(btn);
                
                if (button == Component.LEFT_1) {
                    btn.position().x = -getWidth() / 2 + ITEM_SIZE / 2;
                }else {
                    // Packs the right buttons against the right edge: with width w and I =
                    // ITEM_SIZE, RIGHT_3 (index 3) lands at w/2 - I/2 and RIGHT_1 at w/2 - 2.5I.
                    btn.position().x = getWidth() / 2 + ITEM_SIZE / 2 - (Component.TEXT.getIndex() - button.getIndex()) * ITEM_SIZE;
                }

                mBtnSet[button.getIndex()] = btn;
            }
        }
        
       	// Sets resource id 0 for LEFT_1 and RIGHT_1, both on the shared constants and on the
       	// rectangles; RIGHT_2 and RIGHT_3 keep whatever id their constants already hold.
       	setButton(Component.LEFT_1, 0);
       	setButton(Component.RIGHT_1, 0);
    }
    
    private Rectangle setSpinnerBackground(float textWidth, float textHeight) {
    	
    	// The previous rectangle loses its background and listener before being replaced, since a
    	// new one is built on every selected layout pass.
    	if (mSpinnerBackgroundObj != null) {
    		mSpinnerBackgroundObj.setBackgroundResource(0);
    		mSpinnerBackgroundObj.setOnClickListener(null);
    	}
    	
    	Resources res = mGContext.getContext().getResources();
    	// The dimension is read as a string and parsed, so the resource must hold a plain number.
    	float spinnerTextPdX = Float.parseFloat(res.getString(R.dimen.spinner_text_padding_dx));
    	float spinnerTextPdY = Float.parseFloat(res.getString(R.dimen.spinner_text_padding_dy));
    	mSpinnerBackgroundObj = new Rectangle(mGContext,
                textWidth + spinnerTextPdX, 
                textHeight + spinnerTextPdY,
                1,
                1);
    	mSpinnerBackgroundObj.setOnClickListener(mOnButtonClick);
    	// Named TEXT so a tap on the padded background reports the TEXT component.
    	mSpinnerBackgroundObj.name(Component.TEXT.name());
    	mSpinnerBackgroundObj.normalsEnabled(false);
    	mSpinnerBackgroundObj.doubleSidedEnabled(true);
    	mSpinnerBackgroundObj.vertexColorsEnabled(false);
        mSpinnerBackgroundObj.setBackgroundResource(R.drawable.acer_spinner_bg);
        mSpinnerBackgroundObj.setClickable(true);
        return mSpinnerBackgroundObj;
    }
    
    @Override
    protected void onConfigurationChanged(GLConfiguration config) {
        super.onConfigurationChanged(config);
        // mOrientation starts at 0, so the first configuration with any other orientation also
        // triggers invalidate.
        if (mOrientation != config.mOrientation) {
            invalidate();
            mOrientation = config.mOrientation;
        }
    }
    
    @Override
    protected void onManageLayerTexture() {
        super.onManageLayerTexture();
        for (Component component : Component.values()) {
            if (component == Component.TOTAL) {
                break;
            }
            if (component != Component.TEXT) {
                Object3d btn = mBtnSet[component.getIndex()];
                if (component == Component.LEFT_1) {
                    btn.position().x = -getWidth() / 2 + ITEM_SIZE / 2;
                }else {
                    // The negative margin shifts the right group rightward: with I = 0.28067353,
                    // RIGHT_3 ends at w/2 - 0.2 and RIGHT_1 at w/2 - 0.2 - 2I.
                    float margin = -0.08067353f;
                    btn.position().x = getWidth() / 2 - ITEM_SIZE
                            - margin -
                            (Component.TEXT.getIndex() - component.getIndex() - 1) * ITEM_SIZE;
                }
            }
        }
        // Created once as a 1 by 0.34 rectangle; its x scale is set to the bar width at the end of
        // each pass.
        if (mBackgroundPanel == null) {
            mBackgroundPanel = new Rectangle(mGContext, 1.0f,
                    0.34f, 10,
                    10);
            mBackgroundPanel.normalsEnabled(false);
            mBackgroundPanel.doubleSidedEnabled(true);
            mBackgroundPanel.vertexColorsEnabled(false);
            int color = getGContext().getContext().getResources().getColor(R.color.action_bar_bg);
            mBackgroundPanel.defaultColor(new Color4(Color.red(color), Color.green(color),
                    Color.blue(color), Color.alpha(color)));
            addChild(mBackgroundPanel);
        }

        if (mSpinnerBackgroundContainer == null) {
            mSpinnerBackgroundContainer = new Object3dContainer(mGContext);
            mSpinnerBackgroundContainer.position().z = 0.0005f;
            addChild(mSpinnerBackgroundContainer);
        }
        // The title may span the gap between the LEFT_1 and RIGHT_1 centers; this becomes its max
        // width below.
        float textWidth = mBtnSet[Component.RIGHT_1.getIndex()].position().x - mBtnSet[Component.LEFT_1.getIndex()].position().x;
        
        // Separators and title are built only on the first pass; the separators are captured by
        // the title's overrides.
        if (mNameObj == null) {
            final Rectangle separatorL = new Rectangle(mGContext,
                    0.0028f,
                    0.15f, 
                    1,
                    1);
            separatorL.normalsEnabled(false);
            separatorL.doubleSidedEnabled(true);
            separatorL.vertexColorsEnabled(false);
            separatorL.setBackgroundResource(R.drawable.toolbar_separateline);
            
            final Rectangle separatorR = new Rectangle(mGContext,
                    0.0028f,
                    0.15f, 
                    1,
                    1);
            separatorR.normalsEnabled(false);
            separatorR.doubleSidedEnabled(true);
            separatorR.vertexColorsEnabled(false);
            separatorR.setBackgroundResource(R.drawable.toolbar_separateline);

            mNameObj = new TextObject(mGContext, -2, -2, 0) {
                @Override
                protected void onManageLayerTexture() {
                    super.onManageLayerTexture();
                    Resources res = mGContext.getContext().getResources();
                    float spinnerTextPdX = Float.parseFloat(res.getString(R.dimen.spinner_text_padding_dx));
                    
                    // Puts the title's left edge just right of LEFT_1's current size plus half the
                    // padding; LEFT_1's size starts at 0, so at first the title begins at that
                    // button's center.
                    float textPositionX = mBtnSet[Component.LEFT_1.getIndex()].position().x
                            + mComponentSize[Component.LEFT_1.getIndex()] / 2
                            + getMeasuredWidth() / 2 + spinnerTextPdX / 2;
                    position().x = textPositionX;
                    
                    // While selected, the spinner container is rebuilt each pass: a fresh
                    // background sized to the text, with separators one padding beyond each text
                    // edge, relative to the container.
                    if (isSelected()) {
                        if (mSpinnerBackgroundContainer != null) {
                            mSpinnerBackgroundContainer.removeAllChildren();
                            mSpinnerBackgroundContainer.addChild(setSpinnerBackground(getMeasuredWidth(), getMeasuredHeight()));
                            mSpinnerBackgroundContainer.addChild(separatorL);
                            mSpinnerBackgroundContainer.addChild(separatorR);
                            mSpinnerBackgroundContainer.position().x = (textPositionX + spinnerTextPdX / 3);
                            separatorL.position().x = (-getMeasuredWidth() / 2 - spinnerTextPdX );
                            separatorR.position().x = (getMeasuredWidth() / 2 + spinnerTextPdX );
                        }
                    } else {
                        if (mSpinnerBackgroundContainer != null) {
                            mSpinnerBackgroundContainer.removeAllChildren();
                        }
                    }
                }
                
                @Override
                public boolean dispatchTouchEvent(Ray ray, MotionEvent event,
                        ArrayList<Object3d>  results) {
                    // Touches reach the spinner background first so hits on its padding, outside
                    // the text, also register.
                    if (mSpinnerBackgroundObj != null) {
                    	mSpinnerBackgroundObj.dispatchTouchEvent(ray, event, results);
                    }
                    return super.dispatchTouchEvent(ray, event, results);
                }
                
            };
            mNameObj.name(Component.TEXT.name());
            mNameObj.setSingleLine();
            mNameObj.setEllipsize(TextUtils.TruncateAt.END);
            mNameObj.normalsEnabled(false);
            mNameObj.vertexColorsEnabled(false);
            mNameObj.position().z = 0.001f;
            mNameObj.setOnClickListener(mOnButtonClick);
            // From here on the TEXT slot is usable by setComponentEnabled and
            // setComponentAppearence.
            mBtnSet[Component.TEXT.getIndex()] = mNameObj;
            addChild(mNameObj);
            addChild(mBtnSetContainer);
            // Re-applies the current selection now that the title exists, so it receives its font
            // size.
            setSelected(isSelected());
        }
        
        if (mNameObj != null) {
        	mNameObj.setMaxWidth(textWidth);
        	mNameObj.invalidate();
        }

        if (mBackgroundPanel != null) {
            mBackgroundPanel.scale().x = getWidth();
        }
    }

    public void setText(String text) {
        if (mNameObj != null) {
            mNameObj.setText(text);
        }
    }
    
    public String getText() {
        return (mNameObj != null) ? (String) mNameObj.getText() : null;
    }
    
    @Override
    public void setBackgroundResource(int resId) {
        if (mBackgroundPanel != null) {
            mBackgroundPanel.setBackgroundResource(resId);
        }
    }

    public void setBackgroundVisibility(int visibility) {
        if (mBackgroundPanel != null) {
            mBackgroundPanel.setVisibility(visibility);
        }
    }

    public void setFontColor(Resources r, int resId) {
        
        // Text color comes from the context's resources; the r argument supplies only the shadow
        // dimensions.
        int color = getGContext().getContext().getResources().getColor(resId);
        if (mNameObj != null) {
            mNameObj.setTextColor(color);
            
            // The shadow is white for pure black text and black for any other color.
            color = (color == android.graphics.Color.BLACK) ? android.graphics.Color.WHITE
                    : android.graphics.Color.BLACK;

            float shadowRadius = Float.parseFloat(r.getString(R.dimen.text_light_shadow_radius));
            float shadowDx = Float.parseFloat(r.getString(R.dimen.text_light_shadow_dx));
            float shadowDy = Float.parseFloat(r.getString(R.dimen.text_light_shadow_dy));
            mNameObj.setShadowLayer(shadowRadius, shadowDx, shadowDy, color);
        }
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        Number3d rect = getGContext().getRenderer().getWorldPlaneSize(0.0f);
        float ratio = 0;
        if (selected) {
            // Fraction of the world plane height passed to Constants.getTextSize; the selected
            // state uses the smaller one.
            ratio = 0.10164001f;
        } else {
            ratio = 0.13200001f;
        }
        float fontSize = Constants.getTextSize(mGContext, rect.y, ratio, 0f);
        if (mNameObj != null) {
	        mNameObj.setTextSize(fontSize);
	    }
    }

    public int getFontColor() {
        return (mNameObj != null) ? mNameObj.getCurrentTextColor() : 0;
    }

    public void setComponentEnabled(Component component, boolean enable) {
        // Null check covers the TEXT slot before the title exists.
        if (mBtnSet[component.getIndex()] != null) {
            mBtnSet[component.getIndex()].setEnabled(enable);
        }
    }

    public void setComponentVisibility(Component component, int visibility) {
        if (component == Component.TEXT) {
            if (mNameObj != null) {
                mNameObj.setVisibility(visibility);
            }
        }else {
            // Non-TEXT components always have a rectangle from the constructor.
            mBtnSet[component.getIndex()].setVisibility(visibility);
        }
    }

    public void setComponentAppearence(Component component, int total, int current) {
        // Linear fade: total 10 and current 4 give alpha 102; current 0 hides the part entirely.
        int alpha = (int) (255.0f / total * current);
        
        Object3d object = null;
        if (component == Component.TEXT) {
            object = mNameObj;
        }else {
            object = mBtnSet[component.getIndex()];
        }
        if (object != null) {
            if (alpha == 0) {
                object.setVisibility(View.GONE);
            } else if (object.getVisibility() != View.VISIBLE) {
                object.setVisibility(View.VISIBLE);
            }

            object.defaultColor(new Color4(255, 255, 255, alpha));
        }
        // For LEFT_1 the button's logical width follows the fade (total 10, current 5 gives about
        // 0.14) and the title slides to stay beside it; the title must already exist.
        if (component == Component.LEFT_1) {
            mComponentSize[component.getIndex()] = (ITEM_SIZE / total)
                    * (current);
            mNameObj.position().x = mBtnSet[component.getIndex()].position().x
                    + mComponentSize[component.getIndex()] / 2 + mNameObj.getMeasuredWidth() / 2;
            
        }
    }

    public void setButton(Component whichButton, int resId) {
        // Writes to the shared enum constant as well as to the rectangle.
        whichButton.setResId(resId);
        mBtnSet[whichButton.getIndex()].setBackgroundResource(resId);
    }
    
    public void setBarListener(BarCallback listener) {
        mBarCallback = listener;
    }

    /**
     * Returns a component's left edge, its center minus half its width. For TEXT it uses the
     * spinner background, so the bar must have been selected and laid out at least once.
     */
    public float getComponentPosition(Component component) {
        float offsetX = 0.0f;
        if (component == Component.TEXT) {
            offsetX = mSpinnerBackgroundObj.getWidth();
        } else {
            offsetX = ITEM_SIZE;
        }
        
        float scrollWidth = component == Component.TEXT ? mSpinnerBackgroundContainer.position().x 
                : mBtnSet[component.getIndex()].position().x;
        float x = scrollWidth - offsetX / 2;
        return x;
    }
    
    /**
     * Detaches and drops every part and listener; afterwards mBtnSet is null and most methods
     * would throw, so nothing else may be called.
     */
    public void onDestroy() {
        mGContext = null;
        removeAllChildren();
        if (mBackgroundPanel != null) {
            mBackgroundPanel = null;
        }
        if (mSpinnerBackgroundContainer != null) {
            mSpinnerBackgroundContainer.removeAllChildren();
            mSpinnerBackgroundContainer = null;
        }
        if (mSpinnerBackgroundObj != null) {
			mSpinnerBackgroundObj.setOnClickListener(null);
			mSpinnerBackgroundObj = null;
        }
        if (mNameObj != null) {
			mNameObj.destroyLastTextRes();
			mNameObj = null;
        }
        if (mBtnSetContainer != null) {
            mBtnSetContainer.removeAllChildren();
        }
        for (int i = 0; i < Component.TOTAL.getIndex(); i++) {
            if (mBtnSet != null && mBtnSet[i] != null) {
                mBtnSet[i].setBackgroundResource(0);
                mBtnSet[i].setOnClickListener(null);
                mBtnSet[i] = null;
            }
        }
        mBtnSet = null;
        mBarCallback = null;
        mComponentSize = null;
    }

}
