/*
 * Keeps asset file contents by path so that each asset is read from assets once per cache; the
 * constructor preloads the script and style assets that EpubInfo.GetPageHtml splices into pages.
 */
package ir.ac.zaldato.epubreader.tools;

import android.content.Context;

import ir.ac.zaldato.epubreader.model.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class EpubCache
{
    Map<String, String>chapterCache= new HashMap<>();
    Context context;

    public EpubCache(Context context)
    {
        this.context = context;
        init();
    }

    public String get(String addr)
    {
        if (chapterCache.containsKey(addr))
        {
            return chapterCache.get(addr);
        }
        String content = FileUtils.getFileFromAssets(context, addr);
        chapterCache.put(addr, content);
        return content;
    }

    /**
     * Drops the preloaded entries too, so the next get of each asset reads it from assets again.
     */
    public void clear()
    {
        chapterCache.clear();
    }

    private void init()
    {
        get("script.js");
        get("search.js");
        get("style.css");
    }
}
