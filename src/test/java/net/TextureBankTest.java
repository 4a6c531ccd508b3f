package net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextureBankTest {

    /** Counts start at 0 per item, add and take per id; gold is kept apart from items. */
    @Test
    public void walletKeepsCountsPerItemAndGold() {
        TextureBank wallet = new TextureBank();
        assertEquals(0, wallet.getCount(201));
        wallet.addItem(201, 99);
        wallet.addItem(202, 5);
        wallet.addItem(201, -10);
        wallet.addGold(300);
        wallet.addGold(-120);
        assertEquals(89, wallet.getCount(201));
        assertEquals(5, wallet.getCount(202));
        assertEquals(180, wallet.goldBalance);
    }
}
