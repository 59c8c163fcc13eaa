package routing;

import webassets.AssetLoader;

/** Hands one asset loader to the WebView client's handler list. */
public final class AssetInterceptor {
    public final AssetLoader loader;

    public AssetInterceptor(AssetLoader loader) {
        this.loader = loader;
    }
}
