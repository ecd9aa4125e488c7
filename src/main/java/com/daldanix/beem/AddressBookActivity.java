/*
 * A searchable address book list. Typing shows a "searching" message at once and applies the
 * adapter filter after a one-second pause. Each new keystroke cancels the pending filter. The list
 * view is hidden while a search runs and shown again through onEndSearch when a nonzero result
 * count is reported. Row images come from a dedicated cache, and image loading pauses while the
 * list is being scrolled.
 */
package com.daldanix.beem;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldanix.beem.adapter.AddressBookEntryAdapter;
import com.daldanix.beem.base.AbstractActivity;
import com.daldanix.beem.settings.AppSettings;
import com.daldanix.beem.utils.CircleImageFetcher;
import com.daldanix.beem.utils.ImageCache;
import com.daldanix.core.BeemFont;

import java.util.ArrayList;

public class AddressBookActivity extends AbstractActivity {

    /**
     * The name handed to ImageCacheParams for this screen's image cache.
     */
    public static final String ADDRESS_BOOK_IMAGE_CACHE_DIR = "a-b-images-cache";

    private View searchBarView;
    private TextView searchBarClearButton;
    private TextView infoLabel;
    private EditText searchBarField;
    private ListView adressesOverScrollListView;
    private AddressBookEntryAdapter addressBookEntryAdapter;

    private CircleImageFetcher imageFetcher;
    private ImageView goBackButton;

