/*
 * Common accessors for records that have a name, an id and a URL.
 */
package am.mister.misterambiz.pojo;

public interface Entity {

    String getName();

    String getId();

    String getUrl();

    void setName(String name);

    void setId(String id);

    void setUrl(String url);
}
