/*
 * Exercises DownloadedProduct rows in the database that database.getInstance returns for the user
 * saved last. logIn saves a PersonInfo and then asks for the instance, so which database a test
 * gets depends on that order. product builds an unsaved row whose author is derived from its
 * productId. One test runs insert, load, update and delete through both the row's own methods and
 * the downloadedProduct DAO. The other checks that saving a second user yields a different, empty
 * database stored under that user's id.
 */
package ir.ac.zaldato.bookreader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ir.ac.zaldato.bookreader.model.database.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadedProductTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The save must come before getInstance; nextUserGetsOwnDatabase relies on the instance
     * changing once a different user id is saved.
     */
    private database logIn(long userId) {
        PersonInfo person = new PersonInfo();
        person.userId = userId;
        person.token = "tok-" + userId;
        person.save(context);
        return database.getInstance(context);
    }

    private DownloadedProduct product(database db, long productId, String title) {
        DownloadedProduct p = new DownloadedProduct(db);
        p.productId = productId;
        p.title = title;
        p.authorsName = "Author " + productId;
        p.fileTypeTitle = "epub";
        return p;
    }

    @Test
    public void insertLoadUpdateDelete() {
        database db = logIn(3);
        DownloadedProduct first = product(db, 11, "First");
        // insert returns the new row id and also writes it into first.id.
        long id = first.insert();
        assertEquals(id, first.id);
        DownloadedProduct second = product(db, 12, "Second");
        db.downloadedProduct.insert(second);
        // Ids are consecutive: inserting through the DAO instead of the row gives the second row
        // id + 1.
        assertEquals(id + 1, second.id);

        DownloadedProduct loaded = db.downloadedProduct.load(first.id);
        assertEquals(11, loaded.productId);
        assertEquals("First", loaded.title);
        assertEquals("Author 11", loaded.authorsName);
        assertEquals("epub", loaded.fileTypeTitle);
        assertEquals(2, db.downloadedProduct.loadAll().size());

        first.title = "First, revised";
        // update returns the number of rows changed, here exactly 1.
        assertEquals(1, db.downloadedProduct.update(first));
        assertEquals("First, revised", db.downloadedProduct.getByProductId(11).title);

        // deleteFile also removes the database row, so load then returns null and product 12 is
        // the only row left.
        first.deleteFile();
        assertNull(db.downloadedProduct.load(first.id));
        assertEquals(12, db.downloadedProduct.loadAll().get(0).productId);
    }

    @Test
    public void nextUserGetsOwnDatabase() {
        database db = logIn(3);
        product(db, 11, "First").insert();

        database other = logIn(4);
        assertNotSame(db, other);
        assertTrue(other.downloadedProduct.loadAll().isEmpty());
        // The database file lives in a folder named by the user id, here 4, followed by books.
        assertTrue(other.getDatabasePath().getPath().contains("/4/books/"));
    }
}