    // Lifecycle Methods:

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book);


        // Setup
        findViews();
        // findViews must run first, because this method and setupListeners both dereference the
        // fields it assigns.
        setupViews();
        setupListeners();

        // Setup UI
        setupTopBar();
        setupGoBackButton();
        // This assigns the list view and adapter that the listeners use. That works because the
        // listeners only fire after onCreate has returned.
        setupAddresses();
    }

    private void findViews() {
        searchBarView = findViewById(R.id.address_book_search_bar_view);
        searchBarClearButton = (TextView) findViewById(R.id.address_book_search_bar_cancel_button);
        searchBarField = (EditText) findViewById(R.id.address_book_search_bar_search_field);
        infoLabel = (TextView) findViewById(R.id.info_label);
    }

    private void setupViews() {
        searchBarClearButton.setTypeface(BeemFont.INSTANCE.helveticaNeueTypeface());
        searchBarField.setTypeface(BeemFont.INSTANCE.helveticaNeueTypeface());
        infoLabel.setTypeface(BeemFont.INSTANCE.helveticaNeueTypeface());

        int positiveColor = AppSettings.getSentimentPositiveColor();
        this.searchBarClearButton.setBackgroundColor(positiveColor);

    }

    private void setupListeners() {
        // Search bar field focusChangeListener:
        searchBarField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    searchBarField.setGravity(Gravity.START);
                    searchBarClearButton.setVisibility(View.VISIBLE);
                } else {
                    // Losing focus recentres the hint text, hides the clear button and dismisses
                    // the soft keyboard.
                    searchBarField.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                    searchBarClearButton.setVisibility(View.GONE);

                    // Hide keyboard:
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
            }
        });

        // Search bar field TextChangeListener:
        searchBarField.addTextChangedListener(new TextWatcher() {
            private Handler handler;
            private Runnable checkAgain;

            // Debounce: any pending filter is cancelled first, and then a new one is posted 1000
            // ms out. Typing "ann" quickly runs setFilter once, about a second after the last
            // letter.
            public void afterTextChanged(Editable s) {
                if (handler != null)
                    handler.removeCallbacks(checkAgain);

                if (s != null && s.length() > 0) {
                    onStartSearch(s.toString());
                    if (checkAgain == null)
                        checkAgain = new Runnable() {
                            public void run() {
                                setFilter(s.toString());
                            }
                        };
                    handler = new Handler();
                    handler.postDelayed(checkAgain, 1000);
                } else {
                    // Empty text clears the filter at once, with no delay. onStartSearch(null)
                    // then routes to onEndSearch(0).
                    setFilter(null);
                    onStartSearch(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Search bar clear button onClickListener:
        searchBarClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the field fires afterTextChanged down its empty path. Clearing focus
                // then triggers the focus listener, which hides the button and the keyboard.
                searchBarField.setText("");
                View viewIn = AddressBookActivity.this.getCurrentFocus();
                if (viewIn != null) {
                    viewIn.clearFocus();
                }
            }
        });
    }

    // Search Filtering:

    private void setFilter(String query) {
        addressBookEntryAdapter.setFilter(query);
    }

    public void onStartSearch(String query) {
        if (query == null) {
            onEndSearch(0);
        }
        else {
            adressesOverScrollListView.setVisibility(View.INVISIBLE);
            infoLabel.setVisibility(View.VISIBLE);
            infoLabel.setText(getResources().getString(R.string.addressbook_searching, query));
        }
    }

    /**
     * A result count of zero only changes the message text and leaves visibility as it is. Any
     * nonzero count hides the label and reveals the list.
     */
    public void onEndSearch(int results) {
        if (results == 0) {
            infoLabel.setText(R.string.no_results_found);
        }
        else {
            infoLabel.setVisibility(View.GONE);
            adressesOverScrollListView.setVisibility(View.VISIBLE);
        }
    }

    // Address Setup:

    private void setupAddresses() {
        adressesOverScrollListView = (ListView) findViewById(R.id.scrollView);

        // resize searchbar layout
        RelativeLayout.LayoutParams searchBarParams = (RelativeLayout.LayoutParams) searchBarView.getLayoutParams();
        // The margin is derived from screen width. For a width of 1080, 1080 / 5.93 ≈ 182.1, and
        // 182.1 / 1.58 ≈ 115.3, which truncates to a 115 px top margin.
        double topBarHeight = screenWidth / 5.93;
        int newTopMargin = (int) (topBarHeight / 1.58);
        searchBarParams.setMargins(0, newTopMargin, 0, 0);

        addressBookEntryAdapter = new AddressBookEntryAdapter(
                AddressBookActivity.this,
                android.R.layout.simple_list_item_1,
                new ArrayList<>());

        // Setup address book image cache.

        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(AddressBookActivity.this, ADDRESS_BOOK_IMAGE_CACHE_DIR);
        // The cache parameters are set before addImageCache, which receives them along with the
        // fragment manager.
        params.setMemCacheSizePercent(0.05f);
        imageFetcher = new CircleImageFetcher(AddressBookActivity.this, getScreenWidth() / 2);
        imageFetcher.setDimmPercentage(0.8f);
        imageFetcher.setLoadingImage(R.drawable.white);
        imageFetcher.addImageCache(getSupportFragmentManager(), params);
        imageFetcher.setImageFadeIn(true);

        addressBookEntryAdapter.setImageFetcher(imageFetcher);
        adressesOverScrollListView.setAdapter(addressBookEntryAdapter);
        adressesOverScrollListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fetch work is paused during a fling or touch scroll and resumed on any other
                // state, so loading restarts once the list settles.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    imageFetcher.setPauseWork(true);
                else imageFetcher.setPauseWork(false);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    protected void setupGoBackButton() {
        ImageView topBar = (ImageView) findViewById(R.id.topBar);
        goBackButton = (ImageView) findViewById(R.id.goBackButtonImageView);

        ViewGroup.LayoutParams lp = goBackButton.getLayoutParams();
        // This assumes the top bar's layout params hold a pixel height. A height of 150 gives a 94
        // × 94 px square button.
        lp.width = (int) (topBar.getLayoutParams().height / 1.588);
        lp.height = lp.width;

        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackButton.setBackgroundResource(R.drawable.gobackbutton_pressed);
                finish();
            }
        });
    }

}
