/*
 * Holds one company entry: its id, name, page url and address. The Entity getters and setters let
 * callers treat it like a courier or delivery; in this class the address has a getter but no
 * setter.
 */
package am.mister.misterambiz.pojo;

public class Company implements Entity {

    private String id;
    private String name;
    private String address;
    private String url;

    public Company(String id, String name, String address, String url) {
        this.id = id;
        this.name = name;
        this.address = address;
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

    public String getAddress() {
        return address;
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
