/*
 * Checks RecommendUtil.setContentsCardItem, which turns one row of a table into a CardItem.
 * Columns are taken by position: link, image, title, subtitle, brand and rank. The list number is
 * the row index plus one. The last argument becomes the card's analytics category.
 */
package com.garteto.obmelio.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a row of a list or feed becomes a card. */
@RunWith(RobolectricTestRunner.class)
public class RecommendUtilTest {

    @Test
    public void aRowBecomesACardByItsColumns() {
        String[][] outlet = {{"https://shop.example/outlet/1", "http://i/1.png", "Amp", "Amplifier", "Obmelio", "4"}};
        CardItem card = RecommendUtil.setContentsCardItem(outlet, 0, 6, "outlet ranking");
        assertEquals("https://shop.example/outlet/1", card.getLinkUrl());
        assertEquals("Amp", card.getTitle());
        assertEquals("Amplifier", card.getSubTitle());
        assertEquals("Obmelio", card.getBrandName());
        assertEquals(4, card.getRank());
        assertEquals(1, card.getListNo());
        assertEquals("outlet ranking", card.getAnalyticsCategory());

        // Rows with only two columns still make a card. Only the link and image columns exist, so
        // the title stays null, and row index 1 gives list number 2.
        String[][] pickup = {{"https://a", "http://i/a.png"}, {"b.app", "http://i/b.png"}};
        CardItem second = RecommendUtil.setContentsCardItem(pickup, 1, 7, "pickup");
        assertEquals("b.app", second.getLinkUrl());
        assertNull(second.getTitle());
        assertEquals(2, second.getListNo());

        // The sixth column is parsed as a number, so a word there throws NumberFormatException
        // instead of giving a default rank.
        outlet[0][5] = "first";
        try {
            RecommendUtil.setContentsCardItem(outlet, 0, 6, "outlet ranking");
            fail();
        } catch (NumberFormatException expected) {
            // An outlet rank must be a number.
        }
    }
}
