package de.lanbera.airid.howto.pinlogin.ui;

import de.lanbera.airid.howto.pinlogin.keychain.R;

/**
 * <p>The 4 pages of the "help" screen, used by the {@link HelpPagerAdapter}.</p>
 */
enum HelpPage {
    /**
     * Declaration order is page order; HelpPagerAdapter indexes values() by position.
     */
    PAGE_1(R.layout.helping_page_1),
    PAGE_2(R.layout.helping_page_2),
    PAGE_3(R.layout.helping_page_3),
    PAGE_4(R.layout.helping_page_4);

    private int layoutRes;

    HelpPage(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public int getLayoutResId() {
        return layoutRes;
    }

}
