/*
 * Swipeable instruction pages with back and next buttons and a circle indicator. The adapter
 * builds one page holder per CardSlot from the config and caches the live holders by position, and
 * a ViewPagerTranslator reads their text heights through getPageHeight. onClick moves the pager
 * one page, or pops the back stack from the first page, and a page listener hides the next button
 * on the last page.
 */
package ru.ixrevia.ecgdongle.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.relex.circleindicator.CircleIndicator;

import ru.ixrevia.ecgdongle.PetNetConfig;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.ui.state.CardSlot;
import ru.ixrevia.ecgdongle.util.ViewPagerTranslator;
import ru.ixrevia.ecgdongle.view.InstructionsPageHolder;
import ru.ixrevia.petnet.R;

public class InstructionsFragment extends Fragment
        implements View.OnClickListener, PageHost, Dismissible {
    ViewGroup rootView;
    ViewPager pager;
    CircleIndicator pageIndicator;
    View nextButton;
    View prevButton;
    TextView titleView;

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnLeft:{
                int currentItem = pager.getCurrentItem();
                // On the first page the left button leaves the screen by popping the activity's
                // fragment back stack instead of paging.
                if(currentItem > 0){
                    pager.setCurrentItem(currentItem - 1, true);
                }else{
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            }
            case R.id.btnRight:{
                int currentItem = pager.getCurrentItem();
                PagerAdapter adapter = pager.getAdapter();
                // Stops on the last page; with a null adapter the button does nothing.
                if(adapter != null && currentItem < (adapter.getCount() - 1)) {
                    pager.setCurrentItem(currentItem + 1, true);
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_instructions, container, false);

        pager = rootView.findViewById(R.id.thePager);
        pageIndicator = rootView.findViewById(R.id.pagerIndicator);
        prevButton = rootView.findViewById(R.id.btnLeft);
        nextButton = rootView.findViewById(R.id.btnRight);
        titleView = rootView.findViewById(R.id.titleText);
        Context context = rootView.getContext();
        String title = context.getString(R.string.instructionsTitle);
        title = title.replaceAll("_DEVICE_",  PetNetConfig.instance.getDeviceName(rootView.getContext()));

        titleView.setText(title);

        final InstructionsPagerAdapter adapter = new InstructionsPagerAdapter(context);
        pager.setAdapter(adapter);
        pageIndicator.setViewPager(pager);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);

        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With 4 pages, selecting position 3 hides the next button and moving back to 2
                // shows it again.
                if (position == (adapter.getCount() - 1)) {
                    nextButton.setVisibility(View.GONE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        };
        pager.addOnPageChangeListener(listener);

        // getPageHeight is passed as a method reference, so the translator sees whichever holders
        // the adapter has cached at the moment it asks.
        ViewPagerTranslator translator =
                new ViewPagerTranslator(pageIndicator, pager, adapter::getPageHeight);

        // A Handler built without arguments uses the calling thread's looper; updateTranslation
        // runs once, 400 ms after the view is created.
        Handler handler = new Handler();
        handler.postDelayed(translator::updateTranslation, 400);
        
        return rootView;
    }

    @Override
    public Page getPage() {
        return new Page(23);
    }

    @Override
    public void navigateTo(Page page) {
    }

    @Override
    public boolean isDismissible() {
        return false;
    }

    private static class InstructionsPagerAdapter extends PagerAdapter {
        /**
         * Holds only pages that are currently instantiated: instantiateItem adds an entry and
         * destroyItem removes it.
         */
        private final SparseArray<InstructionsPageHolder> viewCache = new SparseArray<>();
        private final CardSlot[] pages;

        public InstructionsPagerAdapter(Context c){
            pages = PetNetConfig.instance.getInstructionSlots(c);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the holder returned by instantiateItem, so its root view is what gets
            // removed from the container.
            container.removeView(((InstructionsPageHolder)object).getRoot());
            viewCache.remove(position);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The holder itself is returned as the page key, and isViewFromObject matches it back
            // to its root view.
            InstructionsPageHolder holder = new InstructionsPageHolder(container, false);
            holder.bind(pages[position]);
            container.addView(holder.getRoot());
            viewCache.append(position, holder);
            return holder;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object instanceof InstructionsPageHolder &&
                   view == ((InstructionsPageHolder)object).getRoot();
        }

        public int getPageHeight(int position) {
            InstructionsPageHolder holder = viewCache.get(position);
            // Returns 0 for any position not currently instantiated, such as a page the pager has
            // already destroyed.
            return holder == null ? 0 : holder.getTextHeight();
        }
    }
}
