/*
 * Shows a full-screen, swipeable gallery of image URIs passed in the launching intent. It opens at
 * the image named by the "current" extra. onCreate reads the list, finds the start index and hands
 * the same list to the inner pager adapter. The adapter inflates one page per image, loads it with
 * Glide and routes a tap on the image through onItemClickReturn, which closes the screen. A page
 * listener keeps the "n/total" label in step with the selected page, and both the adapter and the
 * label read imageList.
 */
package com.lorrefen.chargingpile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class ImagePreviewActivity extends BaseActivity  {

    private static final String tag = ImagePreviewActivity.class.getSimpleName();

    private int id = R.mipmap.ic_launcher;
    private String firsturi = "";
    private ImageView image_show;
    private ViewPager viewPager = null;
    private int firstPosition = 0;
    private MyPagerAdapter myPagerAdapter = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private TextView mTvPage;
    LinearLayout linear_brandcard;
    private List<String> imageList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        viewPager = findViewById(R.id.viewPager);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // If "current" matches no entry, firstPosition stays 0 and the gallery opens at the first
        // image.
        firsturi = getIntent().getStringExtra("current");
        key_front = getIntent().getBooleanExtra("key_front",false);
        imageList = getIntent().getStringArrayListExtra("images");
        // The linear search stops at the first equal entry, so with duplicates the earliest match
        // wins; e.g. the list [a, b, a] with current a gives index 0.
        for(int i=0;i<imageList.size();i++){
            if(imageList.get(i).equals(firsturi)){
                firstPosition=i;
                break;
            }
        }
        mTvPage = (TextView) findViewById(R.id.page);
        // The label is one-based: firstPosition 2 in a list of 5 shows "3/5".
        mTvPage.setText((firstPosition+1) + "/" + imageList.size());

        // The adapter gets the same list instance, so the pages and the counter always count the
        // same items.
        myPagerAdapter = new MyPagerAdapter(this, imageList,onItemClickReturn);
        viewPager.setAdapter(myPagerAdapter);

        // This is called after setAdapter so the pager already has items to move to.
        viewPager.setCurrentItem(firstPosition);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

                // arg0 is the zero-based index of the selected page.
                mTvPage.setText((arg0+1) + "/" + imageList.size());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {


            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Any tap on a page closes the preview; the position argument is not used.
     */
    OnItemClickReturn onItemClickReturn = new OnItemClickReturn() {
        @Override
        public void OnReturn(int position) {
            finish();
        }
    };

    private boolean key_front = false;

    public   interface OnItemClickReturn{
        void OnReturn(int position);
    }

    /**
     * Builds one page per list entry, and each page view is also its own key object, which
     * isViewFromObject relies on.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private LayoutInflater layoutInflater;
        private List<String> mList;
        private OnItemClickReturn onItemClickReturn = null;


        public MyPagerAdapter(Context context, List<String> list, OnItemClickReturn onItemClickReturn) {
            this.mList = list;
            layoutInflater = LayoutInflater.from(context);
            this.onItemClickReturn = onItemClickReturn;
        }

        @Override
        public int getCount() {

            return mList.size();
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            // instantiateItem returns the page view itself, so an identity comparison matches a
            // page to its key.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so this cast holds.
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // The page is inflated without a parent, so the full-screen layout params are set
            // explicitly on it below.
            View view = layoutInflater.inflate(R.layout.item_preview_image, null);
            final ImageView image_show = (ImageView) view.findViewById(R.id.image_show);
            view.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,screenHeight));
            // Disk and memory caching are both turned off, so each re-created page fetches its
            // image again; a failed load shows the launcher icon.
            Glide.with(ImagePreviewActivity.this).load(mList.get(position)).diskCacheStrategy(DiskCacheStrategy.NONE).
                    skipMemoryCache( true ).error(R.mipmap.ic_launcher).into(image_show);
            image_show.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // position is captured as a final value for each page, so each listener
                    // reports its own page.
                    onItemClickReturn.OnReturn(position);
                }
            });

            // The page must be added to the container before it is returned, or the pager has
            // nothing to show.
            container.addView(view);
            return view;
        }

    }
}
