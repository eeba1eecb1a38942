package mirovan.hearthisat.app.model;

/**
 * One category of the category list. api_url is where its tracks are requested.
 */
public class CategoryModel {
    private String id;
    private String name;
    private String url;
    private String api_url;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }
}
