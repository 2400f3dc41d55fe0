/*
 * Checks, on a small catalogue added to the bundled database, how DBQuery.resetpackages sets the
 * Purchased column of lures and packages after a given purchase. It also checks that opening with
 * an old version string rewrites data once. Each result is read back through checkPurchase.
 */
package com.jalrovo.jalrovo;

import static com.jalrovo.jalrovo.Helpers.sql;
import static org.junit.Assert.assertEquals;

import com.jalrovo.jalrovo.Database.DBQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The package and promo rules of resetpackages. */
@RunWith(RobolectricTestRunner.class)
public class DBQueryTest {
    private DBQuery db;

    @Before
    public void catalogue() {
        db = new DBQuery(RuntimeEnvironment.getApplication());
        db.open("1.0");
        // Each pair is a LureID and the value bound into the fourth column. Every row is inserted
        // with Purchased 8, so an 8 in an assertion is a row left at that value or set to it. Name
        // and id are both the id string, so checkPurchase finds the row whichever of the two it
        // matches on.
        String[][] rows = {{"PT000001", "0"}, {"PT000010", "0"}, {"PT000020", "0"}, {"PT000030", "0"}, {"PT000040", "0"},
                {"PT000001D", "0"}, {"PT001001", "1"}, {"PT001002", "2"}, {"PT001003", "3"}, {"PT001004", "4"}};
        for (String[] r : rows) {
            sql("insert into PTDdata values ('Co', ?, ?, ?, ?, 'x', 8, null, '0', '0', null)", r[0], r[0], r[1], r[0]);
        }
    }

    private String owned(String lure) {
        return db.checkPurchase(lure);
    }

    @Test
    public void packageOwnsLuresBelowItsVersionAndHidesThePackages() {
        // Buying PT000020 marks rows whose fourth column is 1 or 2, and the package itself, but
        // not the row with 3.
        db.resetpackages("PT000020");
        assertEquals("1", owned("PT001001"));
        assertEquals("1", owned("PT001002"));
        assertEquals("8", owned("PT001003"));
        assertEquals("1", owned("PT000020"));
        assertEquals("8", owned("PT000010"));
        assertEquals("8", owned("PT000030"));
        assertEquals("0", owned("PT000040"));
    }

    @Test
    public void oneTimeMigrationRunsOnlyForVersionsBelow52() {
        sql("insert into PTDdata values ('Co','Old','PT001005',1,'PT001005','40000000000',1,null,'0','0',null)");
        // Each open builds a new DBQuery over the same file. The inserted row survives both opens,
        // so reopening does not copy the bundled database over it.
        new DBQuery(RuntimeEnvironment.getApplication()).open("10.0");
        assertEquals("40000000000", sql("select LastDate from PTDdata where LureID = 'PT001005'"));
        new DBQuery(RuntimeEnvironment.getApplication()).open("5.1");
        assertEquals("42190422004", sql("select LastDate from PTDdata where LureID = 'PT001005'"));
    }

    @Test
    public void lifetimeOwnsEverything() {
        db.resetpackages("PT000001");
        assertEquals("1", owned("PT001004"));
        assertEquals("1", owned("PT000040"));
    }

    @Test
    public void singleLureOffersPackagesAndPromoByOwnedCount() {
        db.resetpackages("PT001004");
        assertEquals("1", owned("PT001004"));
        assertEquals("0", owned("PT000001"));
        assertEquals("8", owned("PT000001D"));

        // Nine more owned rows raise the count of owned lures, after which the two promo rows swap
        // their values.
        for (int i = 0; i < 9; i++) {
            sql("insert into PTDdata values ('Co', ?, ?, 1, 'x', 'x', 1, null, '0', '0', null)", "L" + i, "PT00200" + i);
        }
        db.resetpackages("PT001003");
        assertEquals("0", owned("PT000001D"));
        assertEquals("8", owned("PT000001"));
        assertEquals("0", owned("PT000040"));
    }

    @Test
    public void subscriptionOwnsItsCategoryLures() {
        sql("insert into PTDdata values ('Bobby Garland','Baby Shad','PT003001',0,'PT003001','x',0,null,'0','1',null)");
        db.resetpackages("PS000001");
        assertEquals("1", owned("PT003001"));
        assertEquals("1", owned("PS000001"));
    }
}
