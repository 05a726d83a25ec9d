/*
 * Holds a delivery entry with just the three fields Entity exposes, id, name and page url, each
 * with a getter and setter.
 */
package am.mister.misterambiz.pojo;

public class Delivery implements Entity {

    private String id;
    private String name;
    private String url;

    public Delivery(String id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }
}
