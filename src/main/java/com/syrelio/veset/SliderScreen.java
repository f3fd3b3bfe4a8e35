/*
 * Shows the strings of R.array.slides as swipeable pages, one inflated slide layout per string. An
 * inline PagerAdapter builds and removes the pages as the ViewPager asks for them. Both the back
 * key and the up arrow leave for a fresh MainActivity.
 */
package com.syrelio.veset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelio.veset.helper.AaParams;

/**
 * Slides from the drawer: one page a text of R.array.slides with a placeholder image.
 */
public class SliderScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slider_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.getChildAt(0)).setText(getString(R.string.title_section_menu6));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(AaParams.SHADOW_ELEVATION);

        // Read once; the page count is its length, so an empty array gives a pager with no pages.
        final String[] slides = getResources().getStringArray(R.array.slides);
        ((ViewPager) findViewById(R.id.slider_pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return slides.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is keyed by its own view, which is what instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is not attached by inflate; addView below attaches it once.
                View slide = getLayoutInflater().inflate(R.layout.slide, container, false);
                ((TextView) slide.findViewById(R.id.slide_text)).setText(slides[position]);
                container.addView(slide);
                return slide;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are taken out of the container, so only the pages it keeps
                // remain as views.
                container.removeView((View) object);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A new MainActivity is started without flags and this screen is finished, so back never
        // returns to the slides.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
