/*
 * Image view that steps a brightness level from 0 to 10. A tap on the left band lowers it and a
 * tap on the right band raises it. A tap counts only when the press and the release fall inside
 * the same band. Band bounds are scaled from a 746x746 reference in onSizeChanged. Each change
 * swaps the shown image and reports the new level to the listener. Touches do nothing here while
 * there is no listener or while forbidden mode is on.
 */
package com.spark.meizuglow;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 支持分区点击调节亮度
 */
public class RegionCoordView extends AppCompatImageView {

    /**
     * The array index is the level, so the 11 entries cover levels 0 through 10.
     */
    private static final int [] LIGHT_IMAGE={R.mipmap.pct_000,R.mipmap.pct_010,R.mipmap.pct_020,
            R.mipmap.pct_030,R.mipmap.pct_040,R.mipmap.pct_050,R.mipmap.pct_060,R.mipmap.pct_070,
            R.mipmap.pct_080,R.mipmap.pct_090,R.mipmap.pct_100};
    /**
     * 两个可点击分区的边界（按746x746的背景图缩放）
     */
    private float minX1, maxX1, minY, maxY;
    /**
     * Horizontal bounds of the right (increase) band; both bands share minY and maxY.
     */
    private float minX2, maxX2;
    /**
     * -1 means no band, 1 the left band, 2 the right band. It is set on press and checked on
     * release.
     */
    private int lastRegion = -1;

    private onLightChangeFresh listener;

    public interface onLightChangeFresh{
        void fresh(int current);
    }
    private int current_light=0;//当前亮度档位（0-10）

    private boolean isForbiddenMode=false;

    public RegionCoordView(Context context) {
        super(context);
        setBackgroundResource(R.mipmap.mz_content_dash_scale_brightness_bg);
    }
    public RegionCoordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.mipmap.mz_content_dash_scale_brightness_bg);
    }

    public RegionCoordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.mipmap.mz_content_dash_scale_brightness_bg);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: at w = h = 373 the scale is 0.5, so the bands span Y 303–366, with the left
        // band at X 80–184 and the right band at X 190–294.
        float denX = w / 746f;
        float denY = h / 746f;
        minY = denY * 606;
        maxY = denY * 732;
        minX1 = denX * 160;
        maxX1 = denX * 368;

        minX2 = denX * 380;
        maxX2 = denX * 588;
        // Forgets any pending press so it is not matched against the new bounds.
        lastRegion = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(listener==null||isForbiddenMode())
            return super.onTouchEvent(e);
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            float x = e.getX();
            float y = e.getY();
            // The comparisons are strict, so a touch exactly on a band edge counts as outside it.
            if (y > minY && y < maxY) {
                if ((x > minX1 && x < maxX1)) {
                    lastRegion = 1;
                }else if ((x > minX2 && x < maxX2)) {
                    lastRegion  = 2;
                } else {
                    lastRegion = -1;
                }
            } else {
                lastRegion = -1;
            }
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            float x = e.getX();
            float y = e.getY();
            if (y > minY && y < maxY) {
                // The release must be in the band recorded at press time, so dragging from one
                // band to the other changes nothing.
                if ((x > minX1 && x < maxX1)&& lastRegion == 1) {
                   // At level 0, a left tap leaves the level unchanged and does not call the
                   // listener; level 10 acts the same way for the right band.
                   if(current_light>0){
                       current_light--;
                       setImageResource(LIGHT_IMAGE[current_light]);
                       listener.fresh(current_light);
                   }
                }else if ((x > minX2 && x < maxX2) && lastRegion == 2) {
                    if(current_light<10){
                        current_light++;
                        setImageResource(LIGHT_IMAGE[current_light]);
                        listener.fresh(current_light);
                    }
                }
                // Cleared only when the release is inside the vertical range. Otherwise the value
                // stays until the next press overwrites it.
                lastRegion = -1;
            }
        }
        return super.onTouchEvent(e);
    }

    public void setOnLightChangeFresh(onLightChangeFresh l){
      this.listener=l;
    }

    /**
     * The level indexes LIGHT_IMAGE directly, so the caller must pass 0 to 10.
     */
    public void setDefaultlight(int light){
        current_light=light;
        setImageResource(LIGHT_IMAGE[current_light]);
    }

    /**
     * 设置禁用模式并刷新背景和亮度图
     */
    public void setForbiddenMode(boolean b){
      // Forbidden mode shows the full image whatever the level, but keeps current_light, so
      // turning the mode off restores the stored level's image. The constructors set the same
      // background that forbidden mode uses.
      isForbiddenMode=b;
        if(!isForbiddenMode) {
            setBackgroundResource(R.mipmap.mz_content_dash_scale_brightness_bg2);
            setImageResource(LIGHT_IMAGE[current_light]);
        }else{
            setBackgroundResource(R.mipmap.mz_content_dash_scale_brightness_bg);
            setImageResource(LIGHT_IMAGE[10]);
        }
    }


    /**
     * onTouchEvent reads this to ignore brightness taps.
     */
    public boolean isForbiddenMode(){
      return isForbiddenMode;
    }
}
