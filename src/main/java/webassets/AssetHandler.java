package webassets;

/** Serves the assets under https://appassets.androidplatform.net/assets/ through its loader. */
public final class AssetHandler {
    public final String authority = "appassets.androidplatform.net";
    public final String path = "/assets/";
    public final AssetLoader handler;

    public AssetHandler(AssetLoader assets) {
        handler = new AssetLoader(assets);
    }
}
