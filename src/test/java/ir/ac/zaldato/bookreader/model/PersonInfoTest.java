/*
 * Checks the saved user's round trip through PersonInfo. Before any save isLogin is false, and
 * after save the loaded object carries back every field that was set. delete then makes isLogin
 * false again and load return null.
 */
package ir.ac.zaldato.bookreader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonInfoTest {

    @Test
    public void savedUserLoadsBackUntilDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(PersonInfo.isLogin(context));

        PersonInfo person = new PersonInfo();
        person.userId = 7;
        person.name = "Sara";
        person.family = "Karimi";
        person.token = "tok-7";
        person.mobile = "09120000007";
        person.balance = 25000;
        // save reports success as a boolean, which must be true for the load below to find
        // anything.
        assertTrue(person.save(context));

        PersonInfo loaded = PersonInfo.load(context);
        assertEquals(7, loaded.userId);
        assertEquals("Sara", loaded.name);
        assertEquals("Karimi", loaded.family);
        assertEquals("tok-7", loaded.token);
        assertEquals("09120000007", loaded.mobile);
        assertEquals(25000, loaded.balance);
        assertTrue(PersonInfo.isLogin(context));

        assertTrue(loaded.delete(context));
        assertFalse(PersonInfo.isLogin(context));
        // Once deleted, load gives null, not an object with empty fields.
        assertNull(PersonInfo.load(context));
    }
}
