package de.lanbera.airid.howto.pinlogin.ui;

import de.lanbera.airid.howto.pinlogin.keychain.R;

/**
 * <p>4 different content pages that can be used in the {@link AirIdPagerAdapter}</p>
 */
enum AirIdPage {

    /**
     * The declaration order is the page order, because the pager maps a position to
     * values()[position].
     */
    PAGE_1(R.layout.airid_button_page_1),
    PAGE_2(R.layout.airid_button_page_2),
    PAGE_3(R.layout.airid_button_page_3),
    PAGE_4(R.layout.airid_button_page_4);

    private int layoutRes;

    AirIdPage(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public int getLayoutResId() {
        return layoutRes;
    }
}
