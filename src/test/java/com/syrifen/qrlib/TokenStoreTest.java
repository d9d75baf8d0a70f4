/*
 * Robolectric tests of TokenManage and its local token table. Before each test, setUp opens the
 * Sugar database and loads the manager with a fixed user id. One test saves, counts, replaces and
 * deletes rows; the other checks that the 3DES key survives a reload but changes once the
 * preferences are cleared.
 */
package com.syrifen.qrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrifen.qrlib.orm2.SugarContext;
import com.syrifen.qrlib.table.TokenTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {

    private final TokenManage manage = TokenManage.getInstance();
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        SugarContext.init(RuntimeEnvironment.getApplication());
        manage.load(RuntimeEnvironment.getApplication());
        manage.setUserId("1000000000000001");
    }

    private TokenTable save(String tokenId, String token, boolean used) {
        TokenTable table = new TokenTable();
        table.setTokenId(tokenId);
        table.setToken(token);
        table.setUserId(manage.getUserId());
        // The timestamp is in seconds, so with exp 60 the row stays usable in the usable query
        // until (60+1)*60 = 3660 seconds after now.
        table.setTimestamp(now / 1000);
        table.setExp(60);
        table.setUsed(used);
        table.save();
        return table;
    }

    /**
     * getQRToken's query.
     */
    private List<TokenTable> usable() {
        // Selects unused rows of this user whose timestamp is at most 180 seconds ahead and which
        // have not passed timestamp + (exp+1) minutes, lowest show_count first, at most 100 rows.
        return TokenTable.find(TokenTable.class,
                "user_Id = ? and used = 0 and timestamp <= " + (180 + now / 1000) + " and  (timestamp + (exp+1)*60) > " + (now / 1000),
                new String[]{manage.getUserId()}, "", " show_count asc ", "100");
    }

    @Test
    public void storesFindsCountsAndDeletesTokens() {
        TokenTable first = save("1", "a", false);
        save("2", "b", false);
        save("3", "c", true);
        first.addCount();
        first.update();

        List<TokenTable> list = usable();
        // Row 3 is used, so it drops out; row 1 was counted once, so row 2 sorts ahead of it.
        assertEquals(2, list.size());
        assertEquals("2", list.get(0).getTokenId());
        assertEquals(1, list.get(1).getCount());

        // the same tokenId replaces its row
        save("2", "d", false);
        assertEquals(2, usable().size());
        assertEquals("d", usable().get(0).getToken());

        manage.deleteToken("2");
        assertEquals(1, usable().size());
        manage.deleteAllToken();
        assertTrue(TokenTable.find(TokenTable.class, null, null, null, null, null).isEmpty());
    }

    @Test
    public void each3DesKeyIsTheInstallsOwn() {
        String key = manage.get3DesKey();
        manage.load(RuntimeEnvironment.getApplication());
        assertEquals(key, manage.get3DesKey());

        // Clearing the preferences and reloading stands for a fresh install, which must get a
        // different key.
        RuntimeEnvironment.getApplication().getSharedPreferences(TokenManage.class.getName(), 0).edit().clear().commit();
        manage.load(RuntimeEnvironment.getApplication());
        manage.setUserId("1000000000000001");
        assertNotEquals(key, manage.get3DesKey());
    }
}
