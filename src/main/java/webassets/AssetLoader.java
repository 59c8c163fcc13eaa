package webassets;

/**
 * One level of the asset serving chain: the client's loader holds the list of AssetHandlers, a
 * handler's loader holds the loader made from the activity, and that one holds the Context whose
 * assets are served.
 */
public final class AssetLoader {
    public final Object handlers;

    public AssetLoader(Object handlers) {
        this.handlers = handlers;
    }

    /** The MIME type for an asset path by its extension; application/octet-stream otherwise. */
    public static String guessMimeType(String path) {
        String p = path.toLowerCase();
        String ext = p.substring(p.lastIndexOf('.') + 1);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": case "svgz": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "woff2": return "font/woff2";
            default: return "application/octet-stream";
        }
    }
}
