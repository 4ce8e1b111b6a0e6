/*
 * Saves and restores a book's reading position, display configuration and highlights as one JSON
 * document, encrypted through CryptoUtils and stored as setting.json in the directory EpubInfo
 * reports. The constructor takes the initial values and the highlight list from EpubInfo.
 * writeToFile serialises the current fields. readFromFile overwrites them from disk, changes the
 * shared EpubConfig in place, and rebuilds the highlights on EpubInfo and on each chapter. Both
 * methods log and swallow failures instead of throwing.
 */
package ir.ac.zaldato.epubreader.tools;

import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.model.EpubConfig;
import ir.ac.zaldato.epubreader.model.Highlight;
import ir.misalia.tools.MLog;
import ir.misalia.tools.aes.CryptoException;
import ir.misalia.tools.aes.CryptoUtils;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONException;
import ir.misalia.tools.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Setting {
    private int characterIndex;
    private int pageIndex;
    private int chapterIndex;
    /**
     * readFromFile assigns into this object's fields rather than replacing it, so every other
     * holder of the same EpubConfig sees the restored values.
     */
    private EpubConfig config;
    private EpubInfo epubInfo;
    /**
     * Taken from EpubInfo at construction and replaced by a freshly built list in readFromFile.
     */
    private List<Highlight> highlights;

    public Setting(int characterIndex, int pageIndex, int chapterIndex, EpubConfig config, EpubInfo epubInfo) {
        this.characterIndex = characterIndex;
        this.pageIndex = pageIndex;
        this.chapterIndex = chapterIndex;
        this.config = config;
        this.epubInfo = epubInfo;
        this.highlights = epubInfo.getHighlights();
    }

    /**
     * Builds a JSON tree with the three position ints at the top, a nested "config" object and a
     * "highlights" array, then encrypts and writes it. Key names must stay identical to those
     * readFromFile reads.
     */
    public void writeToFile() {
        try {
            JSONObject settingDetails = new JSONObject();
            settingDetails.put("characterIndex", characterIndex);
            settingDetails.put("pageIndex", pageIndex);
            settingDetails.put("chapterIndex", chapterIndex);

            JSONObject configDetails = new JSONObject();
            configDetails.put("lineSpace", config.lineSpace);
            configDetails.put("fontSize", config.fontSize);
            configDetails.put("fontName", config.fontName);
            configDetails.put("nightMode", config.nightMode);
            settingDetails.put("config", configDetails);

            JSONArray highlightList = new JSONArray();
            // Each highlight stores its chapter as an index so that readFromFile can resolve it
            // again with epubInfo.getChapter; the span is reduced to its colour int and underline
            // flag.
            for (Highlight highlight : highlights) {
                JSONObject highlightDetails = new JSONObject();
                highlightDetails.put("start", highlight.getStart());
                highlightDetails.put("end", highlight.getEnd());
                highlightDetails.put("chapterIndex", highlight.getChapter().getIndex());
                highlightDetails.put("color", highlight.getHighlightSpan().getColor());
                highlightDetails.put("underline", highlight.getHighlightSpan().isUnderline());
                highlightList.put(highlightDetails);
            }
            settingDetails.put("highlights", highlightList);

            // Try-with-resources closes the stream even when encryption fails; I/O and crypto
            // errors are caught here, while JSON errors reach the outer catch.
            try (FileOutputStream fos = new FileOutputStream(epubInfo.getEpubDir() + "/setting.json")) {
                // The JSON text is encoded as UTF-8 before encryption, and readFromFile decodes
                // with the same charset.
                byte[] bytes = CryptoUtils.encrypt(null, null, settingDetails.toString().getBytes("utf-8"));
                fos.write(bytes);
                fos.flush();
            } catch (IOException | CryptoException e) {
                e.printStackTrace();
                MLog.e(">>>>>(2)", e);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MLog.e(">>>>>(1)", e);
        }

    }

    /**
     * Reverses writeToFile: it reads the file, decrypts it, decodes the bytes as UTF-8 and parses
     * them. Each getInt, getDouble or getString throws JSONException for a missing key, which the
     * catch below absorbs.
     */
    public void readFromFile()  {
        try (FileInputStream fis = new FileInputStream(epubInfo.getEpubDir() + "/setting.json")) {
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);

            String jsonStr = new String(CryptoUtils.decrypt(null, null, bytes), "utf-8");
            JSONObject jsonSetting = new JSONObject(jsonStr);
            characterIndex = jsonSetting.getInt("characterIndex");
            pageIndex = jsonSetting.getInt("pageIndex");
            chapterIndex = jsonSetting.getInt("chapterIndex");
            JSONObject jsonConfig = jsonSetting.getJSONObject("config");
            // Numbers are read back as double and narrowed to float to match the config fields.
            config.lineSpace = (float) jsonConfig.getDouble("lineSpace");
            config.fontSize = (float) jsonConfig.getDouble("fontSize");
            config.fontName = jsonConfig.getString("fontName");
            config.nightMode = jsonConfig.getBoolean("nightMode");
            JSONArray jsonHighlights = jsonSetting.getJSONArray("highlights");
            // The local list and EpubInfo's highlights are cleared before the loop, so the loaded
            // highlights replace any earlier ones instead of being appended to them.
            highlights = new ArrayList<>();
            epubInfo.resetHighlights();
            for (int i = 0; i < jsonHighlights.length(); i++) {
                JSONObject jsonHighlight = jsonHighlights.getJSONObject(i);
                int start = jsonHighlight.getInt("start");
                int end = jsonHighlight.getInt("end");
                // This local shadows the field and holds the highlight's chapter, not the saved
                // reading position.
                int chapterIndex = jsonHighlight.getInt("chapterIndex");
                int color = jsonHighlight.getInt("color");
                boolean underline = jsonHighlight.getBoolean("underline");
                Chapter chapter = epubInfo.getChapter(chapterIndex);
                Highlight highlight = new Highlight(new HighlightSpan(color, underline), start, end,"",chapter);
                // Each highlight is attached to its chapter as well as to the local list, so both
                // views of the highlights stay in step.
                chapter.addHighlight(highlight);
                highlights.add(highlight);
            }

        }catch (Exception e){

            e.printStackTrace();
            MLog.e("readFromFile",e);
        }
    }
    public int getCharacterIndex() {
        return characterIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public EpubConfig getConfig() {
        return config;
    }
}
