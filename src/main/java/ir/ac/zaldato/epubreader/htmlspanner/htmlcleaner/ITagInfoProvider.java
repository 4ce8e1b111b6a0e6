/*
 * Lookup that maps a tag name to the TagInfo metadata for that tag.
 */
package ir.ac.zaldato.epubreader.htmlspanner.htmlcleaner;

public interface ITagInfoProvider {
    TagInfo getTagInfo(String tagName);
}
