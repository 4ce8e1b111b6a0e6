/*
 * Holds the application context in a static field for code without its own Context and sets up the
 * shared utility config. An uncaught exception shows a short toast and exits the process.
 * getEPUB_DIR builds a books folder under internal storage for the saved user.
 */
package ir.ac.zaldato.bookreader;

import android.content.Context;
import android.widget.Toast;

import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.misalia.tools.ExceptionHandler;
import ir.misalia.tools.MUtilConfig;

public class Application extends android.app.Application implements ExceptionHandler.UncaughtExceptionListener {

    public static Context context;
    private static String EPUB_DIR = "";

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        MUtilConfig.init(true, "BookReader", true, this);
    }

    public static Context getContext() {
        return context;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Toast.makeText(this, "متاسفانه اجرای برنامه با اشکال مواجه شد", Toast.LENGTH_SHORT).show();
        System.exit(0);
    }

    /**
     * Until a saved PersonInfo exists the path is not built, and the stored value comes back
     * unchanged; it is built again on each call, so a user who logs in after another gets their own.
     */
    public static String getEPUB_DIR() {
        PersonInfo person = PersonInfo.load(context);
        if(person==null)
            return EPUB_DIR;

        EPUB_DIR=getContext().getFilesDir().getAbsolutePath() + "/" + person.userId+"/books/";

        return EPUB_DIR;

    }

}
